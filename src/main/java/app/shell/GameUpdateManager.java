/*
 * Downloads and installs hot updates for the app's script files and numbered resource packs, and
 * also serves as a request-value holder, an AppCompat tint lookup table and a task-runner holder,
 * depending on which constructor built it. For updates, a caller first gets the remote code
 * version with fetchRemoteVersion, which also stores the remote resource version. It then runs
 * updateCode and updateResources on a worker thread, since every network call blocks. Both record
 * progress in one SharedPreferences file, so a failed run keeps the old version numbers and the
 * next run picks up where files are still missing. UI notifications go through postToMain to the
 * main looper.
 */
package app.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drasavia.game.R;
import com.drasavia.game.UpdateActivity;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeUtils;
import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.platform.Platform;

/**
 * Each instance fills the same six Object fields with different types according to kind, so every
 * instance method casts them and works only for the kind it was written for: the update methods
 * need kind 0, getTintList needs kind 2, and toBuilder and the custom toString need kind 1.
 */
public final class GameUpdateManager {

    // 0: 更新管理器, 1: 网络请求, 2: 着色资源表, 3: 任务运行器；其余字段的含义随之不同
    public final int kind;
    /**
     * Application Context for kind 0, HttpUrl for kind 1, an int[] of drawable IDs for kind 2, and
     * TaskRunner for kind 3.
     */
    public final Object context;
    /**
     * SharedPreferences for kind 0, which holds current_version, current_res_version,
     * current_res_version_remote and last_update_time. For kind 1 it holds the HTTP method string,
     * and for kind 2 the drawable IDs that getTintList tints with colorControlNormal.
     */
    public Object prefs;
    /**
     * OkHttpClient for kind 0 and Headers for kind 1. For kind 2 it holds an int[] that
     * getTintList never reads.
     */
    public Object client;
    /**
     * A cached thread pool for kind 0 and the RequestBody for kind 1. For kind 2 it holds an int[]
     * that getTintList never reads.
     */
    public Object executorService;
    /**
     * Main-looper Handler for kind 0, the tag map for kind 1, and for kind 2 the drawable IDs that
     * map to the abc_tint_default list.
     */
    public Object mainHandler;
    /**
     * For kind 2, the checkable-button drawable IDs that map to abc_tint_btn_checkable. For kind 3
     * it holds the Platform instance, and for kinds 0 and 1 it stays null.
     */
    public Object extras;

    /**
     * Kind 1 stores the parts of an HTTP request as given, so that toBuilder can rebuild an OkHttp
     * Request.Builder from them and toString can print them. The tag map must map Class keys to
     * values, because toBuilder passes each entry to builder.tag.
     */
    public GameUpdateManager(HttpUrl url, String method, Headers headers, RequestBody body, Map tags) {
        this.kind = 1;
        this.context = url;
        this.prefs = method;
        this.client = headers;
        this.executorService = body;
        this.mainHandler = tags;
    }

    /**
     * Kind 2 sets up the drawable-ID groups that getTintList searches. Only prefs, mainHandler and
     * extras are read there, and they are checked in that order, so an ID in more than one group
     * gets the tint of the first group that holds it.
     */
    public GameUpdateManager() {
        this.kind = 2;
        this.context = new int[]{R.drawable.abc_textfield_search_default_mtrl_alpha,
                R.drawable.abc_textfield_default_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha};
        this.prefs = new int[]{R.drawable.abc_ic_commit_search_api_mtrl_alpha,
                R.drawable.abc_seekbar_tick_mark_material, R.drawable.abc_ic_menu_share_mtrl_alpha,
                R.drawable.abc_ic_menu_copy_mtrl_am_alpha, R.drawable.abc_ic_menu_cut_mtrl_alpha,
                R.drawable.abc_ic_menu_selectall_mtrl_alpha, R.drawable.abc_ic_menu_paste_mtrl_am_alpha};
        this.client = new int[]{R.drawable.abc_textfield_activated_mtrl_alpha,
                R.drawable.abc_textfield_search_activated_mtrl_alpha, R.drawable.abc_cab_background_top_mtrl_alpha,
                R.drawable.abc_text_cursor_material, R.drawable.abc_text_select_handle_left_mtrl,
                R.drawable.abc_text_select_handle_middle_mtrl, R.drawable.abc_text_select_handle_right_mtrl};
        this.executorService = new int[]{R.drawable.abc_popup_background_mtrl_mult,
                R.drawable.abc_cab_background_internal_bg, R.drawable.abc_menu_hardkey_panel_mtrl_mult};
        this.mainHandler = new int[]{R.drawable.abc_tab_indicator_material,
                R.drawable.abc_textfield_search_material};
        this.extras = new int[]{R.drawable.abc_btn_check_material, R.drawable.abc_btn_radio_material,
                R.drawable.abc_btn_check_material_anim, R.drawable.abc_btn_radio_material_anim};
    }

    /**
     * Kind 3 keeps the TaskRunner and takes the Platform from Platform.get() once, at construction
     * time.
     */
    public GameUpdateManager(TaskRunner taskRunner) {
        this.kind = 3;
        this.context = taskRunner;
        this.extras = Platform.get();
    }

