package k0;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Stand-in for AppCompat's resource loader: the colour list of a colour resource.
 */
public final class l_2 {

    public static ColorStateList n(Context context, int id) {
        return context.getColorStateList(id);
    }
}
