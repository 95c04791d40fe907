/*
 * Feeds pushes into FSFirebaseService the way Firebase delivers them and checks what each push
 * type does. Type 0 posts a notification, tracks push_arrived and broadcasts to a callback class.
 * Types 5, 6, 8 and 9 switch the push and Sentry flags, and types 1 to 4 change the stored
 * geofences. Types 666 and 668 stop the location job or disable SDK components. Results are read
 * back from the shadow NotificationManager, PreferenceStore, JobScheduler, PackageManager, the
 * geofence DAO and the records the API received.
 */
package com.torromex.flowsensesdk.PushNotification;

import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.carouselImageWidth;
import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.deliver;
import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.deliverType;
import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.hasRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.torromex.ApiTestBase;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;
import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.store.Geofence;
import com.torromex.flowsensesdk.store.LastLocation;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.TreeSet;

/** Pushes delivered to FSFirebaseService reach PushMessageHandler and are dispatched by type. */
public class PushMessageHandlerTest extends ApiTestBase {

    /**
     * Robolectric's record of every notification currently posted. It is empty once they are
     * cancelled.
     */
    private List<Notification> posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** In native graphics, as the app starts: images are decoded from files as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void generalPushCallsBackTracksArrivalAndShowsImagesButtonsAndCarousel() throws Exception {
        // Set before any push, so the broadcast sent for general-1 is the first one the app
        // records, which index 0 reads below.
        PushNotificationManager.getInstance().sendCallback("com.example.PushCallback", app);
        PushTestSupport.ImageServer images = new PushTestSupport.ImageServer();
        try {
            // Two buttons, the second a dismiss button, and a two-image carousel of widths 11 and
            // 22. The title and small_message travel as top-level extras, outside the data JSON.
            deliverType(0, "general-1", ",\"actionButtons\":[{\"id\":\"b1\",\"text\":\"Open\"},"
                            + "{\"id\":\"b2\",\"text\":\"Later\",\"is_dismiss_button\":true}],"
                            + "\"carroussel\":[\"" + images.url(11) + "\",\"" + images.url(22) + "\"]",
                    "title", "Hello", "small_message", "World");
            settle();

            Intent callback = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals("com.example.PushCallback", callback.getComponent().getClassName());
            assertEquals("Hello", callback.getStringExtra("title"));
            assertTrue(hasRecord(api.records(), "push_arrived", "general-1"));

            // With a carousel, the notification uses the carousel channel, keeps both buttons in
            // order and first shows the 11-pixel image.
            Notification carousel = posted().get(0);
            assertEquals("Hello", carousel.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("World", carousel.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("com.torromex.flowsensesdk.carousel_channel", carousel.getChannelId());
            assertEquals(2, carousel.actions.length);
            assertEquals("Later", carousel.actions[1].title.toString());
            assertEquals(11, carouselImageWidth(app, carousel));

            // Without a carousel, "push_image_url" is downloaded as the big picture.
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // A 33-pixel image on a push with no carousel. The picture extra being present shows
            // the download was decoded into a bitmap, and this test's native graphics mode allows
            // that.
            deliverType(0, "general-2", "", "title", "Picture", "push_image_url", images.url(33));
            settle();
            Notification picture = posted().get(0);
            assertEquals("Picture", picture.extras.getString(Notification.EXTRA_TITLE));
            // Without a carousel, the push goes to the ordinary notification channel.
            assertEquals("com.torromex.flowsensesdk.notif_channel", picture.getChannelId());
            assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        } finally {
            images.stop();
        }
    }

    @Test
    public void controlPushesFlipSwitchesAndStopTheSdk() throws Exception {
        PreferenceStore store = PreferenceStore.getInstance(app);
        // Type 9 turns Sentry off, 8 turns it on, 6 turns push off and 5 turns it on. There is no
        // settle() in between, so these flags are expected to change synchronously while the push
        // is handled.
        deliverType(9, "sentry-off", "");
        assertFalse(store.isSentryAllowed());
        deliverType(8, "sentry-on", "");
        assertTrue(store.isSentryAllowed());

        deliverType(6, "push-off", "");
        assertFalse(store.isPushAllowed());
        // While push is off, a general push still counts as arrived but posts nothing.
        deliverType(0, "muted", "", "title", "Muted");
        settle();
        assertTrue(posted().isEmpty());
        assertTrue(hasRecord(api.records(), "push_arrived", "muted"));
        deliverType(5, "push-on", "");
        assertTrue(store.isPushAllowed());

        // Not a Torromex push: no arrival is tracked.
        deliver("data", "{\"type\":0,\"push_uuid\":\"foreign\"}", "title", "Other");
        settle();
        assertFalse(hasRecord(api.records(), "push_arrived", "foreign"));
        assertTrue(posted().isEmpty());
        // A Torromex push without "data" is dropped.
        deliver("is_torromex", "true", "title", "No data");
        settle();
        assertTrue(posted().isEmpty());

        // Location tracking needs fine and background location. 53454 is the job id checked for
        // it, also named LOCATION_JOB in SdkTestSupport.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                "android.permission.ACCESS_BACKGROUND_LOCATION");
        TorromexSdk.startLocationTracking(app);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(53454));
        // Type 666 cancels that job at once, with no settle() needed.
        deliverType(666, "server-kill", "");
        assertNull(jobs.getPendingJob(53454));

        // Type 668 disables the messaging service and the boot receiver. Android then delivers
        // neither pushes nor boot broadcasts to them.
        deliverType(668, "sdk-kill", "");
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, FSFirebaseService.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, BootCompletedReceiver.class)));
    }

    @Test
    public void geofencePushesDownloadDeleteAndResync() throws Exception {
        // Registration must have produced a persona uuid, and a last location is stored so the
        // geofence downloads have a position to query.
        TorromexSdk.start2("torromex", app);
        settle();
        assertNotNull(PreferenceStore.getInstance(app).getPersonaUuid());
        LastLocation.getInstance().setLatitude("-23.555", app);
        LastLocation.getInstance().setLongitude("-46.635", app);
        GeofenceDao dao = GeofenceDao.getInstance(GeofenceDatabase.getInstance(app));

        // Type 2 downloads the geofences, leaving the three ids listed.
        deliverType(2, "update", "");
        settle();
        assertEquals("[home, paulista-shop, work]", storedIds(dao));

        // "old-kiosk" is on the server's deleted list.
        dao.insert(new Geofence("old-kiosk", -23.50f, -23.51f, -46.60f, -46.61f, "webhook", 1, 60));
        // Type 3 applies the deletions, so only the three downloaded ids remain.
        deliverType(3, "delete", "");
        settle();
        assertEquals("[home, paulista-shop, work]", storedIds(dao));

        // Resync drops everything stored and downloads all again, ignoring the last insert time.
        dao.insert(new Geofence("stale", -23.50f, -23.51f, -46.60f, -46.61f, "webhook", 1, 60));
        dao.deleteById("home");
        // Afterwards "stale" is gone and "home", deleted locally just before, is back.
        deliverType(4, "resync", "");
        settle();
        assertEquals("[home, paulista-shop, work]", storedIds(dao));

        // Type 1 downloads and deletes.
        dao.insert(new Geofence("closed-shop", -23.50f, -23.51f, -46.60f, -46.61f, "webhook", 1, 60));
        dao.deleteById("home");
        // Clearing both last-modified times makes the type 1 push fetch inserts and deletions from
        // the start. The result shows "home" restored and "closed-shop" removed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("FSLastModifiedDelete")
                .remove("FSLastModifiedInsert").commit();
        deliverType(1, "delete-push", "");
        settle();
        assertEquals("[home, paulista-shop, work]", storedIds(dao));
    }

    /**
     * Queries with the widest latitude and longitude bounds, ±90 and ±180, so every stored
     * geofence is returned. The TreeSet sorts the ids, so the comparison doesn't depend on storage
     * order.
     */
    private static String storedIds(GeofenceDao dao) throws Exception {
        TreeSet<String> ids = new TreeSet<>();
        for (String json : dao.queryInBoundingBox(90, 180, -90, -180)) {
            ids.add(new JSONObject(json).getString("id"));
        }
        return ids.toString();
    }
}
