package i;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for AppCompat's resource manager: loads drawables and makes tint filters on the
 * framework API.
 */
public final class p0_2 {

    public Drawable f(Context context, int id) {
        return context.getDrawable(id);
    }

    public static PorterDuffColorFilter h(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }
}
