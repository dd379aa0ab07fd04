/*
 * Receives a Typeface to apply, as UpdateErrorTask does when run.
 */
package app.font;

import android.graphics.Typeface;

public interface TypefaceConsumer {
    void applyTypeface(Typeface typeface);
}
