package com.torromex.flowsensesdk.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torromex.ApiTestBase;

import org.junit.Test;

import java.util.List;

/** Job 17: a notification built from plain fields. */
public class BasicNotificationTaskTest extends ApiTestBase {

    private Notification show(String activity) throws Exception {
        new BasicNotificationTask(app, "Plain title", "Plain text", "", "Summary line", "", activity,
                null, null, "basic-push", new Bundle(), "", "", null, null, "", null, null).execute();
        settle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        manager.cancelAll();
        return posted.get(0);
    }

    @Test
    public void postsTitleTextAndSummaryAndOpensTheIntermediateActivity() throws Exception {
        Notification notification = show("");

        assertEquals("Plain title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Plain text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Summary line", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntermediateActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("fs_no_activity_flag", open.getBundleExtra("pushOptions").getString("activity"));
        assertEquals("basic-push", shadowOf(notification.deleteIntent).getSavedIntent().getStringExtra("push_uuid"));

        assertNull(show("fs_no_action").contentIntent);
    }
}
