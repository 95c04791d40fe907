package com.torromex.flowsenseapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.f.a.d;

import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.store.EventStore;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.f;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationFragment extends d implements com.google.android.gms.maps.c.a_2, com.google.android.gms.maps.c.b_2,
        com.google.android.gms.maps.c.c_2, com.google.android.gms.maps.c.d, e {

    private com.google.android.gms.maps.c map;

    private void addGeofence(double lat, double lon, int radius) {
        map.a(new com.google.android.gms.maps.model.d()
                .a(new LatLng(lat, lon))
                .a(radius));
    }

    // Draws the stored geofences that fall inside the visible map area
    private void loadGeofences() {
        LatLngBounds viewPort = map.b().a().e;
        // Each row is a JSON string. The bound corners are passed in the order queryInBoundingBox
        // expects, so swapping them changes the area queried.
        ArrayList<String> geofenceJsonList = GeofenceDao.getInstance(GeofenceDatabase.getInstance(k())).
                queryInBoundingBox(viewPort.b.a, viewPort.b.b, viewPort.a.a,
                        viewPort.a.b);
        for (int i = 0; i < geofenceJsonList.size(); i++) {
            // A bad row is logged and skipped so the rest of the geofences are still drawn.
            try {
                JSONObject geofenceJson = new JSONObject(geofenceJsonList.get(i));
                // A row must hold "lat" and "lon" as numbers and "radius" as an int; a missing key
                // throws and is caught below.
                addGeofence(geofenceJson.getDouble("lat"), geofenceJson.getDouble("lon"), geofenceJson.getInt("radius"));
            } catch (Exception e) {
                Log.e("TorromexSDK", "Error inflating geofences: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    private void showCurrentLocationMarker() {
        EventStore eventStore = EventStore.getInstance(k().getApplicationContext());
        // If the stored position can't be read, only the marker is skipped; the map is left as it
        // is.
        try {
            LatLng location = new LatLng(eventStore.getLatitude(), eventStore.getLongitude());
            map.a(new f().a(location).a("Current Location").b("My current location"));
        } catch (Exception e) {
            Log.v("TorromexSDK", "Error positioning marker");
        }
    }

    /**
     * Inflates the layout and hands this fragment to the map fragment nested in it.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.location_fragment, container, false);
        SupportMapFragment supportMapFragment = (SupportMapFragment) p()
                .a(R.id.map);
        // The cast picks the overload for e, since this class implements several interfaces that
        // could each match.
        supportMapFragment.a((e) this);

        return fragmentView;
    }

    @Override
    public void a() {
        map.a();
        loadGeofences();
        showCurrentLocationMarker();
    }

    @Override
    public void a(final com.google.android.gms.maps.c googleMap) {
        // Stored first because loadGeofences and showCurrentLocationMarker read map rather than
        // the parameter.
        map = googleMap;
        // Passes true only when fine location is granted. On API 23+ a missing grant triggers a
        // request instead, so the flag is left unset in this pass.
        if (Build.VERSION.SDK_INT >= 23) {
            if (androidx.core.b.a_2.a(m(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.a_2.a(m(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 122);
            } else {
                googleMap.a(true);
            }
        } else if (androidx.core.b.a_2.a(m(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            googleMap.a(false);
        } else {
            googleMap.a(true);
        }

        EventStore eventStore = EventStore.getInstance(k().getApplicationContext());
        // Stays null if neither the stored position nor a last known fix is available.
        LatLng startPosition = null;
        try {
            LatLng location = new LatLng(eventStore.getLatitude(),
                    eventStore.getLongitude());
            startPosition = location;
            // A marker is added only for the stored position. The fallback below moves the camera
            // without a marker.
            googleMap.a(new f().a(location).a("Current Location").b("My current location"));
        } catch (Exception e) {
            LocationManager mgr =  (LocationManager) k().getSystemService(Context.LOCATION_SERVICE);
            // false lets getBestProvider pick a provider even if it is disabled.
            // getLastKnownLocation may return null, which the check below handles. Without fine
            // location it throws, so it is not called and the result is null too.
            boolean fineGranted = androidx.core.b.a_2.a(m(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            @SuppressLint("MissingPermission") Location currentLocation = fineGranted ? mgr.getLastKnownLocation(mgr.getBestProvider(new Criteria(), false)) : null;
            if (currentLocation != null){
                startPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }

        // Each cast picks the matching overload. Without the casts the calls would be ambiguous,
        // because this class implements all four listener types.
        map.a((com.google.android.gms.maps.c.a_2) this);
        map.a((com.google.android.gms.maps.c.d) this);
        map.a((com.google.android.gms.maps.c.c_2) this);
        map.a((com.google.android.gms.maps.c.b_2) this);

        // A camera position needs a target, so without one the camera stays where it is.
        if (startPosition == null) {
            return;
        }
        googleMap.a(com.google.android.gms.maps.b_2.a(
                new CameraPosition.a_2()
                        .a(startPosition)
                        .a(17.0F)
                        .a()));
    }

    /**
     * Empty bodies that the implemented interfaces require.
     */
    @Override
    public void ab() {
    }

    @Override
    public void ac() {

    }

    @Override
    public void c(int reason) {

    }
}
