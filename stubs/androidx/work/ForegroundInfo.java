// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

import android.app.Notification;

/**
 * The notification a worker shows while it runs in the foreground. No foreground service is
 * started here, so the service type is accepted but not used.
 */
public final class ForegroundInfo {

    private final int notificationId;
    private final Notification notification;

    public ForegroundInfo(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }

    public ForegroundInfo(int notificationId, Notification notification, int foregroundServiceType) {
        this(notificationId, notification);
    }

    public int getNotificationId() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }
}
