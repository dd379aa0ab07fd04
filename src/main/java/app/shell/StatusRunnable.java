/*
 * UI steps of the update screen, chosen by kind: 0 shows the checking message, 1 shows completion
 * and schedules step 2, and any other value opens MainActivity and closes the update screen.
 */
package app.shell;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.drasavia.game.MainActivity;
import com.drasavia.game.UpdateActivity;

/** 文案/跳转等状态更新（kind=0/1/2）。 */
public final class StatusRunnable implements Runnable {
    public final int kind;
    public final UpdateActivity activity;

    public StatusRunnable(UpdateActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.statusText.setText("正在检查版本...");
                activity.versionInfoText.setVisibility(View.GONE);
                return;
            case 1:
                activity.statusText.setText("更新完成，正在启动游戏...");
                activity.fileProgressBar.setProgress(100);
                activity.currentFileText.setText("所有文件下载完成");
                // Posting through the status view runs step 2 on the UI thread 1000 ms later, so
                // the completion text stays visible that long.
                activity.statusText.postDelayed(new StatusRunnable(activity, 2), 1000);
                return;
            default:
                Log.d("UpdateActivity", "启动游戏主界面");
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
                // Zero animations plus NO_ANIMATION make the switch instant, and finish keeps Back
                // from returning here.
                activity.overridePendingTransition(0, 0);
                activity.finish();
        }
    }
}
