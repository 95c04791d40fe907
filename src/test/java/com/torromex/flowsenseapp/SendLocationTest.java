/*
 * Drives the status card's send-location button through GetInstantLocation to the local ApiServer.
 * launch logs in and starts LoggedActivity with location permissions. sendLocation puts a GPS fix
 * into the shadow LocationManager, taps the button, runs the service the tap queued and settles.
 * arrivedPois and departures count only this device's server records. One test expects arrival at
 * home and then a departure. The other makes one check-in fail and expects it to be resent on the
 * next tap with no newer fix.
 */
package com.torromex.flowsenseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.torromex.ApiTestBase;
import com.torromex.flowsenseapp.Application.TorromexApp;
import com.torromex.flowsenseapp.views.StatusCardView;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.store.EventStore;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The status card's "send location" button, through GetInstantLocation, to the API. */
public class SendLocationTest extends ApiTestBase {

    /**
     * The arrivals expected at these points are "home" and "work".
     */
    private static final double HOME_LAT = -23.555, HOME_LON = -46.635;
    private static final double WORK_LAT = -23.585, WORK_LON = -46.675;

    private LoggedActivity activity;
    private PreferenceStore store;
    /**
     * clock advances 60 s for each fresh fix, so every non-stale fix is newer than the last. A
     * stale call reuses the previous time.
     */
    private long clock = System.currentTimeMillis();

    private void launch() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.ACCESS_BACKGROUND_LOCATION");
        TorromexApp.getInstance().getSession().setLoginToken("torromex");
        activity = Robolectric.buildActivity(LoggedActivity.class).setup().get();
        settle();
        store = PreferenceStore.getInstance(app);
        // A stored persona uuid shows that the start finished registering before any location is
        // sent.
        assertNotNull(store.getPersonaUuid());
    }

    /** Gives the platform a GPS fix (newer than the last one unless stale) and taps the button. */
    private void sendLocation(double lat, double lon, boolean stale) throws Exception {
        if (!stale) {
            clock += 60_000;
        }
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(clock);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider must be enabled for the last known GPS fix to be offered.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        activity.findViewById(R.id.button_send_location).performClick();
        // Robolectric records a started service instead of running it. The test therefore checks
        // that the intent targets GetInstantLocation, then creates the service and starts it with
        // flags 0 and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GetInstantLocation.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(GetInstantLocation.class, intent).create().startCommand(0, 1);
        settle();
    }

    private List<String> arrivedPois() {
        List<String> pois = new ArrayList<>();
        // The server may hold records from other devices, so arrivals are kept only when their
        // device_id matches this device.
        for (JsonObject arrival : api.arrivals()) {
            if (arrival.get("device_id").getAsString().equals(store.getDeviceUniqueId())) {
                pois.add(arrival.get("poi_unique_uuid").getAsString());
            }
        }
        return pois;
    }

    private int departures() {
        int count = 0;
        for (JsonObject departure : api.departures()) {
            count += departure.get("device_id").getAsString().equals(store.getDeviceUniqueId()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void fixAtHomeChecksInAndFixFarAwayDeparts() throws Exception {
        launch();

        sendLocation(HOME_LAT, HOME_LON, false);

        EventStore event = EventStore.getInstance(app);
        // The first check-in at home gives one point, a start time and the home latitude.
        assertEquals(1, event.getPoints());
        assertNotNull(event.getStart());
        assertEquals(HOME_LAT, event.getLatitude(), 1e-4);
        assertFalse(GeofenceDao.getInstance(GeofenceDatabase.getInstance(app)).isEmpty());
        assertEquals(List.of("home"), arrivedPois());
        assertTrue(store.isInsideHome());
        // The card is built again so the "where" text reflects the check-in.
        new StatusCardView(activity.findViewById(android.R.id.content), TorromexApp.getInstance().getSession());
        assertEquals("Home", ((TextView) activity.findViewById(R.id.where)).getText().toString());

        // (-22.0, -45.0) lies far from both points. It must produce one departure without adding
        // an arrival.
        sendLocation(-22.0, -45.0, false);

        assertEquals(1, departures());
        assertFalse(store.hasInsideGeofence());
        assertEquals(List.of("home"), arrivedPois());
    }

    @Test
    public void failedCheckInIsFlaggedAndResentWhenNoNewFix() throws Exception {
        launch();
        sendLocation(HOME_LAT, HOME_LON, false);
        String url = System.getProperty("flowsense.api.url");
        // ServerSocket(0) reserves a free port and closes it when the block ends. The URL then
        // points at a port with no listener, so the work check-in cannot reach the API.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("flowsense.api.url", "http://localhost:" + socket.getLocalPort());
        }
        try {
            sendLocation(WORK_LAT, WORK_LON, false);
        } finally {
            // Restored in finally so the resend, and any later test, reach the ApiServer again.
            System.setProperty("flowsense.api.url", url);
        }
        // The FSFailedCheckIn flag in the default preferences marks the check-in that could not be
        // sent, and no work arrival was recorded.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FSFailedCheckIn", false));
        assertEquals(List.of("home"), arrivedPois());

        // No newer fix: the stored check-in is sent again, now that the API answers.
        sendLocation(WORK_LAT, WORK_LON, true);
        // The stale call keeps the same fix time, so the fix is not newer. The work arrival that
        // appears, together with the cleared flag, shows the stored check-in was resent.
        assertEquals(List.of("home", "work"), arrivedPois());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FSFailedCheckIn", false));
    }
}