    /**
     * Kind 0 keeps the application context rather than the activity, so this object does not hold
     * a reference to the activity. It also opens the private preferences file that keeps version
     * state between runs.
     */
    public GameUpdateManager(UpdateActivity activity) {
        this.kind = 0;
        this.context = activity.getApplicationContext();
        this.prefs = activity.getSharedPreferences("drasavia_update", Context.MODE_PRIVATE);

        // 基础配置
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Connecting may take up to 15 seconds. Reads and writes are allowed 60 seconds each, and
        // OkHttp measures these per operation rather than over the whole transfer, so a large pack
        // that keeps streaming does not time out.
        clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
        // OkHttp may retry a request on another route when connecting fails. This is separate from
        // the attempt loop in downloadWithRetry, which retries only after a full failed attempt.
        clientBuilder.retryOnConnectionFailure(true);

        // SSL配置
        try {
            // If installSystemTrust throws, including its IllegalStateException, the error is only
            // logged and the builder keeps OkHttp's default TLS setup. The client is built either
            // way.
            installSystemTrust(clientBuilder);
        } catch (Exception e) {
            Log.e("GameUpdateManager", "SSL配置失败，使用默认配置", e);
            // 如果SSL配置失败，使用默认配置
        }

        this.client = clientBuilder.build();

        // The pool starts new threads as needed and reuses idle ones.
        this.executorService = Executors.newCachedThreadPool();
        // Bound to the main looper so that runnables posted from the worker thread running the
        // update methods run on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Linear scan. An empty array returns false, and a null array throws NullPointerException.
     */
    public static boolean arrayContains(int[] values, int value) {
        for (int item : values) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * 比较两个数字版本号
     */
    public static int compareVersion(String left, String right) {
        // Both strings are parsed as long, so the comparison is numeric. For example, "12" against
        // "9" gives 1, where comparing the strings would give -1. If either string is not a plain
        // integer, the result is 0, so updateCode treats such a version as not newer and skips its
        // files.
        try {
            return Long.compare(Long.parseLong(left), Long.parseLong(right));
        } catch (NumberFormatException e) {
            Log.w("GameUpdateManager", "版本号比较失败: " + left + " vs " + right);
            return 0;
        }
    }

    /**
     * Builds a TLS SSLContext around a DomainTrustManager with a fresh SecureRandom, and installs
     * it together with a DomainHostnameVerifier, replacing whatever socket factory and verifier
     * the builder had before.
     */
    public static void installLenientTls(OkHttpClient.Builder clientBuilder) throws KeyManagementException, NoSuchAlgorithmException {
        Log.w("GameUpdateManager", "使用降级SSL配置，仅用于紧急情况");
        DomainTrustManager trustManager = new DomainTrustManager();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        clientBuilder.hostnameVerifier(new DomainHostnameVerifier());
    }

    /**
     * Passing a null KeyStore makes the factory use the platform's default trust store. The code
     * accepts only the case where that yields exactly one X509TrustManager. Any other result
     * throws IllegalStateException before the builder is changed.
     */
    public static void installSystemTrust(OkHttpClient.Builder clientBuilder)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 1) {
            TrustManager manager = trustManagers[0];
            if (manager instanceof X509TrustManager) {
                X509TrustManager x509Manager = (X509TrustManager) manager;
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null SecureRandom lets the SSLContext use its default source.
                sslContext.init(null, trustManagers, null);
                clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), x509Manager);
                return;
            }
        }
        throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
    }

    /**
     * ColorStateList uses the first entry whose state set matches, so the order matters: disabled
     * beats pressed, pressed beats focused, and EMPTY_STATE_SET, which matches any state, must
     * come last as the default. Pressed and focused both show the highlight composited over
     * baseColor. When baseColor is 0, as for borderless buttons, compositing over a transparent
     * color yields the highlight's own color.
     */
    public static ColorStateList createButtonTint(Context context, int baseColor) {
        int[] colors = new int[4];
        int highlight = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlHighlight);
        colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorButtonNormal);
        colors[1] = ColorUtils.compositeColors(highlight, baseColor);
        colors[2] = ColorUtils.compositeColors(highlight, baseColor);
        colors[3] = baseColor;
        int[][] states = {ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET,
                ThemeUtils.FOCUSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET};
        return new ColorStateList(states, colors);
    }

    /**
     * Builds a three-layer rating-bar drawable from the full-star and half-star images, each sized
     * to the dimension resource sizeRes. A star that is already a BitmapDrawable of exactly size
     * by size pixels is reused. Otherwise it is drawn into a new ARGB_8888 bitmap of that size, so
     * every layer has the same pixel size.
     */
    public static LayerDrawable createStarLayers(ResourceManagerInternal resourceManager, Context context, int sizeRes) {
        int size = context.getResources().getDimensionPixelSize(sizeRes);
        Drawable star = resourceManager.getDrawable(context, R.drawable.abc_star_black_48dp);
        Drawable halfStar = resourceManager.getDrawable(context, R.drawable.abc_star_half_black_48dp);
        BitmapDrawable background;
        BitmapDrawable progress;
        if (star instanceof BitmapDrawable && star.getIntrinsicWidth() == size
                && star.getIntrinsicHeight() == size) {
            background = (BitmapDrawable) star;
            // A separate BitmapDrawable over the same bitmap lets the progress layer repeat
            // horizontally while the background layer keeps its default tile mode.
            progress = new BitmapDrawable(background.getBitmap());
        } else {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            star.setBounds(0, 0, size, size);
            star.draw(canvas);
            background = new BitmapDrawable(bitmap);
            progress = new BitmapDrawable(bitmap);
        }
        // Repeating along X lets one star bitmap fill the progress layer across the bar's width.
        progress.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable secondary;
        if (halfStar instanceof BitmapDrawable && halfStar.getIntrinsicWidth() == size
                && halfStar.getIntrinsicHeight() == size) {
            secondary = (BitmapDrawable) halfStar;
        } else {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            halfStar.setBounds(0, 0, size, size);
            halfStar.draw(canvas);
            secondary = new BitmapDrawable(bitmap);
        }
        // The layer order and IDs are the ones the progress framework looks up: background, then
        // secondaryProgress, then progress.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{background, secondary, progress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        return layers;
    }

    /**
     * Calling mutate first gives the drawable its own state, so the filter does not spread to
     * other drawables loaded from the same resource. A null mode falls back to
     * AppCompatDrawableManager.DEFAULT_MODE. The filter lookup holds the AppCompatDrawableManager
     * class lock, so it does not overlap other lookups made under the same lock.
     */
    public static void applyColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        Drawable mutated = drawable.mutate();
        if (mode == null) {
            mode = AppCompatDrawableManager.DEFAULT_MODE;
        }
        PorterDuffColorFilter filter;
        synchronized (AppCompatDrawableManager.class) {
            filter = ResourceManagerInternal.getPorterDuffColorFilter(color, mode);
        }
        mutated.setColorFilter(filter);
    }

    /**
     * 从远程获取最新版本号
     */
    public String fetchRemoteVersion() throws IOException {
        // Sends the local code and resource versions in a JSON POST and reads the reply. Audit
        // mode returns the local code version. Otherwise the method returns the remote code
        // version and stores the remote resource version under current_res_version_remote. Every
        // failure, including a bad HTTP status, bad JSON or a malformed v1 field, surfaces as an
        // IOException.
        Log.d("GameUpdateManager", "[HOTUPDATE] 开始检查远程版本");

        String currentVersion = getCurrentVersion();
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        // The resource version defaults to 2 when none has been saved yet, the same default
        // updateResources uses, and is turned into a string for the JSON.
        String currentResVersion = prefs.getInt("current_res_version", 2) + "";

        // 构建版本检查请求JSON
        String requestJson = "{\n" +
                "  \"packageId\": \"PACKAGE_ID\",\n" +
                "  \"clientVersion\": \"" + currentVersion + "." + currentResVersion + "\",\n" +
                "  \"pfullVersion\": \"1.5.1.123\"\n" +
                "}";

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://center.update.example/server/getHotfixVersion");
        // If the content type cannot be parsed, mediaType stays null and the body is sent without
        // a Content-Type header.
        MediaType mediaType = null;
        try {
            mediaType = MediaType.get("application/json; charset=utf-8");
        } catch (IllegalArgumentException e) {
            // 无法解析时不带内容类型
        }
        Charset defaultCharset = StandardCharsets.UTF_8;
        Charset charset;
        // When the parsed type names no charset, the code appends "; charset=utf-8" and encodes in
        // UTF-8, so the declared and actual encodings agree. The type used here already names
        // utf-8, so the body is encoded with the charset read from it.
        if (mediaType != null) {
            charset = mediaType.charset(null);
            if (charset == null) {
                String typeWithCharset = mediaType + "; charset=utf-8";
                mediaType = null;
                try {
                    mediaType = MediaType.get(typeWithCharset);
                } catch (IllegalArgumentException e) {
                    // 无法解析时不带内容类型
                }
                charset = defaultCharset;
            }
        } else {
            charset = defaultCharset;
        }
        byte[] bytes = requestJson.getBytes(charset);
        int length = bytes.length;
        // With offset 0 and a count equal to the array length, this bounds check always passes.
        Util.checkOffsetAndCount(bytes.length, 0, length);
        requestBuilder.method("POST", RequestBody.create(bytes, mediaType, 0, length));

        Request request = requestBuilder.build();

        // execute() blocks the calling thread until the response arrives. try-with-resources
        // closes the response, and so frees the connection, on every path, including the throws
        // below.
        try (Response response = ((OkHttpClient) client).newCall(request).execute()) {
            // Any non-2xx status aborts the method with an IOException that carries the status
            // code.
            if (!response.isSuccessful()) {
                throw new IOException("版本检查请求失败: " + response.code());
            }

            String responseBody = response.body().string();
            Log.d("GameUpdateManager", "[HOTUPDATE] 版本检查响应: " + responseBody);

            // 解析版本响应
            JSONObject versionJson = new JSONObject(responseBody);

            // 检查是否为审核模式
            boolean isAuditMode = versionJson.optBoolean("audit", false);
            // In audit mode the method returns early, so current_res_version_remote keeps whatever
            // value it held before.
            if (isAuditMode) {
                Log.d("GameUpdateManager", "[HOTUPDATE] 审核模式，使用当前版本");
                return currentVersion; // 审核模式下不更新，使用当前版本
            }

            // 获取版本信息，版本号格式为 代码版本.资源版本
            String versionString = versionJson.optString("v1", null);

            // v1 is expected to look like code.resource. For example, "105.7" returns "105" and
            // stores 7. With more dots, as in "1.5.7", only the first two parts are used, so it
            // returns "1" and stores 5.
            if (versionString != null && versionString.contains(".")) {
                String[] versionParts = versionString.split("\\.");
                if (versionParts.length >= 2) {
                    try {
                        String codeVersion = versionParts[0];
                        int resVersion = Integer.parseInt(versionParts[1]);

                        // apply() writes the value to disk in the background, but the in-memory
                        // value can be read right away.
                        prefs.edit().putInt("current_res_version_remote", resVersion).apply();

                        Log.d("GameUpdateManager", "[HOTUPDATE] 远程版本解析成功 - " +
                                "代码: " + codeVersion + ", 资源: " + resVersion);

                        return codeVersion; // 返回代码版本作为主版本号
                    } catch (NumberFormatException e) {
                        Log.e("GameUpdateManager", "[HOTUPDATE] 资源版本解析失败: " + versionParts[1]);
                        // Triggered when the second part is not an integer, for example "105.x".
                        // Nothing is stored in that case.
                        throw new IOException("资源版本解析失败，无法继续更新");
                    }
                }
                // Reached when the string has a dot but splits into fewer than two parts. For
                // example, "105." splits to ["105"] because split drops trailing empty strings.
                Log.e("GameUpdateManager", "[HOTUPDATE] 版本格式错误，缺少资源版本: " + versionString);
                throw new IOException("版本格式错误，无法解析资源版本");
            }

            // Reached when v1 is absent and optString returns the null default, or when it
            // contains no dot at all.
            Log.e("GameUpdateManager", "[HOTUPDATE] 版本信息缺失或格式错误: " + versionString);
            throw new IOException("版本信息缺失或格式错误，无法继续更新");
        } catch (JSONException e) {
            Log.e("GameUpdateManager", "[HOTUPDATE] 版本响应解析失败", e);
            throw new IOException("版本信息解析失败: " + e.getMessage());
        }
    }

    /**
     * 检查可用存储空间
     */
    public boolean hasEnoughSpace() {
        // Measures free space on the app's internal files directory against a fixed 100 MiB, that
        // is 104,857,600 bytes. The free space must be strictly greater, so exactly 100 MiB fails.
        // If the check itself throws, the method returns true and the update goes ahead.
        try {
            File externalDir = ((Context) context).getFilesDir();
            long freeSpace = externalDir.getFreeSpace();
            long requiredSpace = 100 * 1024 * 1024; // 100MB

            Log.d("GameUpdateManager", "[HOTUPDATE] 可用存储空间: " + (freeSpace / 1024 / 1024) + "MB");
            Log.d("GameUpdateManager", "[HOTUPDATE] 需要存储空间: " + (requiredSpace / 1024 / 1024) + "MB");

            return freeSpace > requiredSpace;
        } catch (Exception e) {
            Log.w("GameUpdateManager", "[HOTUPDATE] 存储空间检查失败，继续更新", e);
            return true; // 检查失败时继续更新
        }
    }

    /**
     * Makes up to four attempts, with i going from 0 to 3, and sleeps 1, 2 and then 3 seconds
     * between them, so a file that never downloads costs about 6 seconds of waiting on top of the
     * attempts. Only IOExceptions are retried; any other exception from downloadFile propagates at
     * once. When the final throw is reached, lastException is always set, because the loop ends
     * without returning only after a failed attempt.
     */
    public void downloadWithRetry(ResourceFile fileInfo, int current, int total) throws IOException {
        Exception lastException = null;

        for (int i = 0; i <= 3; i++) {
            try {
                downloadFile(fileInfo, current, total);
                return; // 下载成功
            } catch (IOException e) {
                lastException = e;
                if (i < 3) {
                    Log.w("GameUpdateManager", "[HOTUPDATE] 文件下载失败，第 " + (i + 1) + " 次重试: " + fileInfo.name, e);
                    // 等待一段时间后重试，等待时间随次数递增
                    try {
                        Thread.sleep(1000 * (i + 1));
                    } catch (InterruptedException ie) {
                        // Restores the thread's interrupt flag before giving up, so callers
                        // further up can still see that the thread was interrupted.
                        Thread.currentThread().interrupt();
                        throw new IOException("下载被中断");
                    }
                } else {
                    Log.e("GameUpdateManager", "[HOTUPDATE] 文件下载失败，已达到最大重试次数: " + fileInfo.name, e);
                }
            }
        }

        // 所有重试都失败了
        throw new IOException("文件下载失败，已重试3次: " + fileInfo.name + " - " + lastException.getMessage());
    }

    /**
     * Fetches one script file from a fixed host plus fileInfo.remotePath and writes it to
     * filesDir/localPath, replacing any older copy. It posts an UpdateCallback with code 3 before
     * the request and a ProgressTask with code 0 after each chunk read. The received size is
     * checked against Content-Length only when the server sends one.
     */
    public void downloadFile(ResourceFile fileInfo, int current, int total) throws IOException {
        Context context = (Context) this.context;
        String url = "https://h51.update.example/" + fileInfo.remotePath;
        Log.d("GameUpdateManager", "下载URL: " + url);

        postToMain(new UpdateCallback(this, current, total, fileInfo, 3));

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        Request request = requestBuilder.build();

        try (Response response = ((OkHttpClient) client).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("文件下载失败: " + response.code() + " - " + url);
            }

            ResponseBody body = response.body();
            File file = new File(context.getFilesDir(), fileInfo.localPath);

            // 确保目录存在
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IOException("无法创建目录: " + parent.getAbsolutePath());
                }
            }

            // 如果文件已存在，先删除
            if (file.exists()) {
                // The return value of delete is ignored; the FileOutputStream below truncates the
                // file anyway.
                file.delete();
            }

            // contentLength is -1 when the server sends no length. Both the progress updates and
            // the size checks below are then skipped.
            long contentLength = body.contentLength();

            try (InputStream is = body.byteStream();
                 FileOutputStream fos = new FileOutputStream(file)) {

                byte[] buffer = new byte[8192];
                long totalRead = 0;
                int bytesRead;

                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    // 每次写入都更新进度
                    if (contentLength > 0) {
                        // The code multiplies before dividing so integer division does not round
                        // every value to 0, and uses long so large sizes do not overflow. For
                        // example, after 11 reads of 8192 bytes from a 1,000,000-byte file, 90,112
                        // × 100 / 1,000,000 = 9.
                        int progress = (int) (totalRead * 100 / contentLength);
                        // A new task is posted after every chunk, even when the percentage has not
                        // changed.
                        postToMain(new ProgressTask(this, current, total, fileInfo, progress, 0));
                    }
                }

                // 验证下载完整性
                if (contentLength > 0 && totalRead != contentLength) {
                    throw new IOException("文件下载不完整: 预期" + contentLength + "字节，实际" + totalRead + "字节");
                }
            } catch (IOException e) {
                // 删除不完整的文件，否则下次更新会当作已下载而跳过
                file.delete();
                throw e;
            }

            // 验证文件是否存在且大小正确
            if (!file.exists()) {
                throw new IOException("文件下载后不存在: " + file.getAbsolutePath());
            }

            if (contentLength > 0 && file.length() != contentLength) {
                throw new IOException("下载文件大小不匹配: 预期" + contentLength + "字节，实际" + file.length() + "字节");
            }

            Log.d("GameUpdateManager", "文件下载完成: " + fileInfo.name + " (" + file.length() + " bytes)");
        }
    }

    /**
     * Downloads a resource pack from versionFile.url to filesDir/zipPath, posting an
     * UpdateCallback with code 2 before the request and a ProgressTask with code 1 after each
     * chunk. Unlike downloadFile, it neither checks the size nor deletes a partial file on
     * failure. updateResources checks the ZIP header afterwards and deletes the ZIP when any step
     * fails.
     */
    public void downloadResourcePack(PackageFile versionFile, int current, int total) throws IOException {
        Context context = (Context) this.context;
        String url = versionFile.url;
        Log.d("GameUpdateManager", "[HOTUPDATE] 下载资源包URL: " + url);

        postToMain(new UpdateCallback(this, current, total, versionFile, 2));

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        Request request = requestBuilder.build();

        try (Response response = ((OkHttpClient) client).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("资源包下载失败: " + response.code() + " - " + url);
            }

            ResponseBody body = response.body();
            File file = new File(context.getFilesDir(), versionFile.zipPath);

            // 确保目录存在
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IOException("无法创建目录: " + parent.getAbsolutePath());
                }
            }

            try (InputStream is = body.byteStream();
                 FileOutputStream fos = new FileOutputStream(file)) {

                byte[] buffer = new byte[8192];
                long totalRead = 0;
                long contentLength = body.contentLength();
                int bytesRead;

                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    // 每次写入都更新进度
                    if (contentLength > 0) {
                        int progress = (int) (totalRead * 100 / contentLength);
                        postToMain(new ProgressTask(this, current, total, versionFile, progress, 1));
                    }
                }
            }

            Log.d("GameUpdateManager", "[HOTUPDATE] 资源包下载完成: " + versionFile.version + ".zip");
        }
    }

    /**
     * Extracts every entry into filesDir/game/res, not into a folder of its own. updateResources
     * then expects game/res/<version> to exist and game/res/<version>.meta to be present, so those
     * paths must come from the entry names inside the pack. Existing files with the same names are
     * overwritten.
     */
    public void unzipResourcePack(PackageFile versionFile) throws IOException {
        Context context = (Context) this.context;
        File zipFile = new File(context.getFilesDir(), versionFile.zipPath);
        File outputDir = new File(context.getFilesDir(), "game/res");

        Log.d("GameUpdateManager", "[HOTUPDATE] 解压资源包: " + zipFile.getName() + " -> " + outputDir.getAbsolutePath());

        // 创建输出目录
        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                throw new IOException("无法创建解压目录: " + outputDir.getAbsolutePath());
            }
        }

        try (FileInputStream fis = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(fis)) {

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();

                // 安全检查：避免路径遍历攻击
                if (entryName.contains("..") || entryName.startsWith("/")) {
                    Log.w("GameUpdateManager", "跳过不安全的条目: " + entryName);
                    continue;
                }

                File newFile = new File(outputDir, entryName);

                if (entry.isDirectory()) {
                    if (!newFile.exists()) {
                        newFile.mkdirs();
                    }
                } else {
                    // 确保父目录存在
                    File parent = newFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        // Parent folders are created here because a pack may list a file entry
                        // without a separate directory entry for its folder.
                        parent.mkdirs();
                    }

                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        // This reads only the current entry; ZipInputStream returns -1 at the end
                        // of each entry.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    Log.d("GameUpdateManager", "[HOTUPDATE] 解压文件: " + entryName);
                }

                // Closes the current entry so the next getNextEntry call starts cleanly at the
                // following entry.
                zis.closeEntry();
            }
        }

        Log.d("GameUpdateManager", "[HOTUPDATE] 资源包解压完成: " + versionFile.version + ".zip");
    }

    /**
     * 获取当前代码版本
     */
    public String getCurrentVersion() {
        // Falls back to a fixed built-in version string until saveVersion stores a newer one. Both
        // fetchRemoteVersion and updateCode compare against this value.
        String version = ((SharedPreferences) prefs).getString("current_version", null);
        return version != null ? version : "2025122501";
    }

    /**
     * Kind 2 only. Returns the AppCompat tint list for a drawable ID, or null when the ID has no
     * tint. Specific IDs are matched first, then the two spinner IDs, then the ID groups set up in
     * the no-argument constructor.
     */
    public ColorStateList getTintList(Context context, int drawableId) {
        if (drawableId == R.drawable.abc_edit_text_material) {
            return AppCompatResources.getColorStateList(context, R.color.abc_tint_edittext);
        }
        if (drawableId == R.drawable.abc_switch_track_mtrl_alpha) {
            return AppCompatResources.getColorStateList(context, R.color.abc_tint_switch_track);
        }
        if (drawableId == R.drawable.abc_switch_thumb_material) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList thumbList = ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorSwitchThumbNormal);
            // A stateful theme list supplies the disabled and default thumb colors itself.
            // Otherwise both are derived from the single colorSwitchThumbNormal color, with
            // ThemeUtils computing the disabled shade. In both branches a checked thumb uses
            // colorControlActivated.
            if (thumbList != null && thumbList.isStateful()) {
                states[0] = ThemeUtils.DISABLED_STATE_SET;
                colors[0] = thumbList.getColorForState(states[0], 0);
                states[1] = ThemeUtils.CHECKED_STATE_SET;
                colors[1] = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                states[2] = ThemeUtils.EMPTY_STATE_SET;
                colors[2] = thumbList.getDefaultColor();
            } else {
                states[0] = ThemeUtils.DISABLED_STATE_SET;
                colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
                states[1] = ThemeUtils.CHECKED_STATE_SET;
                colors[1] = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                states[2] = ThemeUtils.EMPTY_STATE_SET;
                colors[2] = ThemeUtils.getThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
            }
            return new ColorStateList(states, colors);
        }
        if (drawableId == R.drawable.abc_btn_default_mtrl_shape) {
            return createButtonTint(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorButtonNormal));
        }
        if (drawableId == R.drawable.abc_btn_borderless_material) {
            return createButtonTint(context, 0);
        }
        if (drawableId == R.drawable.abc_btn_colored_material) {
            return createButtonTint(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorAccent));
        }
        // This condition is inverted: the two spinner IDs skip the group lookups and go straight
        // to the spinner tint at the end, and every other ID goes through the groups.
        if (drawableId != R.drawable.abc_spinner_mtrl_am_alpha
                && drawableId != R.drawable.abc_spinner_textfield_background_material) {
            if (arrayContains((int[]) prefs, drawableId)) {
                return ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorControlNormal);
            }
            if (arrayContains((int[]) mainHandler, drawableId)) {
                return AppCompatResources.getColorStateList(context, R.color.abc_tint_default);
            }
            if (arrayContains((int[]) extras, drawableId)) {
                return AppCompatResources.getColorStateList(context, R.color.abc_tint_btn_checkable);
            }
            if (drawableId == R.drawable.abc_seekbar_thumb_material) {
                return AppCompatResources.getColorStateList(context, R.color.abc_tint_seek_thumb);
            }
            // A null return means the drawable gets no tint.
            return null;
        }
        return AppCompatResources.getColorStateList(context, R.color.abc_tint_spinner);
    }

    /**
     * Kind 1 only. Rebuilds a Request.Builder from the stored URL, method, body, tags and headers.
     * headers() replaces all headers on the builder, so the result holds exactly the stored ones.
     */
    public Request.Builder toBuilder() {
        Request.Builder builder = new Request.Builder();
        builder.url((HttpUrl) context);
        builder.method((String) prefs, (RequestBody) executorService);
        Map<Class<Object>, Object> tags = (Map) mainHandler;
        for (Map.Entry<Class<Object>, Object> tag : tags.entrySet()) {
            builder.tag(tag.getKey(), tag.getValue());
        }
        builder.headers((Headers) client);
        return builder;
    }

    /**
     * Brings the resource packs from the saved version up to targetResVersion. Each missing
     * version is downloaded, or, if its ZIP is already on disk, only extracted. A version counts
     * as done once its game/res/<ver> directory exists. Any failure throws before the new version
     * is saved, so the next call starts again from the same saved version and skips the
     * directories that were already finished.
     */
    public void updateResources(int targetResVersion) throws IOException {
        Context context = (Context) this.context;
        Log.d("GameUpdateManager", "[HOTUPDATE] 开始执行资源更新到版本: " + targetResVersion);

        int currentResVersion = ((SharedPreferences) prefs).getInt("current_res_version", 2);
        if (targetResVersion <= currentResVersion) {
            Log.d("GameUpdateManager", "[HOTUPDATE] 资源已是最新版本");
            return;
        }

        // 准备资源包下载列表
        List<PackageFile> versionsToDownload = new ArrayList<>();
        List<PackageFile> versionsToExtract = new ArrayList<>();

        // The range is exclusive of the saved version and inclusive of the target. For example,
        // with a saved version of 2 and a target of 5, versions 3, 4 and 5 are checked.
        for (int ver = currentResVersion + 1; ver <= targetResVersion; ver++) {
            String zipPath = "game/res/" + ver + ".zip";
            File zipFile = new File(context.getFilesDir(), zipPath);
            File versionDir = new File(context.getFilesDir(), "game/res/" + ver);

            // 检查版本状态
            boolean zipExists = zipFile.exists() && zipFile.length() > 0;
            boolean dirExists = versionDir.exists() && versionDir.isDirectory();

            Log.d("GameUpdateManager", "[HOTUPDATE] 版本 " + ver + " 状态检查:");
            Log.d("GameUpdateManager", "[HOTUPDATE]   ZIP文件: " + (zipExists ? "✓存在" : "✗缺失"));
            Log.d("GameUpdateManager", "[HOTUPDATE]   资源目录: " + (dirExists ? "✓存在" : "✗缺失"));

            if (!dirExists) {
                if (!zipExists) {
                    // 需要下载
                    String url = "https://res.update.example/hotupdate_res/" + ver + ".zip";
                    versionsToDownload.add(new PackageFile(ver, url, zipPath));
                    Log.d("GameUpdateManager", "[HOTUPDATE] 需要下载资源包: " + ver + ".zip");

                } else {
                    // 需要解压
                    versionsToExtract.add(new PackageFile(ver, "", zipPath));
                    Log.d("GameUpdateManager", "[HOTUPDATE] 需要解压现有资源包: " + ver + ".zip");
                }
            } else {
                Log.d("GameUpdateManager", "[HOTUPDATE] 版本 " + ver + " 资源已就绪");
            }
        }

        // 如果没有需要处理的版本，直接返回
        if (versionsToDownload.isEmpty() && versionsToExtract.isEmpty()) {
            Log.d("GameUpdateManager", "[HOTUPDATE] 所有资源版本已就绪，无需处理");
            saveResVersion(targetResVersion);
            // Everything was already in place, so the new version is saved and an UpdateCheckTask
            // with code 5 is posted, instead of code 0, which a full run posts.
            postToMain(new UpdateCheckTask(this, 5));
            return;
        }

        int totalOperations = versionsToDownload.size() + versionsToExtract.size();
        int currentOperation = 0;

        // 开始处理
        postToMain(new ProgressRunnable(this, totalOperations, 0));

        // 处理需要下载的资源包
        for (PackageFile versionFile : versionsToDownload) {
            int ver = versionFile.version;
            String zipPath = versionFile.zipPath;
            currentOperation++;

            Log.d("GameUpdateManager", "[HOTUPDATE] 处理资源包 " + currentOperation + "/" + totalOperations + ": " + ver + ".zip");

            try {
                // 1. 下载资源包
                Log.d("GameUpdateManager", "[HOTUPDATE] 下载资源包: " + ver + ".zip");
                downloadResourcePack(versionFile, currentOperation, totalOperations);

                // 验证zip文件
                File zipFile = new File(context.getFilesDir(), zipPath);
                if (!zipFile.exists() || zipFile.length() == 0) {
                    throw new IOException("资源包下载失败或文件为空: " + ver + ".zip");
                }

                // 验证zip文件完整性
                try (FileInputStream fis = new FileInputStream(zipFile)) {
                    // 尝试读取zip文件头来验证完整性
                    byte[] header = new byte[4];
                    // Checks the ZIP signature in the first four bytes: the first two bytes are
                    // fixed, and the third and fourth each accept two values. A file shorter than
                    // four bytes, or one that does not start with the signature, such as an HTML
                    // page, is rejected before extraction.
                    if (fis.read(header) < 4 || header[0] != 0x50 || header[1] != 0x4B ||
                        (header[2] != 0x03 && header[2] != 0x05) || (header[3] != 0x04 && header[3] != 0x06)) {
                        throw new IOException("下载的文件不是有效的ZIP格式: " + ver + ".zip，可能下载了错误页面");
                    }
                }

                Log.d("GameUpdateManager", "[HOTUPDATE] 资源包下载成功: " + ver + ".zip (" + zipFile.length() + " bytes)");

                // 2. 解压资源包
                Log.d("GameUpdateManager", "[HOTUPDATE] 解压资源包: " + ver + ".zip");
                unzipResourcePack(versionFile);

                // 验证解压结果
                File versionDir = new File(context.getFilesDir(), "game/res/" + ver);
                if (!versionDir.exists() || !versionDir.isDirectory()) {
                    throw new IOException("资源包解压失败，版本目录不存在: " + versionDir.getAbsolutePath());
                }

                // 检查版本目录是否有内容
                File[] extractedFiles = versionDir.listFiles();
                if (extractedFiles == null || extractedFiles.length == 0) {
                    throw new IOException("资源包解压后版本目录为空，可能是无效的ZIP文件: " + ver + ".zip");
                }

                // 检查meta文件是否存在
                File metaFile = new File(context.getFilesDir(), "game/res/" + ver + ".meta");
                if (!metaFile.exists()) {
                    Log.w("GameUpdateManager", "[HOTUPDATE] 警告：meta文件不存在: " + metaFile.getAbsolutePath());
                } else {
                    Log.d("GameUpdateManager", "[HOTUPDATE] meta文件已解压: " + metaFile.getAbsolutePath());
                }

                Log.d("GameUpdateManager", "[HOTUPDATE] 资源包解压成功: " + ver +
                      " (版本目录包含 " + extractedFiles.length + " 个文件/子目录)");

                // 3. 删除临时zip文件 (解压完成后删除)
                if (zipFile.exists()) {
                    zipFile.delete();
                    Log.d("GameUpdateManager", "[HOTUPDATE] 已删除临时zip文件: " + ver + ".zip");
                }

            } catch (Exception e) {
                Log.e("GameUpdateManager", "[HOTUPDATE] 资源包下载处理失败: " + ver + ".zip", e);

                // 删除可能损坏的下载文件
                File zipFile = new File(context.getFilesDir(), zipPath);
                if (zipFile.exists()) {
                    zipFile.delete();
                    Log.d("GameUpdateManager", "[HOTUPDATE] 清理失败的zip文件: " + ver + ".zip");
                }

                throw new IOException("资源包下载处理失败: " + ver + ".zip - " + e.getMessage());
            }
        }

        // 处理已存在的zip文件 (需要解压)
        for (PackageFile versionFile : versionsToExtract) {
            int ver = versionFile.version;
            String zipPath = versionFile.zipPath;
            currentOperation++;

            Log.d("GameUpdateManager", "[HOTUPDATE] 解压现有资源包 " + currentOperation + "/" + totalOperations + ": " + ver + ".zip");

            try {
                // 验证要解压的文件
                File zipFile = new File(context.getFilesDir(), zipPath);
                if (!zipFile.exists() || zipFile.length() == 0) {
                    throw new IOException("现有资源包文件无效: " + ver + ".zip");
                }

                // 验证zip文件完整性
                try (FileInputStream fis = new FileInputStream(zipFile)) {
                    byte[] header = new byte[4];
                    if (fis.read(header) < 4 || header[0] != 0x50 || header[1] != 0x4B ||
                        (header[2] != 0x03 && header[2] != 0x05) || (header[3] != 0x04 && header[3] != 0x06)) {
                        throw new IOException("现有资源包不是有效的ZIP格式: " + ver + ".zip");
                    }
                }

                // 通知开始解压
                postToMain(new UpdateCallback(this, currentOperation, totalOperations, versionFile, 0));

                // 解压资源包
                Log.d("GameUpdateManager", "[HOTUPDATE] 解压现有资源包: " + ver + ".zip");
                unzipResourcePack(versionFile);

                // 验证解压结果
                File versionDir = new File(context.getFilesDir(), "game/res/" + ver);
                if (!versionDir.exists() || !versionDir.isDirectory()) {
                    throw new IOException("现有资源包解压失败，版本目录不存在: " + versionDir.getAbsolutePath());
                }

                // 检查版本目录是否有内容
                File[] extractedFiles = versionDir.listFiles();
                if (extractedFiles == null || extractedFiles.length == 0) {
                    throw new IOException("现有资源包解压后版本目录为空: " + ver + ".zip");
                }

                // 检查meta文件是否存在
                File metaFile = new File(context.getFilesDir(), "game/res/" + ver + ".meta");
                if (!metaFile.exists()) {
                    Log.w("GameUpdateManager", "[HOTUPDATE] 警告：找不到meta文件: " + metaFile.getAbsolutePath());
                }

                Log.d("GameUpdateManager", "[HOTUPDATE] 现有资源包解压成功: " + ver + " (包含 " + extractedFiles.length + " 个文件)");

                // 通知解压完成
                postToMain(new UpdateCallback(this, currentOperation, totalOperations, versionFile, 1));

                // 解压完成，删除zip文件
                if (zipFile.exists()) {
                    zipFile.delete();
                    Log.d("GameUpdateManager", "[HOTUPDATE] 已删除解压完成的zip文件: " + ver + ".zip");
                }

            } catch (Exception e) {
                Log.e("GameUpdateManager", "[HOTUPDATE] 现有资源包解压失败: " + ver + ".zip", e);

                // 解压失败，可能是文件损坏，删除zip文件以便重新下载
                File zipFilePath = new File(context.getFilesDir(), zipPath);
                if (zipFilePath.exists()) {
                    zipFilePath.delete();
                    Log.w("GameUpdateManager", "[HOTUPDATE] 已删除损坏的zip文件，需要重新下载: " + ver + ".zip");
                }

                throw new IOException("资源包解压失败，文件可能损坏: " + ver + ".zip - " + e.getMessage());
            }
        }

        Log.d("GameUpdateManager", "[HOTUPDATE] 所有资源包处理成功，保存新版本号: " + targetResVersion);

        // 最终验证目标版本目录
        File targetVersionDir = new File(context.getFilesDir(), "game/res/" + targetResVersion);
        Log.d("GameUpdateManager", "[HOTUPDATE] 最终验证资源目录: " + targetVersionDir.getAbsolutePath());
        Log.d("GameUpdateManager", "[HOTUPDATE] 目录是否存在: " + targetVersionDir.exists());
        Log.d("GameUpdateManager", "[HOTUPDATE] 目录是否可读: " + targetVersionDir.canRead());
        if (targetVersionDir.exists()) {
            File[] files = targetVersionDir.listFiles();
            Log.d("GameUpdateManager", "[HOTUPDATE] 目录文件数量: " + (files != null ? files.length : "null"));
        }

        saveResVersion(targetResVersion);
        Log.d("GameUpdateManager", "[HOTUPDATE] 资源更新完成，通知游戏启动");
        postToMain(new UpdateCheckTask(this, 0));
    }

    /**
     * 执行单一版本更新
     */
    public void updateCode(String targetVersion) throws IOException {
        // Downloads the map of file names to code versions and collects every file whose version
        // is numerically newer than the saved code version, plus each newer version's
        // srcMeta.json. Files already on disk are skipped, the rest are downloaded one at a time,
        // and targetVersion is saved only after all of them succeed.
        Log.d("GameUpdateManager", "[HOTUPDATE] 开始执行更新到版本: " + targetVersion);

        // 1. 获取最新的版本映射文件
        Map<String, String> latestVersionMap;
        String versionUrl = "https://h51.update.example/h5src/srcFilename-md5-size-2-version.json";

        Log.d("GameUpdateManager", "下载版本映射文件: " + versionUrl);

        Request.Builder requestBuilder = new Request.Builder();
        // The current-time query parameter makes every request URL unique, so caches along the way
        // do not return an old mapping.
        requestBuilder.url(versionUrl + "?t=" + System.currentTimeMillis());

        Request request = requestBuilder.build();

        try (Response response = ((OkHttpClient) client).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("版本映射文件下载失败: " + response.code());
            }

            String json = response.body().string();
            JSONObject jsonObject = new JSONObject(json);
            latestVersionMap = new HashMap<>();

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                latestVersionMap.put(key, jsonObject.getString(key));
            }

        } catch (JSONException e) {
            throw new IOException("版本映射文件解析失败: " + e.getMessage());
        }

        Log.d("GameUpdateManager", "版本映射文件下载完成，包含 " + latestVersionMap.size() + " 个文件");

        // 2. 分析需要下载的文件
        Context context = (Context) this.context;
        List<ResourceFile> filesToDownload = new ArrayList<>();

        // 2.1 获取APK内置版本号
        String currentVersion = getCurrentVersion();

        Log.d("GameUpdateManager", "分析文件下载需求:");
        Log.d("GameUpdateManager", "APK内置版本: " + currentVersion);
        Log.d("GameUpdateManager", "目标版本: " + targetVersion);
        Log.d("GameUpdateManager", "版本映射包含 " + latestVersionMap.size() + " 个文件");

        // 2.2 确定需要下载的版本范围
        Set<String> requiredVersions = new HashSet<>();
        // Keeps the distinct versions newer than the current one. Versions that are not numeric
        // compare as 0, so they are never included.
        for (String version : latestVersionMap.values()) {
            if (compareVersion(version, currentVersion) > 0) {
                requiredVersions.add(version);
            }
        }

        Log.d("GameUpdateManager", "需要下载的版本: " + requiredVersions);

        // 2.3 首先下载Meta文件（如果不存在）
        for (String v : requiredVersions) {
            String metaFileName = "game/h5src/" + v + "/srcMeta.json";
            String metaRemotePath = "h5src/" + v + "/srcMeta.json";
            File metaFile = new File(context.getFilesDir(), metaFileName);
            // The check is existence only; a meta file already on disk is never downloaded again.
            if (!metaFile.exists()) {
                filesToDownload.add(new ResourceFile("srcMeta.json", metaFileName, metaRemotePath));
                Log.d("GameUpdateManager", "需要下载srcMeta.json: 版本 " + v);
            }
        }

        // 2.4 分析版本映射中的文件，找出需要下载的文件
        for (Map.Entry<String, String> entry : latestVersionMap.entrySet()) {
            String fileName = entry.getKey();
            String fileVersion = entry.getValue();

            // 跳过APK内置版本已有的文件
            if (compareVersion(fileVersion, currentVersion) <= 0) {
                continue;
            }

            // 去掉文件名末尾最后两个 '-' 分隔的字段
            String baseName;
            if (fileName != null && !fileName.isEmpty()) {
                baseName = fileName;
                int lastDash = fileName.lastIndexOf('-');
                if (lastDash > 0) {
                    int previousDash = fileName.lastIndexOf('-', lastDash - 1);
                    if (previousDash > 0) {
                        baseName = fileName.substring(0, previousDash);
                    }
                }
            } else {
                baseName = null;
            }
            // baseName is null only for an empty or null key, and such entries are skipped.
            if (baseName == null) continue;

            String fileName_new = "game/h5src/" + fileVersion + "/" + baseName;
            String fileRemotePath = "h5src/" + fileVersion + "/" + baseName;
            File fileInCache = new File(context.getFilesDir(), fileName_new);

            // Again the check is existence only. A complete file from an earlier failed run is
            // skipped, and downloadFile deletes partial files so they are not mistaken for
            // complete ones.
            if (!fileInCache.exists()) {
                filesToDownload.add(new ResourceFile(baseName, fileName_new, fileRemotePath));
                Log.d("GameUpdateManager", "需要下载: " + baseName + " (版本: " + fileVersion + ")");
            } else {
                Log.d("GameUpdateManager", "文件已存在: " + baseName + " (版本: " + fileVersion + ")");
            }
        }

        Log.d("GameUpdateManager", "最终需要下载 " + filesToDownload.size() + " 个文件");

        Log.d("GameUpdateManager", "需要下载 " + filesToDownload.size() + " 个文件");

        // 如果没有需要下载的文件，直接完成更新
        if (filesToDownload.isEmpty()) {
            Log.d("GameUpdateManager", "[HOTUPDATE] 无代码文件需要下载，保存新版本号: " + targetVersion);
            saveVersion(targetVersion);
            Log.d("GameUpdateManager", "[HOTUPDATE] 代码更新完成（无需下载）");
            return;
        }

        // 开始下载
        postToMain(new UpdateErrorTask(this, filesToDownload, 1));

        int currentFile = 0;
        int totalFiles = filesToDownload.size();

        for (ResourceFile fileInfo : filesToDownload) {
            currentFile++;
            Log.d("GameUpdateManager", "[HOTUPDATE] 下载文件 " + currentFile + "/" + totalFiles + ": " + fileInfo.name);

            try {
                // The first file that still fails after its retries aborts the whole update. The
                // saved version stays the same, and the files already downloaded are kept for the
                // next run.
                downloadWithRetry(fileInfo, currentFile, totalFiles);
            } catch (Exception e) {
                Log.e("GameUpdateManager", "[HOTUPDATE] 代码文件下载失败: " + fileInfo.name, e);
                throw new IOException("代码文件下载失败: " + fileInfo.name + " - " + e.getMessage());
            }
        }

        Log.d("GameUpdateManager", "[HOTUPDATE] 所有代码文件下载成功，保存新版本号: " + targetVersion);
        // saveVersion also records the current time as last_update_time.
        saveVersion(targetVersion);
        Log.d("GameUpdateManager", "[HOTUPDATE] 代码更新完成");
    }

    /**
     * Kind 0 only. mainHandler must be the main-looper Handler created by the activity
     * constructor.
     */
    public void postToMain(Runnable runnable) {
        ((Handler) mainHandler).post(runnable);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public void saveResVersion(int resVersion) {
        ((SharedPreferences) prefs).edit()
                .putInt("current_res_version", resVersion)
                .apply();
        Log.d("GameUpdateManager", "[HOTUPDATE] 资源版本号已保存: " + resVersion);
    }

    public void saveVersion(String version) {
        ((SharedPreferences) prefs).edit()
                .putString("current_version", version)
                .putLong("last_update_time", System.currentTimeMillis())
                .apply();
        Log.d("GameUpdateManager", "[HOTUPDATE] 版本号已保存: " + version);
    }

    @Override
    public String toString() {
        // Only kind 1 has a custom text, for example "Request{method=GET, url=…, headers=[A:1,
        // B:2], tags={…}}". The headers and tags parts are left out when they are empty. Every
        // other kind uses Object.toString.
        switch (this.kind) {
            case 1: {
                Map tags = (Map) mainHandler;
                StringBuilder builder = new StringBuilder("Request{method=");
                builder.append(prefs);
                builder.append(", url=");
                builder.append(context);
                Headers headers = (Headers) client;
                if (headers.size() != 0) {
                    builder.append(", headers=[");
                    Iterator iterator = headers.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        int nextIndex = index + 1;
                        // index becomes negative only if the int counter wraps around after more
                        // than Integer.MAX_VALUE headers. The check turns that case into an
                        // ArithmeticException.
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        // Iterating over Headers yields kotlin.Pair objects, each holding a header
                        // name and a header value.
                        kotlin.Pair header = (kotlin.Pair) next;
                        String name = (String) header.getFirst();
                        String value = (String) header.getSecond();
                        if (index > 0) {
                            builder.append(", ");
                        }
                        builder.append(name);
                        builder.append(':');
                        builder.append(value);
                        index = nextIndex;
                    }
                    builder.append(']');
                }
                if (!tags.isEmpty()) {
                    builder.append(", tags=");
                    builder.append(tags);
                }
                return builder.append('}').toString();
            }
            default:
                return super.toString();
        }
    }
}
