/*
 * Shows a map with the current position and the stored geofences. onCreateView inflates the layout
 * and asks the child map fragment for its map; onMapReady stores it, sets the my-location layer
 * from the fine location permission, adds a marker at the SDK's stored coordinates (or falls back
 * to the last known device location), registers the camera listeners and centres the camera. Each
 * time the camera stops, the map is cleared and redrawn with the geofences in the visible bounds
 * plus the current-location marker. All drawing goes through the shared map field, so it depends
 * on onMapReady having run first.
 */
package com.torromex.flowsenseapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.store.EventStore;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationFragment extends Fragment implements GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener, OnMapReadyCallback {

    /**
     * Null until onMapReady; the camera listeners that use it are only registered inside that
     * callback.
     */
    private GoogleMap map;

    /**
     * The radius is in metres; the circle keeps the default stroke and fill.
     */
    private void addGeofence(double lat, double lon, int radius) {
        map.addCircle(new CircleOptions()
                .center(new LatLng(lat, lon))
                .radius(radius));
    }

    // Draws the stored geofences that fall inside the visible map area
    private void loadGeofences() {
        // The corners are passed as northeast latitude and longitude, then southwest latitude and
        // longitude.
        LatLngBounds viewPort = map.getProjection().getVisibleRegion().latLngBounds;
        ArrayList<String> geofenceJsonList = GeofenceDao.getInstance(GeofenceDatabase.getInstance(getContext())).
                queryInBoundingBox(viewPort.northeast.latitude, viewPort.northeast.longitude, viewPort.southwest.latitude,
                        viewPort.southwest.longitude);
        for (int i = 0; i < geofenceJsonList.size(); i++) {
            // Each entry is parsed on its own, so an entry missing "radius" throws a JSONException
            // that is logged and skipped, while the other geofences are still drawn.
            try {
                JSONObject geofenceJson = new JSONObject(geofenceJsonList.get(i));
                addGeofence(geofenceJson.getDouble("lat"), geofenceJson.getDouble("lon"), geofenceJson.getInt("radius"));
            } catch (Exception e) {
                Log.e("TorromexSDK", "Error inflating geofences: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    private void showCurrentLocationMarker() {
        EventStore eventStore = EventStore.getInstance(getContext().getApplicationContext());
        // Any exception while reading the stored coordinates is only logged, and no marker is
        // drawn.
        try {
            LatLng location = new LatLng(eventStore.getLatitude(), eventStore.getLongitude());
            map.addMarker(new MarkerOptions().position(location).title("Current Location").snippet("My current location"));
        } catch (Exception e) {
            Log.v("TorromexSDK", "Error positioning marker");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.location_fragment, container, false);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later with this fragment once the map is available.
        supportMapFragment.getMapAsync(this);

        return fragmentView;
    }

    @Override
    public void onCameraIdle() {
        // clear removes every circle and marker, so both are redrawn on each idle; without it,
        // circles would pile up with every pan.
        map.clear();
        loadGeofences();
        showCurrentLocationMarker();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        // From Android M on, setMyLocationEnabled throws SecurityException without the permission,
        // so it is only enabled when granted; otherwise permission is requested with request code
        // 122 and the layer is not enabled in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 122);
            } else {
                googleMap.setMyLocationEnabled(true);
            }
        } else if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Before M, permissions come from the manifest at install, so the check only decides
            // whether to turn the layer off or on.
            googleMap.setMyLocationEnabled(false);
        } else {
            googleMap.setMyLocationEnabled(true);
        }

        // The stored SDK position is preferred; the LocationManager fallback runs only if reading
        // it throws.
        EventStore eventStore = EventStore.getInstance(getContext().getApplicationContext());
        LatLng startPosition = null;
        try {
            LatLng location = new LatLng(eventStore.getLatitude(),
                    eventStore.getLongitude());
            startPosition = location;
            googleMap.addMarker(new MarkerOptions().position(location).title("Current Location").snippet("My current location"));
        } catch (Exception e) {
            LocationManager mgr =  (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // false lets getBestProvider pick a provider even if it is disabled.
            // getLastKnownLocation may return null, which the check below handles. Without fine
            // location it throws, so it is not called and the result is null too.
            boolean fineGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            @SuppressLint("MissingPermission") Location currentLocation = fineGranted ? mgr.getLastKnownLocation(mgr.getBestProvider(new Criteria(), false)) : null;
            if (currentLocation != null){
                startPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }

        // Registered after the first marker: the camera move below ends in an idle callback, which
        // clears the map and redraws the marker together with the geofences.
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraMoveCanceledListener(this);

        // A camera position needs a target, so without one the camera stays where it is.
        if (startPosition == null) {
            // When neither source gives a position, the listeners are still set, so later camera
            // idles still draw geofences.
            return;
        }
        // Zoom 17 frames the start position at street level.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .target(startPosition)
                        .zoom(17.0F)
                        .build()));
    }

    /**
     * These callbacks exist only to satisfy the listener interfaces; all redrawing happens in
     * onCameraIdle.
     */
    @Override
    public void onCameraMoveCanceled() {
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraMoveStarted(int reason) {

    }
}
