// Stand-in for androidx.core (Google Maven only): a small working replacement that hands on to the framework.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

/** Wraps the framework NotificationManager; only the members this app calls. */
public final class NotificationManagerCompat {

    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /** False when the user blocked notifications for the app (or there is no manager). */
    public boolean areNotificationsEnabled() {
        return manager != null && manager.areNotificationsEnabled();
    }
}
