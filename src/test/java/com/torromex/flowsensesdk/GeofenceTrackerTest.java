/*
 * Tests GeofenceTracker's event logic. fix() stores a location in LastLocation and passes it to
 * updateLocation; EventStore is then read back. A fix close to the current event is blended into
 * it, while a distant one starts a fresh event. In the second test, stops inside stored geofences
 * send arrivals to the test API, a repeated stop at one place is answered with stop_sending, and
 * leaving sends one departure, logs an exited event and clears the check-in state.
 */
package com.torromex.flowsensesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;

import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.location.GeofenceTracker;
import com.torromex.flowsensesdk.store.EventStore;
import com.torromex.flowsensesdk.store.Geofence;
import com.torromex.flowsensesdk.store.LastLocation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** How fixes form events, and how events turn into check-ins and departures. */
public class GeofenceTrackerTest extends SdkTestSupport {

    /**
     * A fixed base time in milliseconds keeps start and end strings repeatable; each later fix
     * adds 60 000 ms.
     */
    private static final long T0 = 1_700_000_000_000L;

    /** Stores a fix as LocationFetcher does and hands it to the tracker with its parameters. */
    private String fix(double lat, double lon, long time, float accuracy) throws InterruptedException {
        LastLocation last = LastLocation.getInstance();
        last.setLatitude(String.valueOf(lat), app);
        last.setLongitude(String.valueOf(lon), app);
        last.saveDate(time, app);
        last.setTimeMillis(time, app);
        last.setAccuracy(accuracy);
        // From the assertions, 0.51 is the new fix's weight: the event's latitude moves 0.51 of
        // the gap, and its variance mixes 0.49 of the old sigma squared with 0.51 of the squared
        // distance.
        GeofenceTracker.getInstance(app).updateLocation(last, 50, 0.51f);
        settle();
        // Returns the date string LastLocation stored, which the tests compare with the event's
        // start and end.
        return last.getDate(app);
    }

    @Test
    public void nearFixContinuesEventAndFarFixStartsNewOne() throws Exception {
        EventStore event = EventStore.getInstance(app);
        String start = fix(10.0, 20.0, T0, 10);
        assertEquals(1, event.getPoints());
        // A first fix makes a one-point event whose sigma equals that fix's accuracy of 10.
        assertEquals(10.0, event.getSigma(), 1e-4);

        // 0.0001 degrees of latitude is about 11 m, close enough to continue the event.
        String end = fix(10.0001, 20.0, T0 + 60_000, 10);
        float[] d = new float[1];
        Location.distanceBetween(10.0, 20.0, 10.0001, 20.0, d);
        assertEquals(2, event.getPoints());
        assertEquals(start, event.getStart());
        assertEquals(end, event.getEnd());
        // Worked example: 10.0 + 0.51 × 0.0001 = 10.000051.
        assertEquals(10.0 + 0.51 * 0.0001, event.getLatitude(), 3e-6);
        // With d ≈ 11.06 m: sqrt(0.49 × 100 + 0.51 × 122.3) = sqrt(49 + 62.4) ≈ 10.55.
        assertEquals(Math.sqrt(0.49 * 100 + 0.51 * d[0] * d[0]), event.getSigma(), 1e-3);

        // 0.01 degrees is about 1.1 km, so a new event starts: points reset to 1 and sigma takes
        // the new accuracy of 15.
        String moved = fix(10.01, 20.0, T0 + 120_000, 15);
        assertEquals(1, event.getPoints());
        assertEquals(moved, event.getStart());
        assertEquals(10.01, event.getLatitude(), 3e-6);
        assertEquals(15.0, event.getSigma(), 1e-4);
    }

    /**
     * Arrivals are filtered by this device's id, since the test API may hold records from other
     * devices.
     */
    private List<String> arrivalPois() {
        List<String> pois = new ArrayList<>();
        for (JsonObject arrival : api.arrivals()) {
            if (arrival.get("device_id").getAsString().equals(store().getDeviceUniqueId())) {
                pois.add(arrival.get("poi_unique_uuid").getAsString());
            }
        }
        return pois;
    }

    @Test
    public void eventsCheckInPauseWhileStoppedAndDepart() throws Exception {
        register();
        GeofenceDao dao = GeofenceDao.getInstance(GeofenceDatabase.getInstance(app));
        // Two boxes: one around -23.555, -46.635 and one around -23.585, -46.675, each with its
        // own action.
        dao.insert(new Geofence("home", -23.55f, -23.56f, -46.63f, -46.64f, "home", 0, 60));
        dao.insert(new Geofence("work", -23.58f, -23.59f, -46.67f, -46.68f, "work", 0, 60));

        // A stop inside home sends one arrival, marks home as the inside geofence and logs one
        // home_entered event.
        fix(-23.555, -46.635, T0, 10);
        assertEquals(List.of("home"), arrivalPois());
        assertEquals("home", store().getInsideGeofence());
        assertEquals(1, events("home_entered").size());

        // The API answers a repeated arrival at the same place with stop_sending.
        fix(-23.555, -46.635, T0 + 60_000, 10);
        fix(-23.555, -46.635, T0 + 120_000, 10);
        // Only two arrivals: the second was answered with stop_sending, so the third fix sent
        // nothing.
        assertEquals(List.of("home", "home"), arrivalPois());

        // Stopped, but the stored geofence is no longer matched: the check-in is sent.
        fix(-23.585, -46.675, T0 + 180_000, 10);
        assertEquals(List.of("home", "home", "work"), arrivalPois());
        // Matching a different geofence clears the stop-sending flag.
        assertFalse(store().isStopSendingCheckIn());

        // This point lies outside both boxes, so the device departs from work.
        fix(-23.50, -46.60, T0 + 240_000, 10);
        long departures = api.departures().stream()
                .filter(d -> d.get("device_id").getAsString().equals(store().getDeviceUniqueId())).count();
        assertEquals(1, departures);
        assertEquals(1, events("work_exited").size());
        assertEquals(0L, (long) store().getCheckInFirst());
        // Leaving resets the first check-in time to 0 and empties the inside geofence.
        assertEquals("", store().getInsideGeofence());
    }
}
