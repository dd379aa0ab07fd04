/*
 * Static helpers around the AudioFocusRequest API: a caller gets a gain builder, optionally marks
 * it as accepting delayed gain, builds it, then passes that same request object to requestFocus
 * and later to abandonFocus.
 */
package app.shell;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class AudioFocusHelper {

    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static AudioFocusRequest.Builder acceptDelayedFocusGain(AudioFocusRequest.Builder builder) {
        return builder.setAcceptsDelayedFocusGain(true);
    }

    public static void prepare() {}

    public static void abandonFocus(AudioManager manager, AudioFocusRequest request) {
        manager.abandonAudioFocusRequest(request);
    }

    public static void requestFocus(AudioManager manager, AudioFocusRequest request) {
        manager.requestAudioFocus(request);
    }
}
