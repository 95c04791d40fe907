/*
 * Stand-in for the shrunk androidx notification helper: the builder and its styles hand on to
 * NotificationCompat.Builder and NotificationCompat's style classes, so the notification built is
 * a real android.app.Notification.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

public class g {

    private g() {
    }

    /**
     * Notification builder. Every setter returns the builder so calls can be chained.
     */
    public static class d {

        final NotificationCompat.Builder builder;

        /**
         * Builder without a channel (for Android versions before O).
         */
        @SuppressWarnings("deprecation")
        public d(Context context) {
            builder = new NotificationCompat.Builder(context);
        }

        /**
         * Builder posting to the given notification channel.
         */
        public d(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        /** Sound played when the notification is shown. */
        public d a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** Small icon resource. */
        public d a(int iconResId) {
            builder.setSmallIcon(iconResId);
            return this;
        }

        /** Title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Body text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Priority, from NotificationCompat.PRIORITY_MIN (-2) to PRIORITY_MAX (2). */
        public d d(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Whether a tap on the notification removes it. */
        public d b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Intent sent when the user removes the notification. */
        public d b(PendingIntent deleteIntent) {
            builder.setDeleteIntent(deleteIntent);
            return this;
        }

        /** Style of the expanded notification; null removes the style. */
        public d a(g_2 style) {
            builder.setStyle(style == null ? null : style.style());
            return this;
        }

        /** Time shown for the notification, in milliseconds since the epoch. */
        public d a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Custom layout for the collapsed notification. */
        public d a(RemoteViews contentView) {
            builder.setCustomContentView(contentView);
            return this;
        }

        /** Large icon. */
        public d a(Bitmap largeIcon) {
            builder.setLargeIcon(largeIcon);
            return this;
        }

        /** Intent sent when the user taps the notification. */
        public d a(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        /** Accent colour (ARGB). */
        public d e(int color) {
            builder.setColor(color);
            return this;
        }

        /** Adds an action button. */
        public d a(int iconResId, CharSequence title, PendingIntent intent) {
            builder.addAction(iconResId, title, intent);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return builder.build();
        }
    }

    /**
     * Base of the notification styles.
     */
    public abstract static class g_2 {

        abstract NotificationCompat.Style style();
    }

    /**
     * Big picture style.
     */
    public static class b_2 extends g_2 {

        private final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

        /** Picture shown when the notification is expanded. */
        public b_2 a(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        /** Title shown when the notification is expanded. */
        public b_2 a(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        /** Summary line shown when the notification is expanded. */
        public b_2 b(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        @Override
        NotificationCompat.Style style() {
            return style;
        }
    }

    /**
     * Big text style.
     */
    public static class c extends g_2 {

        private final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

        /** Text shown when the notification is expanded. */
        public c a(CharSequence text) {
            style.bigText(text);
            return this;
        }

        @Override
        NotificationCompat.Style style() {
            return style;
        }
    }

    /**
     * Decorated custom view style: the system header and actions around the custom content view.
     */
    public static class e extends g_2 {

        private final NotificationCompat.DecoratedCustomViewStyle style =
                new NotificationCompat.DecoratedCustomViewStyle();

        @Override
        NotificationCompat.Style style() {
            return style;
        }
    }

    /**
     * Inbox style, tied to the given builder.
     */
    public static class f extends g_2 {

        private final NotificationCompat.InboxStyle style;

        public f(d builder) {
            style = new NotificationCompat.InboxStyle(builder.builder);
        }

        @Override
        NotificationCompat.Style style() {
            return style;
        }
    }
}
