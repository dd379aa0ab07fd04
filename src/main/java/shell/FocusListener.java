/*
 * Every focus change value, whether gain, loss or duck, falls through to the empty body.
 */
package shell;

import android.media.AudioManager;

/**
 * Audio focus listener for the game screen. Focus changes need no action: the page keeps its own
 * audio state.
 */
public final class FocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public final void onAudioFocusChange(int focusChange) {
    }
}
