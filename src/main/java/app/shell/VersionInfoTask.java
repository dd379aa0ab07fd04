/*
 * Shows the result of the code version check in UpdateActivity. The manager constructor gives kind
 * 0, which logs the result and re-posts a copy through runOnUiThread with the activity as owner.
 * That kind 1 copy shows both versions and sets the status and tip texts from needUpdate.
 */
package app.shell;

import android.util.Log;
import android.view.View;

import com.drasavia.game.UpdateActivity;

public final class VersionInfoTask implements Runnable{
    public final Object owner;
    public final boolean needUpdate;
    public final String currentVersion;
    public final String remoteVersion;
    public final int kind;

    /**
     * Its parameter order differs from the activity constructor, where needUpdate comes last; the
     * first parameter's type tells them apart.
     */
    public VersionInfoTask(GameUpdateManager manager, boolean needUpdate, String currentVersion, String remoteVersion){
        this.kind = 0;
        this.owner = manager;
        this.needUpdate = needUpdate;
        this.currentVersion = currentVersion;
        this.remoteVersion = remoteVersion;
    }

    public VersionInfoTask(UpdateActivity activity, String currentVersion, String remoteVersion, boolean needUpdate){
        this.kind = 1;
        this.owner = activity;
        this.currentVersion = currentVersion;
        this.remoteVersion = remoteVersion;
        this.needUpdate = needUpdate;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final UpdateActivity activity = (UpdateActivity) ((GameUpdateManager) owner).extras;
                if (activity != null) {
                    Log.i("UpdateActivity", "[UPDATE] 版本检查完成: needUpdate=" + needUpdate + ", current=" + currentVersion + ", remote=" + remoteVersion);
                    activity.runOnUiThread(new VersionInfoTask(activity, currentVersion, remoteVersion, needUpdate));
                }
                return;
            }

            // Reached only by kind 1, because the constructors set kind to 0 or 1.
            default: {
                UpdateActivity a = (UpdateActivity) owner;

                StringBuilder sb = new StringBuilder();
                sb.append("当前版本: ");
                sb.append(currentVersion);
                sb.append("\n最新版本: ");
                sb.append(remoteVersion);
                a.versionInfoText.setText(sb.toString());

                a.versionInfoText.setVisibility(View.VISIBLE);

                // In the else branch the text only announces the resource check; this task does
                // not start it.
                if (needUpdate) {
                    a.statusText.setText("发现新版本，准备下载...");
                    a.tipText.setText("正在下载游戏更新文件\n请保持网络连接，不要关闭应用");
                } else {
                    // 代码无需更新，切换到检查资源
                    a.statusText.setText("代码版本已是最新，检查资源更新...");
                    a.tipText.setText("正在检查资源文件\n请稍候...");
                    
                    Log.i("UpdateActivity", "[UPDATE] 代码无需更新，等待资源更新检查完成");
                }
                return;
            }
        }
    }
}
