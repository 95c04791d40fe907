/*
 * Follows a test push from button to listener. With location permissions granted and a login token
 * set, LoggedActivity's notification button starts TestPush, which must post exactly one
 * notification titled "Test push". The notification's content intent is replayed by building
 * IntermediateActivity from its saved intent. The test then looks for the app listener's log line
 * under "TorromexSDK" and for push_arrived and push_clicked records at the test API. settle()
 * follows each step so queued work has finished before anything is asserted.
 */
package com.torromex.flowsenseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torromex.ApiTestBase;
import com.torromex.flowsenseapp.Application.TorromexApp;
import com.torromex.flowsensesdk.PushNotification.IntermediateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The status card's test push is shown as a notification; opening it reaches the app. */
public class TestPushTest extends ApiTestBase {

    @Test
    public void testPushIsShownAndOpeningItReachesTheAppListener() throws Exception {
        // Background location has no constant on every API level, so it is granted by its string
        // name.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.ACCESS_BACKGROUND_LOCATION");
        TorromexApp.getInstance().getSession().setLoginToken("torromex");
        LoggedActivity logged = Robolectric.buildActivity(LoggedActivity.class).setup().get();
        settle();

        logged.findViewById(R.id.button_notification).performClick();
        // Robolectric only records this intent, so the next step builds TestPush from that same
        // intent to actually run it.
        Intent started = shadowOf(logged).getNextStartedActivity();
        assertEquals(TestPush.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(TestPush.class, started).setup();
        settle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Test push", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.contentIntent);

        // getSavedIntent unwraps the PendingIntent; opening the notification goes through
        // IntermediateActivity rather than straight to the app.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntermediateActivity.class.getName(), open.getComponent().getClassName());
        // Clearing the log first means the scan below sees only lines produced by opening the
        // notification.
        ShadowLog.clear();
        Robolectric.buildActivity(IntermediateActivity.class, open).setup();
        settle();

        boolean payloadLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TorromexSDK")) {
            // The expected payload is the empty JSON object; the |= keeps the flag true once any
            // message matches.
            payloadLogged |= "{}".equals(item.msg);
        }
        assertTrue("the app's listener logs the payload", payloadLogged);
        assertTrue(hasRecord("push_arrived"));
        assertTrue(hasRecord("push_clicked"));
    }

    /**
     * Matches on raw JSON text: a record counts when it contains "event":"<name>" with no space
     * after the colon.
     */
    private boolean hasRecord(String event) {
        for (String record : api.records()) {
            if (record.contains("\"event\":\"" + event + "\"")) {
                return true;
            }
        }
        return false;
    }
}
