/*
 * Stand-in for Google Maps' map: a renderer that draws nothing on screen but keeps what it was
 * asked to draw (circles, markers, the my-location switch and the camera) so a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    /**
     * Called when the camera has stopped moving.
     */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /**
     * Called when a camera move was cancelled.
     */
    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    /**
     * Called while the camera moves.
     */
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    /**
     * Called when the camera starts moving.
     */
    public interface OnCameraMoveStartedListener {

        /** Reason for a move asked for by the app. */
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final List<CircleOptions> circles = new ArrayList<>();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2.0F;

    private OnCameraIdleListener idleListener;
    private OnCameraMoveCanceledListener moveCanceledListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveStartedListener moveStartedListener;

    /** Draws a circle. */
    public void addCircle(CircleOptions circle) {
        circles.add(circle);
    }

    /** Adds a marker. */
    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
    }

    /** Removes all circles and markers. */
    public void clear() {
        circles.clear();
        markers.clear();
    }

    /** Turns the my-location layer on or off; nothing is drawn for it. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Sets the camera-idle listener (null removes it). */
    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    /** Sets the camera-move-cancelled listener (null removes it). */
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        moveCanceledListener = listener;
    }

    /** Sets the camera-move listener (null removes it). */
    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    /** Sets the camera-move-started listener (null removes it). */
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    /**
     * Moves the camera at once. A position without a target keeps the current target. The
     * listeners are told in the order a map reports a move: started (with
     * REASON_DEVELOPER_ANIMATION), moving, then idle.
     */
    public void moveCamera(CameraUpdate update) {
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        CameraPosition position = update.getPosition();
        if (position != null) {
            if (position.getTarget() != null) {
                target = position.getTarget();
            }
            zoom = position.getZoom();
        }
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    /**
     * The projection of the current camera. The visible bounds are a square around the target
     * whose half-span, in degrees of latitude and of longitude, is 360 / 2^zoom (a 256 px tile
     * covers 360 / 2^zoom degrees, so the view is taken as two tiles across). Latitudes are
     * clamped to [-90, 90] and longitudes to [-180, 180]; there is no wrap-around.
     */
    public Projection getProjection() {
        double halfSpan = 360.0 / Math.pow(2, zoom);
        LatLng southWest = new LatLng(clamp(target.latitude - halfSpan, 90), clamp(target.longitude - halfSpan, 180));
        LatLng northEast = new LatLng(clamp(target.latitude + halfSpan, 90), clamp(target.longitude + halfSpan, 180));
        return new Projection(new VisibleRegion(new LatLngBounds(southWest, northEast)));
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    /** Circles drawn since the last clear, in drawing order. */
    public List<CircleOptions> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    /** Markers added since the last clear, in order. */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
