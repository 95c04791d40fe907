package com.torromex.flowsensesdk.PushNotification;

import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.carouselImageWidth;
import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.hasRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.torromex.ApiTestBase;
import com.torromex.flowsensesdk.R;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;
import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.database.EventDatabase;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Job 10: opening a notification or its buttons, swiping it away, and the carousel arrows. */
public class NotificationActionsTest extends ApiTestBase {

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static NotificationData notification(String pushUuid, int id) {
        NotificationData data = new NotificationData();
        data.setPushUuid(pushUuid);
        data.setNotificationId(id);
        data.setPayloadJson("{}");
        data.setDeeplink("");
        data.setTitle("Offer");
        data.setSubtitle("Today only");
        return data;
    }

    private static Bundle button(String id, String partnerTag, boolean dismiss) {
        Bundle button = new Bundle();
        button.putString("id", id);
        button.putString("text", id);
        button.putString("partnerTag", partnerTag);
        button.putBoolean("isDismissButton", dismiss);
        return button;
    }

    private Activity open(NotificationData data, Bundle button) throws Exception {
        Intent intent = new Intent(app, IntermediateActivity.class).putExtra("notification", data)
                .putExtra("activity", "fs_no_activity_flag");
        if (button != null) {
            intent.putExtra("actionButton", button);
        }
        Activity activity = Robolectric.buildActivity(IntermediateActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private void postPlaceholder(int id) {
        manager().notify(id, new Notification.Builder(app, "com.torromex.flowsensesdk.notif_channel")
                .setContentTitle("Offer").setSmallIcon(android.R.drawable.ic_dialog_info).build());
    }

    @Test
    public void actionButtonStoresAndSendsItsTagClosesThePushAndIsTracked() throws Exception {
        TorromexSdk.start2("torromex", app);
        settle();
        postPlaceholder(7);

        open(notification("button-push", 7), button("accept", "vip", false));

        HashMap<String, Object> row = new EventDatabase(app).getKeyValues().get(0);
        assertEquals("vip", row.get("key"));
        assertEquals("true", row.get("value"));
        assertEquals(0, row.get("unsent"));
        JsonObject device = api.devices().get(PreferenceStore.getInstance(app).getDeviceUniqueId());
        assertTrue(device.getAsJsonObject("partner_tags").getAsJsonObject("key_booleans").get("vip").getAsBoolean());
        assertNull(shadowOf(manager()).getNotification(7));
        assertTrue(hasRecord(api.records(), "actionButton", "button-push"));
        assertTrue(hasRecord(api.records(), "push_clicked", "button-push"));
    }

    @Test
    public void dismissButtonAndSwipeAwayTrackPushDismissed() throws Exception {
        postPlaceholder(8);
        open(notification("dismiss-push", 8), button("close", "", true));
        assertNull(shadowOf(manager()).getNotification(8));
        assertTrue(hasRecord(api.records(), "push_dismissed", "dismiss-push"));
        assertFalse(hasRecord(api.records(), "push_clicked", "dismiss-push"));

        app.sendBroadcast(new Intent(app, NotificationDismissed.class).putExtra("push_uuid", "swiped-push"));
        settle();
        assertTrue(hasRecord(api.records(), "push_dismissed", "swiped-push"));
    }

    @Test
    public void deeplinkOpensAViewIntentOrTheStorePageOfAMissingApp() throws Exception {
        NotificationData data = notification("deeplink-push", 9);
        data.setDeeplink("torromex://offer/1");
        Intent started = shadowOf(open(data, null)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("torromex://offer/1", started.getDataString());
        assertTrue(hasRecord(api.records(), "push_clicked", "deeplink-push"));

        data.setStorePackage("com.not.installed");
        started = shadowOf(open(data, null)).getNextStartedActivity();
        assertEquals("market://details?id=com.not.installed", started.getDataString());
    }

    /** Taps an arrow of the carousel notification with the given id, as the user does. */
    private void tapArrow(int notificationId, int arrowId) throws Exception {
        Notification shown = shadowOf(manager()).getNotification(notificationId);
        shown.contentView.apply(app, new FrameLayout(app)).findViewById(arrowId).performClick();
        settle();
    }

    @Test
    public void carouselArrowsMoveToTheNextOrPreviousImageAndRepost() throws Exception {
        PushTestSupport.ImageServer images = new PushTestSupport.ImageServer();
        try {
            NotificationData data = notification("carousel-push", 11);
            data.setActions(new ArrayList<>(Arrays.asList(images.url(10), images.url(20), images.url(30))));
            data.setChannelId("com.torromex.flowsensesdk.carousel_channel");
            new PushNotificationTask(data, app).execute();
            settle();
            assertEquals(10, carouselImageWidth(app, shadowOf(manager()).getNotification(11)));

            tapArrow(11, R.id.right);
            assertEquals(20, carouselImageWidth(app, shadowOf(manager()).getNotification(11)));
            tapArrow(11, R.id.left);
            tapArrow(11, R.id.left);
            assertEquals(30, carouselImageWidth(app, shadowOf(manager()).getNotification(11)));

            // The reposted notification keeps its channel and still opens as a push.
            Notification reposted = shadowOf(manager()).getNotification(11);
            assertEquals("com.torromex.flowsensesdk.carousel_channel", reposted.getChannelId());
            Robolectric.buildActivity(IntermediateActivity.class,
                    shadowOf(reposted.contentIntent).getSavedIntent()).setup();
            settle();
            assertTrue(hasRecord(api.records(), "push_clicked", "carousel-push"));
        } finally {
            images.stop();
        }
    }
}
