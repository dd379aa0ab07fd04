/*
 * Runnable for error display and other UI tasks, chosen by kind, with owner and payload cast to
 * match. Kind 0 logs the message and re-posts itself to the activity's UI thread as kind 2. Kind 2
 * shows the error and the retry button and hides the progress views. Kind 1 starts download
 * progress with the item count, and any other kind applies a Typeface to a TypefaceConsumer owner.
 */
package app.shell;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.drasavia.game.UpdateActivity;

import app.font.TypefaceConsumer;

import java.util.ArrayList;

public final class UpdateErrorTask implements Runnable {
    public final Object payload;
    public final int kind;
    /**
     * A GameUpdateManager for kinds 0 and 1, an UpdateActivity for kind 2, and a TypefaceConsumer
     * for any other kind.
     */
    public final Object owner;

    public UpdateErrorTask(Object owner, Object payload, int kind){
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                String errorMessage = (String) payload;
                UpdateActivity activity = (UpdateActivity) ((GameUpdateManager)this.owner).extras;
                if (activity != null) {
                    Log.e("UpdateActivity", "更新出错: " + errorMessage);
                    // Re-posting with the activity as owner lets kind 2 touch views on the UI
                    // thread.
                    activity.runOnUiThread(new UpdateErrorTask(activity, errorMessage, 2));
                }
                return;
            }
            case 1: {
                ArrayList items = (ArrayList) payload;
                UpdateActivity a = (UpdateActivity) ((GameUpdateManager)this.owner).extras;
                if (a != null) {
                    // Only the list's size is used; its elements are not read here.
                    final int totalFiles = items.size();
                    Log.d("UpdateActivity", "开始下载更新: totalFiles=" + totalFiles);
                    a.runOnUiThread(new ProgressRunnable(a, totalFiles, 1));
                }
                return;
            }
            case 2: {
                UpdateActivity activity = (UpdateActivity) this.owner;
                String errorMessage = (String) this.payload;
                // 显示错误信息
                activity.statusText.setText("更新失败");
                
                String finalErrorMessage = "更新失败: " + errorMessage;
                // E.g. the message "timeout" is shown as the failure prefix, then "timeout", a
                // blank line and the network hint.
                String detailedError = finalErrorMessage + "\n\n请检查网络连接后重试";

                activity.errorText.setText(detailedError);
                // The retry button appears only on this error path.
                activity.errorText.setVisibility(View.VISIBLE);
                activity.retryButton.setVisibility(View.VISIBLE);
                
                // 隐藏进度条
                activity.mainProgressBar.setVisibility(View.GONE);
                activity.mainProgressText.setVisibility(View.GONE);
                activity.fileProgressBar.setVisibility(View.GONE);
                activity.currentFileText.setVisibility(View.GONE);
                return;
            }
            default:{
                ((TypefaceConsumer) owner).applyTypeface((Typeface) payload);
            }
        }
    }
}
