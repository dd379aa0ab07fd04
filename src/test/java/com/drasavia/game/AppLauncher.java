/*
 * Drives one whole launch: the server serves a content folder, UpdateActivity runs its check, and
 * on success the intent it starts is replayed into MainActivity. The text watchers are attached
 * after create but before the remaining lifecycle steps, so texts set from start onward are
 * printed as they change.
 */
package com.drasavia.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host, against the stand-in update server on
 * -Dupdate.content (default stubs/update-server/sample), printing what each screen shows.
 * Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        UpdateServerRule.start(new File(System.getProperty("update.content", "stubs/update-server/sample")));
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).create();
        UpdateActivity update = controller.get();
        show("status", update.statusText);
        show("version", update.versionInfoText);
        show("progress", update.mainProgressText);
        show("file", update.currentFileText);
        show("error", update.errorText);
        controller.start().postCreate(null).resume().postResume().visible();
        // Waits for either end state: the retry button shown after a failure, or the
        // update-complete status.
        UpdateServerRule.await(() -> update.retryButton.getVisibility() == View.VISIBLE
                || "更新完成，正在启动游戏...".equals(update.statusText.getText().toString()));
        // The game starts after a one-second delay on the main looper, so the looper must idle
        // that long before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(update).getNextStartedActivity();
        // No started activity means the run ended in failure.
        if (next == null) {
            System.out.println("[UpdateActivity] stopped: retry button shown");
            return;
        }
        // setup runs the full lifecycle, so by now the WebView has loaded its first page.
        MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("[MainActivity] WebView loaded: " + shadowOf(game.webView).getLastLoadedUrl());
    }

    /**
     * Prints each change of the view's text on one line, with newlines shown as bars.
     */
    private static void show(String name, TextView view) {
        UpdateServerRule.watch(view, text -> System.out.println("[UpdateActivity] " + name + ": " + text.replace("\n", " | ")));
    }
}
