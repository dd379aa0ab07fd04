/*
 * Draws one ARGB colour over another in integer arithmetic; a fully clear colour over a fully
 * clear one gives 0.
 */
package androidx.core.graphics;

import android.graphics.Color;

/**
 * Stand-in for AndroidX core's ColorUtils: draws one colour over another.
 */
public final class ColorUtils {

    /** The colour seen when foreground is drawn over background (alpha compositing). */
    public static int compositeColors(int foreground, int background) {
        int fa = Color.alpha(foreground);
        int ba = Color.alpha(background);
        int a = 0xFF - (0xFF - ba) * (0xFF - fa) / 0xFF;
        return Color.argb(a, mix(Color.red(foreground), fa, Color.red(background), ba, a),
                mix(Color.green(foreground), fa, Color.green(background), ba, a),
                mix(Color.blue(foreground), fa, Color.blue(background), ba, a));
    }

    private static int mix(int fg, int fa, int bg, int ba, int a) {
        return a == 0 ? 0 : (0xFF * fg * fa + bg * ba * (0xFF - fa)) / (a * 0xFF);
    }
}
