/*
 * Returns the colour list straight from Context.getColorStateList, a framework call that needs API
 * 23 or later.
 */
package androidx.appcompat.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Stand-in for AppCompat's AppCompatResources: the colour list of a colour resource.
 */
public final class AppCompatResources {

    public static ColorStateList getColorStateList(Context context, int id) {
        return context.getColorStateList(id);
    }
}
