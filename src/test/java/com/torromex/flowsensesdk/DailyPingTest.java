/*
 * Checks the daily alive job. DailyJobScheduler.schedule must register one periodic job, run by
 * AliveScheduler every AlarmManager.INTERVAL_DAY, and leave it untouched when called again. A run
 * of that service must reach the API, so that a later last-ping query returns a time.
 */
package com.torromex.flowsensesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlarmManager;
import android.app.job.JobInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torromex.flowsensesdk.DailyJobs.AliveScheduler;
import com.torromex.flowsensesdk.DailyJobs.DailyJobScheduler;
import com.torromex.flowsensesdk.network.WebClient;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The daily alive job and its ping. */
public class DailyPingTest extends SdkTestSupport {

    @Test
    public void dailyJobIsScheduledOnce() {
        assertNull(pendingJob(DAILY_JOB));
        DailyJobScheduler.schedule(app);
        JobInfo job = pendingJob(DAILY_JOB);
        assertNotNull(job);
        assertEquals(AlarmManager.INTERVAL_DAY, job.getIntervalMillis());
        assertEquals(AliveScheduler.class.getName(), job.getService().getClassName());

        // A second call keeps the pending job, so its period is not restarted.
        DailyJobScheduler.schedule(app);
        // assertSame checks identity: the same JobInfo object is still pending, not an equal one
        // scheduled again.
        assertSame(job, pendingJob(DAILY_JOB));
    }

    @Test
    public void dailyRunPingsTheApi() throws Exception {
        register();
        // onStartJob is called directly with null parameters; settle() then lets the ping request
        // finish.
        Robolectric.buildService(AliveScheduler.class).create().get().onStartJob(null);
        settle();

        // The API answers each ping with the time of the one before.
        String answer = new WebClient().getLastPing(store().getDeviceUniqueId(), store().getAuthToken());
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        // The code is compared as the string "200", and a non-null last_ping shows a ping was
        // recorded before this query.
        assertEquals("200", json.get("code").getAsString());
        assertFalse(json.get("last_ping").isJsonNull());
    }
}
