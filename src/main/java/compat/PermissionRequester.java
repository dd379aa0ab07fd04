/*
 * A static pass-through; the results arrive later in the activity's onRequestPermissionsResult,
 * tagged with requestCode.
 */
package compat;

import android.app.Activity;

/**
 * Runtime permission requests (Android 6.0+).
 */
public final class PermissionRequester {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
