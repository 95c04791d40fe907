/*
 * Seeds the geofence database with three geofences and sets a last location near the first one. It
 * then starts LoggedActivity and reads the GoogleMap in LocationFragment. Exactly one circle is
 * expected, for the geofence around that location, plus one marker at the location itself.
 */
package com.torromex.flowsenseapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torromex.ApiTestBase;
import com.torromex.flowsenseapp.Application.TorromexApp;
import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.store.EventStore;
import com.torromex.flowsensesdk.store.Geofence;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The map in LoggedActivity's LocationFragment. */
public class MapTest extends ApiTestBase {

    @Test
    public void drawsStoredGeofencesInViewAndMarksCurrentLocation() throws Exception {
        GeofenceDao dao = GeofenceDao.getInstance(GeofenceDatabase.getInstance(app));
        // home's latitude bounds -23.550 and -23.560 average to -23.555, and its longitude bounds
        // average to -46.635. That is the circle centre asserted below.
        dao.insert(new Geofence("home", -23.550f, -23.560f, -46.630f, -46.640f, "home", 0, 60));
        dao.insert(new Geofence("work", -23.580f, -23.590f, -46.670f, -46.680f, "work", 0, 60));
        // rio-shop lies about 2 degrees of latitude north of the others, so it must stay off the
        // map.
        dao.insert(new Geofence("rio-shop", -22.906f, -22.908f, -43.172f, -43.174f, "webhook", 1, 60));
        EventStore event = EventStore.getInstance(app);
        // The stored location lies inside home's bounds, a few tens of metres from its centre.
        event.setLatitude(-23.5552);
        event.setLongitude(-46.6351);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.ACCESS_BACKGROUND_LOCATION");
        TorromexApp.getInstance().getSession().setLoginToken("torromex");

        LoggedActivity activity = Robolectric.buildActivity(LoggedActivity.class).setup().get();
        settle();

        // The map is reached through the platform fragment manager and then the child
        // SupportMapFragment.
        android.app.Fragment location = activity.getFragmentManager().findFragmentById(R.id.location_fragment);
        GoogleMap map = ((SupportMapFragment) location.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // Only home lies in the view around the current location; work (3 km) and Rio do not.
        assertEquals(1, map.getCircles().size());
        LatLng centre = map.getCircles().get(0).getCenter();
        assertEquals(-23.555, centre.latitude, 1e-4);
        assertEquals(-46.635, centre.longitude, 1e-4);
        // The expected 555 m equals half of home's 0.01° latitude span: 0.005° at about 111 km per
        // degree gives roughly 556 m, which is within the delta of 2.
        assertEquals(555, map.getCircles().get(0).getRadius(), 2);
        // There is one marker, placed at the EventStore location, not at the geofence centre.
        assertEquals(1, map.getMarkers().size());
        assertEquals(-23.5552, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        assertEquals(-46.6351, map.getMarkers().get(0).getPosition().longitude, 1e-4);
    }
}
