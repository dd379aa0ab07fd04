/*
 * Consumes every long press, so attached views show no context menu.
 */
package app.shell;

import android.view.View;

public final class LongClickBlocker implements View.OnLongClickListener {

    @Override
    public final boolean onLongClick(View v) {
        return true;
    }
}
