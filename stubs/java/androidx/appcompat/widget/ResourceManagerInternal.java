/*
 * Loads drawables and builds filters on the framework alone, without AppCompat's tinting of loaded
 * drawables or its filter cache.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for AppCompat's ResourceManagerInternal: loads drawables and makes tint filters on the
 * framework API.
 */
public final class ResourceManagerInternal {

    public Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }
}
