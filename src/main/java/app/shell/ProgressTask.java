/*
 * Runnable that pushes download progress into UpdateActivity, with the branch picked by kind.
 * Kinds 0 and 1 reach the activity through the manager's extras, do nothing if it is null, and
 * pass a file label to updateProgress. Kind 2, set by the second constructor, writes the
 * activity's progress bars and texts directly, so it has to run on the UI thread.
 */
package app.shell;

import com.drasavia.game.UpdateActivity;

public final class ProgressTask implements Runnable {
    public final Object owner;
    public final int current;
    public final int total;
    public final Object payload;
    public final int percent;
    /**
     * kind picks the branch in run and so fixes which types owner and payload must have.
     */
    public final int kind;

    /**
     * Pass kind 0 (ResourceFile) or 1 (PackageFile) here. Any other kind reaches the default
     * branch, which casts the owner to UpdateActivity.
     */
    public ProgressTask(GameUpdateManager manager, int current_, int total_, Object payload, int percent_, int kind){
        this.kind = kind;
        this.owner = manager;
        this.current = current_;
        this.total = total_;
        this.payload = payload;
        this.percent = percent_;
    }

    public ProgressTask(UpdateActivity a, int current_, int total_, int percent_, String fn){
        this.kind = 2;
        this.owner = a;
        this.current = current_;
        this.total = total_;
        this.percent = percent_;
        this.payload = fn;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final ResourceFile obj = (ResourceFile) payload;
                UpdateActivity activity = (UpdateActivity) ((GameUpdateManager) this.owner).extras;
                if (activity != null) {
                    final String fn = obj.name;
                    activity.updateProgress(this.current, this.total, this.percent, fn);
                }
                return;
            }

            case 1: {
                PackageFile obj = (PackageFile) payload;
                UpdateActivity activity = (UpdateActivity) ((GameUpdateManager) this.owner).extras;
                if (activity != null) {
                    // A PackageFile is labelled by its version plus ".zip", e.g. version 7 gives
                    // "7.zip".
                    final String fn = obj.version + ".zip";
                    activity.updateProgress(this.current, this.total, this.percent, fn);
                }
                return;
            }

            default: {
                String path = (String) this.payload;

                UpdateActivity a = (UpdateActivity) this.owner;
                // 更新总体进度
                a.mainProgressBar.setProgress(this.current);
                // The overall bar tracks the file count, current, while the file bar below shows
                // percent for the single file.
                a.mainProgressText.setText(this.current + " / " + this.total + " 文件");
                
                // 更新当前文件进度
                a.fileProgressBar.setProgress(this.percent);
                // Only the part after the last slash is shown, so "res/img/a.png" becomes "a.png";
                // a path with no slash is shown whole.
                String fn = path;
                if (path.contains("/")) {
                    fn = path.substring(path.lastIndexOf("/") + 1);
                }
                a.currentFileText.setText("正在下载: " + fn + " (" + this.percent + "%)");
                return;
            }
        }
    }
}
