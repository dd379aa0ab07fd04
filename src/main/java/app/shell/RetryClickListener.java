/*
 * Retry handler: it hides the error text and the retry button itself, then restarts the version
 * check on the same UpdateActivity.
 */
package app.shell;

import android.view.View;

import com.drasavia.game.UpdateActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final UpdateActivity activity;

    public RetryClickListener(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.errorText.setVisibility(View.GONE);
        activity.retryButton.setVisibility(View.GONE);
        activity.startUpdateCheck();
    }
}
