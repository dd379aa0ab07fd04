/*
 * Runnable that reports a package or resource step to UpdateActivity through the manager's extras,
 * doing nothing when extras is null. The percent it passes comes from kind, not from a field: kind
 * 1 reports 100, while kinds 0, 2 and every other value report 0.
 */
package app.shell;

import com.drasavia.game.UpdateActivity;

/**
 * kind selects the payload type. Kinds 0–2 carry a PackageFile, shown as its version plus ".zip".
 * Any other kind carries a ResourceFile, shown by its name alone.
 */
public final class UpdateCallback implements Runnable{
    public final GameUpdateManager manager;
    public final int current;
    public final int total;
    public final Object payload;
    /**
     * kind also sets the reported percent: with current 3 and total 5, kind 1 reports 3, 5, 100,
     * while kind 0 reports 3, 5, 0.
     */
    public final int kind;

    public UpdateCallback(GameUpdateManager manager, int current_, int total_, Object payload, int kind){
        this.kind = kind;
        this.manager = manager;
        this.current = current_;
        this.total = total_;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                PackageFile obj = (PackageFile) payload;
                UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    final String fn = obj.version + ".zip";
                    activity.updateProgress(current, total, 0, fn);
                }
                return;
            }

            case 1: {
                PackageFile obj = (PackageFile) payload;
                UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    final String fn = obj.version + ".zip";
                    activity.updateProgress(current, total, 100, fn);
                }
                return;
            }

            case 2: {
                PackageFile obj = (PackageFile) payload;
                UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    final String fn = obj.version + ".zip";
                    activity.updateProgress(current, total, 0, fn);
                }
                return;
            }

            default: {
                // This cast needs a ResourceFile payload, so callers must pair any kind outside
                // 0–2 with one.
                final ResourceFile obj = (ResourceFile) payload;
                UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    final String fn = obj.name;
                    activity.updateProgress(current, total, 0, fn);
                }
            }
        }
    }
}
