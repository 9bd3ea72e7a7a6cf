// Stand-in for androidx.core (Google Maven only): a small working replacement that hands on to the framework.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Notification builder over {@link Notification.Builder} with a channel id; only the members
 * this app calls. The constants have the framework's values.
 */
public class NotificationCompat {

    public static final String CATEGORY_EVENT = Notification.CATEGORY_EVENT;
    public static final String CATEGORY_STATUS = Notification.CATEGORY_STATUS;

    @SuppressWarnings("deprecation")
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    @SuppressWarnings("deprecation")
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;
    @SuppressWarnings("deprecation")
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    @SuppressWarnings("deprecation")
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    public static final int VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE;

    protected NotificationCompat() {
    }

    /** Builds a framework Notification; each setter hands on to Notification.Builder. */
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setStyle(Style style) {
            builder.setStyle(style == null ? null : style.toFrameworkStyle());
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Takes effect only before Android 8; from then on the channel's importance rules. */
        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Takes effect only before Android 8; from then on the channel's vibration rules. */
        @SuppressWarnings("deprecation")
        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** Takes effect only before Android 8; from then on the channel's sound rules. */
        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** The notification is cancelled after {@code durationMs}, if still shown. */
        public Builder setTimeoutAfter(long durationMs) {
            builder.setTimeoutAfter(durationMs);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    /** A rich layout for an expanded notification. */
    public abstract static class Style {
        Style() {
        }

        abstract Notification.Style toFrameworkStyle();
    }

    /** Shows a long text when the notification is expanded. */
    public static class BigTextStyle extends Style {
        private CharSequence bigText;

        public BigTextStyle() {
        }

        public BigTextStyle bigText(CharSequence text) {
            bigText = text;
            return this;
        }

        @Override
        Notification.Style toFrameworkStyle() {
            return new Notification.BigTextStyle().bigText(bigText);
        }
    }
}
