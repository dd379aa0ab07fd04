/*
 * Runs UpdateActivity end to end against UpdateServerRule, which serves files written under its
 * content folder. Each test writes the server content, launches the activity as Android would and
 * waits for an end state, then checks status texts, downloaded files, saved preferences and the
 * next activity. Code updates come from a JSON map of name-md5-size keys to version folders, and
 * resource updates come from numbered packs under hotupdate_res. The server is reset before each
 * test, and every test gets a fresh Robolectric application with its own files and preferences.
 */
package com.drasavia.game;

import static com.drasavia.game.UpdateServerRule.CONTENT;
import static com.drasavia.game.UpdateServerRule.await;
import static com.drasavia.game.UpdateServerRule.record;
import static com.drasavia.game.UpdateServerRule.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.shell.GameUpdateManager;
import app.shell.ResourceFile;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * The server path of the code version map.
     */
    private static final String MAP = "h5src/srcFilename-md5-size-2-version.json";
    private ActivityController<UpdateActivity> controller;
    private UpdateActivity activity;
    private List<String> statuses;

    @Before
    public void setUp() throws Exception {
        UpdateServerRule.reset();
    }

    /**
     * Downloads land here, under game/.
     */
    private File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * The updater keeps current_version and current_res_version in these preferences.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("drasavia_update", Context.MODE_PRIVATE);
    }

    /** Starts the launcher as Android would, recording every status text from onCreate on. */
    private void launch() {
        controller = Robolectric.buildActivity(UpdateActivity.class).create();
        activity = controller.get();
        statuses = record(activity.statusText);
        controller.start().postCreate(null).resume().postResume().visible();
    }

    private void awaitEnd() throws InterruptedException {
        // Waits for either end: the retry button shown after a failure, or the update-complete
        // status.
        await(() -> activity.retryButton.getVisibility() == View.VISIBLE
                || "更新完成，正在启动游戏...".equals(activity.statusText.getText().toString()));
    }

    /**
     * The map puts main.js and config.json in a folder newer than the current code version and
     * boot.js in an older one, so only the newer folder's files should be fetched, with
     * srcMeta.json alongside them.
     */
    private void newCodeVersion() throws Exception {
        write(MAP, "{\"main.js-9a1e-42\": \"2025122601\", \"config.json-77b1-21\": \"2025122601\","
                + " \"boot.js-51c2-30\": \"2025122401\"}");
        write("h5src/2025122601/srcMeta.json", "{\"files\": 2}");
        write("h5src/2025122601/main.js", "console.log('main');");
        write("h5src/2025122601/config.json", "{\"title\": \"game\"}");
    }

    /**
     * The map's only entry sits at the current code version, so the code check finds nothing to
     * download.
     */
    private void codeCurrent() throws Exception {
        write(MAP, "{\"boot.js-51c2-30\": \"2025122501\"}");
    }

    /**
     * Once the map reveals a newer folder, the current and latest versions are shown on two lines.
     */
    @Test
    public void versionCheckShowsCheckingThenVersions() throws Exception {
        newCodeVersion();
        write("hotupdate_res/2/a.txt", "a");
        launch();
        awaitEnd();
        assertEquals("正在检查版本...", statuses.get(0));
        assertTrue(statuses.contains("发现新版本，准备下载..."));
        assertEquals("当前版本: 2025122501\n最新版本: 2025122601", activity.versionInfoText.getText().toString());
    }

    @Test
    public void codeUpdateDownloadsNewerFilesAndSavesVersion() throws Exception {
        newCodeVersion();
        write("hotupdate_res/2/a.txt", "a");
        launch();
        // The three counted files are main.js, config.json and srcMeta.json; boot.js is skipped
        // because its folder is older.
        List<String> files = record(activity.currentFileText);
        List<String> counts = record(activity.mainProgressText);
        awaitEnd();
        File dir = new File(files(), "game/h5src/2025122601");
        assertEquals("console.log('main');", new String(java.nio.file.Files.readAllBytes(new File(dir, "main.js").toPath())));
        assertTrue(new File(dir, "config.json").isFile() && new File(dir, "srcMeta.json").isFile());
        // The older folder is never created, and the newest folder name is stored as
        // current_version.
        assertFalse(new File(files(), "game/h5src/2025122401").exists());
        assertEquals("2025122601", prefs().getString("current_version", null));
        // progress: the main bar counts the three files, the file line names each with its percentage
        assertEquals("0 / 3 文件", counts.get(0));
        assertTrue(counts.contains("3 / 3 文件"));
        assertTrue(files.contains("正在下载: main.js (100%)"));
        assertEquals("更新完成，正在启动游戏...", activity.statusText.getText().toString());
    }

    @Test
    public void codeFileCutShortIsNotKept() throws Exception {
        codeCurrent();
        write("hotupdate_res/2/a.txt", "a");
        write("h5src/2025122601/main.js", "console.log('main');");
        launch();
        awaitEnd();
        // A first full launch builds the updater and its client; downloadFile is then called
        // directly through a client whose responses are cut short.
        GameUpdateManager updater = activity.updater;
        // the connection drops after half of the announced body
        updater.client = ((OkHttpClient) updater.client).newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            byte[] bytes = response.body().bytes();
            // The body keeps half the bytes but still announces the full length: main.js is 20
            // bytes, so 10 arrive against a declared 20 and reading fails.
            Buffer half = new Buffer().write(bytes, 0, bytes.length / 2);
            return response.newBuilder().body(ResponseBody.create(half, null, bytes.length)).build();
        }).build();
        ResourceFile file = new ResourceFile("main.js", "game/h5src/2025122601/main.js", "h5src/2025122601/main.js");
        try {
            updater.downloadFile(file, 1, 1);
            fail();
        } catch (IOException e) {
            // A failed download must leave no partial file at the local path.
            assertFalse(new File(files(), file.localPath).exists());
        }
    }

    @Test
    public void resourceUpdateUnpacksPackAndSavesVersion() throws Exception {
        codeCurrent();
        write("hotupdate_res/3/ui/logo.json", "{\"logo\": 1}");
        write("hotupdate_res/3.meta", "{\"version\": 3}");
        launch();
        List<String> files = record(activity.currentFileText);
        awaitEnd();
        assertTrue(statuses.contains("代码版本已是最新，检查资源更新..."));
        assertTrue(new File(files(), "game/res/3/ui/logo.json").isFile());
        assertTrue(new File(files(), "game/res/3.meta").isFile());
        assertFalse(new File(files(), "game/res/3.zip").exists());
        assertEquals(3, prefs().getInt("current_res_version", 0));
        assertTrue(files.contains("正在下载: 3.zip (100%)"));
    }

    @Test
    public void nothingToUpdateLaunchesGameAfterOneSecond() throws Exception {
        codeCurrent();
        write("hotupdate_res/2/a.txt", "a");
        launch();
        awaitEnd();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCheckShowsErrorAndRetryRunsCheckAgain() throws Exception {
        launch();
        awaitEnd();
        assertEquals("更新失败", activity.statusText.getText().toString());
        assertEquals("更新失败: 更新失败: 版本检查请求失败: 404\n\n请检查网络连接后重试",
                activity.errorText.getText().toString());
        codeCurrent();
        write("hotupdate_res/2/a.txt", "a");
        // Retry hides the error and the button at once, before the new check ends.
        activity.retryButton.performClick();
        assertEquals(View.GONE, activity.errorText.getVisibility());
        assertEquals(View.GONE, activity.retryButton.getVisibility());
        awaitEnd();
        assertEquals("更新完成，正在启动游戏...", activity.statusText.getText().toString());
    }

    @Test
    public void versionWithoutResourcePartIsAnError() throws Exception {
        codeCurrent();
        launch();
        awaitEnd();
        assertEquals("更新失败: 更新失败: 版本信息缺失或格式错误，无法继续更新\n\n请检查网络连接后重试",
                activity.errorText.getText().toString());
    }

    @Test
    public void nonZipPackOnDiskIsRefusedAndDeleted() throws Exception {
        codeCurrent();
        write("hotupdate_res/3/a.txt", "a");
        File zip = new File(files(), "game/res/3.zip");
        zip.getParentFile().mkdirs();
        java.nio.file.Files.write(zip.toPath(), "<html>not a zip</html>".getBytes());
        launch();
        awaitEnd();
        assertTrue(activity.errorText.getText().toString().contains("现有资源包不是有效的ZIP格式: 3.zip"));
        assertFalse(zip.exists());
        assertEquals(2, prefs().getInt("current_res_version", 2));
    }

    @Test
    public void existingZipOnDiskIsExtractedWithoutDownload() throws Exception {
        codeCurrent();
        write("hotupdate_res/3/a.txt", "remote");
        File zip = new File(files(), "game/res/3.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("3/local.txt"));
            out.write("local".getBytes());
            out.putNextEntry(new ZipEntry("../escape.txt"));
            out.write("x".getBytes());
        }
        launch();
        awaitEnd();
        assertTrue(new File(files(), "game/res/3/local.txt").isFile());
        assertFalse(new File(files(), "game/res/3/a.txt").exists());
        // The entry whose path climbs out with ../ would land at game/escape.txt, and it must not
        // be written there.
        assertFalse(new File(files(), "game/escape.txt").exists());
        assertFalse(zip.exists());
        assertEquals(3, prefs().getInt("current_res_version", 0));
    }

    @Test
    public void auditModeKeepsCurrentVersion() throws Exception {
        newCodeVersion();
        write("audit", "");
        prefs().edit().putInt("current_res_version", 5).commit();
        launch();
        awaitEnd();
        assertEquals("当前版本: 2025122501\n最新版本: 2025122501", activity.versionInfoText.getText().toString());
        assertFalse(new File(files(), "game/h5src").exists());
        assertEquals("更新完成，正在启动游戏...", activity.statusText.getText().toString());
    }
}
