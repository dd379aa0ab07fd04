/*
 * Fetches the notification service once, at construction; the cast expects getSystemService to
 * return a NotificationManager.
 */
package compat;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Holds the NotificationManager of a context.
 */
public final class NotificationAccess {
    public final NotificationManager manager;

    public NotificationAccess(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
