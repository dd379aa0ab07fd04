/*
 * Two-step start of the download screen. A kind-0 instance runs with a GameUpdateManager as
 * target, takes the UpdateActivity from its extras and posts a kind-1 instance with the same file
 * count to that activity's UI thread. The kind-1 step then shows and resets the progress views.
 */
package app.shell;

import android.util.Log;
import android.view.View;

import com.drasavia.game.UpdateActivity;

/** 开始下载时的进度界面（kind=0 切到 UI 线程，kind=1 初始化进度显示）。 */
public final class ProgressRunnable implements Runnable {
    public final int kind;
    /**
     * GameUpdateManager for kind 0 and UpdateActivity otherwise; a mismatch throws
     * ClassCastException in run.
     */
    public final Object target;
    public final int totalFiles;

    public ProgressRunnable(Object target, int totalFiles, int kind) {
        this.kind = kind;
        this.target = target;
        this.totalFiles = totalFiles;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GameUpdateManager manager = (GameUpdateManager) target;
                UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    int files = totalFiles;
                    Log.d("UpdateActivity", "开始下载更新: totalFiles=" + files);
                    activity.runOnUiThread(new ProgressRunnable(activity, files, 1));
                }
                return;
            default:
                UpdateActivity act = (UpdateActivity) target;
                act.statusText.setText("正在下载更新文件...");
                act.mainProgressBar.setVisibility(View.VISIBLE);
                int files = totalFiles;
                // The overall bar counts files, e.g. totalFiles 12 gives max 12 and the label "0 /
                // 12 文件".
                act.mainProgressBar.setMax(files);
                act.mainProgressBar.setProgress(0);
                act.mainProgressText.setText("0 / " + files + " 文件");
                act.mainProgressText.setVisibility(View.VISIBLE);
                act.fileProgressBar.setVisibility(View.VISIBLE);
                act.fileProgressBar.setProgress(0);
                act.currentFileText.setVisibility(View.VISIBLE);
        }
    }
}
