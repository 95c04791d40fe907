/*
 * Drives the notifications posted for delivered pushes the way a user would, then checks the
 * posted notifications, the local key-value rows and the records the API received. A test reads
 * the single posted notification from Robolectric's shadow NotificationManager. It then fires the
 * notification's content, delete or action PendingIntent, or clicks a view inflated from its
 * contentView. A tap is replayed by building IntermediateActivity with the intent saved inside the
 * PendingIntent, so that activity's handling runs just as on a real tap. Pushes come from
 * PushTestSupport, and settle() follows each delivery and action before anything is asserted.
 */
package com.torromex.flowsensesdk.PushNotification;

import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.carouselImageWidth;
import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.deliverType;
import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.hasRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.torromex.ApiTestBase;
import com.torromex.flowsensesdk.R;
import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.database.EventDatabase;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;

/**
 * Tapping the notifications the SDK posts for pushes, or their buttons, swiping them away,
 * and the carousel arrows, each through the notification's own intents.
 */
public class NotificationActionsTest extends ApiTestBase {

    /**
     * Robolectric shadows this service, so shadowOf on it lists what the SDK posted.
     */
    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The one notification shown. */
    private Notification shown() {
        // Fails unless exactly one notification is posted. So a test cancels the previous push
        // before delivering the next, and a carousel repost must replace the old notification
        // rather than add a second.
        List<Notification> all = shadowOf(manager()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Opens what a tap on the notification or one of its buttons opens. */
    private Activity tap(PendingIntent pending) throws Exception {
        // The PendingIntent is not sent. Its saved intent builds IntermediateActivity, and setup()
        // runs the activity's lifecycle up to resumed, so the tap's handling runs in the test
        // thread.
        Activity activity = Robolectric.buildActivity(IntermediateActivity.class,
                shadowOf(pending).getSavedIntent()).setup().get();
        settle();
        return activity;
    }

    private void tapArrow(int arrowId) throws Exception {
        // Inflates the notification's RemoteViews into a throwaway parent and clicks the arrow,
        // which fires the click intent set on that view. The SDK is expected to repost the
        // notification showing another image.
        shown().contentView.apply(app, new FrameLayout(app)).findViewById(arrowId).performClick();
        settle();
    }

    @Test
    public void carouselArrowsMoveAndKeepTheButtonWhoseTapStoresAndSendsItsTag() throws Exception {
        // The device is registered first, so the later button tap can upload the tag to a device
        // the API knows.
        TorromexSdk.start2("torromex", app);
        settle();
        PushTestSupport.ImageServer images = new PushTestSupport.ImageServer();
        try {
            // The three images are 10, 20 and 30 pixels wide, so the shown width tells which one
            // the carousel displays.
            deliverType(0, "carousel-push", ",\"actionButtons\":[{\"id\":\"accept\",\"text\":\"Accept\","
                    + "\"partner_tag\":\"vip\"}],\"carroussel\":[\"" + images.url(10) + "\",\""
                    + images.url(20) + "\",\"" + images.url(30) + "\"]", "title", "Offer");
            settle();
            assertEquals(10, carouselImageWidth(app, shown()));

            // Right moves from 10 to 20. The first left goes back to 10, and the second wraps
            // around to the last image, 30.
            tapArrow(R.id.right);
            assertEquals(20, carouselImageWidth(app, shown()));
            tapArrow(R.id.left);
            tapArrow(R.id.left);
            assertEquals(30, carouselImageWidth(app, shown()));
        } finally {
            // Stopped even when an assertion fails, so the server's port is released. The taps
            // below need no image downloads.
            images.stop();
        }
        // After the arrow taps, the notification is still on the carousel channel and still has
        // its one button.
        Notification reposted = shown();
        assertEquals("com.torromex.flowsensesdk.carousel_channel", reposted.getChannelId());
        assertEquals(1, reposted.actions.length);

        tap(reposted.actions[0].actionIntent);

        // The tag is stored locally with the string value "true". An unsent value of 0 shows the
        // row counts as already sent after the upload.
        HashMap<String, Object> row = new EventDatabase(app).getKeyValues().get(0);
        assertEquals("vip", row.get("key"));
        assertEquals("true", row.get("value"));
        assertEquals(0, row.get("unsent"));
        JsonObject device = api.devices().get(PreferenceStore.getInstance(app).getDeviceUniqueId());
        assertTrue(device.getAsJsonObject("partner_tags").getAsJsonObject("key_booleans").get("vip").getAsBoolean());
        // The button tap also removes the notification, and it records both the button event and a
        // click.
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
        assertTrue(hasRecord(api.records(), "actionButton", "carousel-push"));
        assertTrue(hasRecord(api.records(), "push_clicked", "carousel-push"));
    }

    @Test
    public void dismissButtonAndSwipeAwayTrackPushDismissed() throws Exception {
        // No action buttons. A swipe is simulated by sending the notification's deleteIntent.
        deliverType(0, "swiped-push", "", "title", "Offer");
        settle();
        shown().deleteIntent.send();
        settle();
        assertTrue(hasRecord(api.records(), "push_dismissed", "swiped-push"));
        // Clears the first push so that shown() sees only the next one.
        manager().cancelAll();

        deliverType(0, "dismiss-push", ",\"actionButtons\":[{\"id\":\"close\",\"text\":\"Close\","
                + "\"is_dismiss_button\":true}]", "title", "Offer");
        settle();
        // The dismiss button goes through the same tap path as other buttons, but it must count as
        // a dismissal and not as a click.
        tap(shown().actions[0].actionIntent);
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
        assertTrue(hasRecord(api.records(), "push_dismissed", "dismiss-push"));
        assertFalse(hasRecord(api.records(), "push_clicked", "dismiss-push"));
    }

    @Test
    public void deeplinkOpensAViewIntentOrTheStorePageOfAMissingApp() throws Exception {
        deliverType(0, "deeplink-push", ",\"app_uri\":\"torromex://offer/1\"", "title", "Offer");
        settle();
        // tap returns the activity, so its shadow can report the ACTION_VIEW intent the activity
        // started for app_uri.
        Intent started = shadowOf(tap(shown().contentIntent)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("torromex://offer/1", started.getDataString());
        assertTrue(hasRecord(api.records(), "push_clicked", "deeplink-push"));
        manager().cancelAll();

        // Makes the market intent for the missing package resolvable through a fake store
        // activity. With store_link naming an app that isn't installed, the tap is expected to
        // open that store page instead of app_uri.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.not.installed"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.store";
        store.activityInfo.name = "com.store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        deliverType(0, "store-push", ",\"app_uri\":\"torromex://offer/1\",\"store_link\":\"com.not.installed\"",
                "title", "Offer");
        settle();
        started = shadowOf(tap(shown().contentIntent)).getNextStartedActivity();
        assertEquals("market://details?id=com.not.installed", started.getDataString());
    }
}
