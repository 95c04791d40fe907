/*
 * Checks BasicNotificationTask. show() builds a task with a fixed title, text and summary, runs
 * it, requires exactly one posted notification, and cancels all so the next call starts empty.
 * tap() replays a PendingIntent by building IntermediateActivity from its saved intent. The first
 * test follows a click and an action button to a push_clicked record and a stored key, then checks
 * that the "fs_no_action" activity yields no content intent. The second checks that downloadImages
 * returns when the image server accepts but never replies.
 */
package com.torromex.flowsensesdk.PushNotification;

import static com.torromex.flowsensesdk.PushNotification.PushTestSupport.hasRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.torromex.ApiTestBase;
import com.torromex.flowsensesdk.database.EventDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A notification built from plain fields. */
public class BasicNotificationTaskTest extends ApiTestBase {

    /**
     * Only the push uuid, the activity value and the buttons vary between calls; the other
     * arguments stay fixed.
     */
    private Notification show(String pushUuid, String activity, ArrayList<Bundle> buttons) throws Exception {
        new BasicNotificationTask(app, "Plain title", "Plain text", "", "Summary line", "", activity,
                null, null, pushUuid, new Bundle(), "", "", null, buttons, "", null, null).execute();
        settle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // Cancelling after capture keeps the next show() count at one; the returned Notification
        // and its intents stay readable.
        manager.cancelAll();
        return posted.get(0);
    }

    private void tap(PendingIntent pending) throws Exception {
        // The PendingIntent is not sent; its saved intent is used to build the activity it would
        // open.
        Robolectric.buildActivity(IntermediateActivity.class, shadowOf(pending).getSavedIntent()).setup();
        settle();
    }

    @Test
    public void postsTitleTextAndSummaryAndOpensLikeAPush() throws Exception {
        // The button's partnerTag is what ends up stored as a key once its action is tapped.
        Bundle button = new Bundle();
        button.putString("id", "yes");
        button.putString("text", "Yes");
        button.putString("partnerTag", "basic-tag");
        Notification notification = show("basic-push", "", new ArrayList<>(Collections.singletonList(button)));

        assertEquals("Plain title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Plain text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Summary line", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The dismiss intent carries the push uuid, so a dismissal can be tied to this push.
        assertEquals("basic-push", shadowOf(notification.deleteIntent).getSavedIntent().getStringExtra("push_uuid"));

        tap(notification.contentIntent);
        // hasRecord from PushTestSupport matches the event name together with the push uuid.
        assertTrue(hasRecord(api.records(), "push_clicked", "basic-push"));
        tap(notification.actions[0].actionIntent);
        // The first key/value row in the event database holds the tapped button's tag.
        assertEquals("basic-tag", new EventDatabase(app).getKeyValues().get(0).get("key"));

        // With "fs_no_action" as the activity value, the notification gets no content intent.
        assertNull(show("basic-push-2", "fs_no_action", null).contentIntent);
        // Each notification keeps its own dismiss callback.
        assertEquals("basic-push", shadowOf(notification.deleteIntent).getSavedIntent().getStringExtra("push_uuid"));
    }

    /** An image server that takes the connection but never answers: the download gives up. */
    @Test
    public void silentImageServerTimesOut() throws Exception {
        // Bound to loopback with a backlog of 50, so the system completes the connection while
        // accept is never called and no bytes ever arrive.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            BasicNotificationTask task = new BasicNotificationTask(app, "Slow", "", "", "", "", "", null,
                    "http://localhost:" + silent.getLocalPort() + "/icon.png", "slow-push", null, "", "",
                    null, null, "", null, null);
            // Running the download on its own thread lets the test bound the wait; as a daemon, a
            // hung thread cannot keep the JVM alive.
            Thread download = new Thread(() -> task.downloadImages());
            download.setDaemon(true);
            download.start();
            download.join(20000);
            // If the thread is still alive after 20 seconds, the download had no working timeout.
            assertFalse(download.isAlive());
        }
    }
}
