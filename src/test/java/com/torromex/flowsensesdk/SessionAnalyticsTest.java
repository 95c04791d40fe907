/*
 * Builds the demo app's MainActivity with Robolectric and checks the fsAppForegrounded and
 * fsLastSessionTime records the API receives for the registered device. It checks their times
 * counter, their duration in seconds, and that both share one session_id. It also checks that an
 * unregistered device posts no records.
 */
package com.torromex.flowsensesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.torromex.flowsenseapp.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Foreground and last-session-time events reach the event stream. */
public class SessionAnalyticsTest extends SdkTestSupport {

    @Test
    public void foregroundAndSessionTimeReachTheStream() throws Exception {
        register();

        // Taken before the activity starts, so "most" bounds the reported session length from
        // above.
        long started = System.currentTimeMillis();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        List<JsonObject> foregrounded = events("fsAppForegrounded");
        assertEquals(1, foregrounded.size());
        assertEquals(1, foregrounded.get(0).getAsJsonObject("properties").get("times").getAsInt());
        assertEquals(store().getPersonaUuid(), foregrounded.get(0).get("persona_uuid").getAsString());

        // The session then lasts at least one whole second, which the lower bound below depends
        // on.
        Thread.sleep(1000);
        screen.pause().stop().destroy();
        // Whole seconds since just before the start. For example, 1.4 s elapsed gives 1, so the
        // reported value must be exactly 1 in that case.
        long most = (System.currentTimeMillis() - started) / 1000;
        settle();
        List<JsonObject> sessions = events("fsLastSessionTime");
        assertEquals(1, sessions.size());
        long seconds = sessions.get(0).getAsJsonObject("properties").get("seconds").getAsLong();
        assertTrue(seconds >= 1 && seconds <= most);
        assertEquals(foregrounded.get(0).get("session_id"), sessions.get(0).get("session_id"));
    }

    @Test
    public void onlyARegisteredDeviceCountsForegrounds() throws Exception {
        // Without registration, a foreground must add no records at all.
        int before = api.records().size();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        settle();
        assertEquals(before, api.records().size());

        register();
        // Paused and stopped, so the next setup counts as a second foreground, with times 2.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        List<JsonObject> foregrounded = events("fsAppForegrounded");
        assertEquals(2, foregrounded.size());
        // The count read before the increment: the unregistered start was not counted.
        assertEquals(1, foregrounded.get(0).getAsJsonObject("properties").get("times").getAsInt());
        assertEquals(2, foregrounded.get(1).getAsJsonObject("properties").get("times").getAsInt());
    }
}
