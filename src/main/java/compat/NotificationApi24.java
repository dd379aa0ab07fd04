/*
 * A static pass-through; callers must run on API 24 or later, where areNotificationsEnabled
 * exists.
 */
package compat;

import android.app.NotificationManager;

/**
 * NotificationManager calls added in Android 7.0 (API 24).
 */
public final class NotificationApi24 {

    public static boolean areNotificationsEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
