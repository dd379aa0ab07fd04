/*
 * Holds only the default tint mode, SRC_IN.
 */
package androidx.appcompat.widget;

import android.graphics.PorterDuff;

/**
 * Stand-in for AppCompat's AppCompatDrawableManager: its default tint mode, which is private in the
 * served AAR.
 */
public final class AppCompatDrawableManager {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;
}
