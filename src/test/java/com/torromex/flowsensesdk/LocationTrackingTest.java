/*
 * Checks when location tracking is scheduled and what a run of the location job does.
 * startLocationTracking schedules nothing until coarse and background location are both granted;
 * it then schedules both the location and the daily job. A JobSchedulerService run records a
 * recent GPS fix as a new event, reschedules itself and reports location as on. A second run with
 * the same fix adds no point.
 */
package com.torromex.flowsensesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.torromex.flowsensesdk.LocationService.JobSchedulerService;
import com.torromex.flowsensesdk.store.EventStore;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Location tracking on/off and the periodic location job. */
public class LocationTrackingTest extends SdkTestSupport {

    @Test
    public void trackingFollowsPermissionsAndStops() {
        TorromexSdk.startLocationTracking(app);
        // Without any location permission nothing is scheduled.
        assertNull(pendingJob(LOCATION_JOB));

        // Coarse alone is enough, but background location is needed as well.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TorromexSdk.startLocationTracking(app);
        assertNull(pendingJob(LOCATION_JOB));
        assertNull(pendingJob(DAILY_JOB));

        // BACKGROUND comes from SdkTestSupport; once it is added to coarse, both jobs are
        // scheduled.
        shadowOf(app).grantPermissions(BACKGROUND);
        TorromexSdk.startLocationTracking(app);
        assertNotNull(pendingJob(LOCATION_JOB));
        assertNotNull(pendingJob(DAILY_JOB));

        // Stopping cancels the location job.
        TorromexSdk.stopLocationTracking(app);
        assertNull(pendingJob(LOCATION_JOB));
    }

    @Test
    public void scheduledRunRecordsFreshFixAndReschedules() throws Exception {
        register();
        grantLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setAccuracy(12);
        // Stamped with the current time so the job treats the fix as fresh.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS enabled and a last known fix set, the job can read a location without live
        // updates.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // No job is pending before the run, so a pending job afterwards shows the run rescheduled
        // itself.
        assertNull(pendingJob(LOCATION_JOB));

        JobSchedulerService job = Robolectric.buildService(JobSchedulerService.class).create().get();
        // Called directly with null parameters, as the job system is not involved.
        job.onStartJob(null);
        settle();

        EventStore event = EventStore.getInstance(app);
        assertTrue(event.isOngoing());
        assertEquals(1, event.getPoints());
        assertEquals(48.8566, event.getLatitude(), 1e-4);
        assertEquals(2.3522, event.getLongitude(), 1e-4);
        assertNotNull(pendingJob(LOCATION_JOB));
        // device() reads the device record held by the test API, where the run set is_location_on.
        assertTrue(device().get("is_location_on").getAsBoolean());

        // The same fix again is not new, so it adds no point.
        job.onStartJob(null);
        settle();
        assertEquals(1, event.getPoints());
    }
}
