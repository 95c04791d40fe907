/*
 * Stand-in for Google Maps' map: a renderer that draws nothing on screen but keeps what it was
 * asked to draw (circles, markers, the my-location switch and the camera) so a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c {

    /** Reason passed to the move-started listener for a move asked for by the app. */
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    /**
     * Called when the camera has stopped moving.
     */
    public interface a_2 {
        void a();
    }

    /**
     * Called when a camera move was cancelled.
     */
    public interface b_2 {
        void ab();
    }

    /**
     * Called while the camera moves.
     */
    public interface c_2 {
        void ac();
    }

    /**
     * Called when the camera starts moving.
     */
    public interface d {
        void c(int reason);
    }

    private final List<com.google.android.gms.maps.model.d> circles = new ArrayList<>();
    private final List<f> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2.0F;

    private a_2 idleListener;
    private b_2 moveCanceledListener;
    private c_2 moveListener;
    private d moveStartedListener;

    /** Draws a circle. */
    public void a(com.google.android.gms.maps.model.d circle) {
        circles.add(circle);
    }

    /** Adds a marker. */
    public void a(f marker) {
        markers.add(marker);
    }

    /** Removes all circles and markers. */
    public void a() {
        circles.clear();
        markers.clear();
    }

    /** Turns the my-location layer on or off; nothing is drawn for it. */
    public void a(boolean enabled) {
    }

    /** Sets the camera-idle listener (null removes it). */
    public void a(a_2 listener) {
        idleListener = listener;
    }

    /** Sets the camera-move-cancelled listener (null removes it). */
    public void a(b_2 listener) {
        moveCanceledListener = listener;
    }

    /** Sets the camera-move listener (null removes it). */
    public void a(c_2 listener) {
        moveListener = listener;
    }

    /** Sets the camera-move-started listener (null removes it). */
    public void a(d listener) {
        moveStartedListener = listener;
    }

    /**
     * Moves the camera at once. A position without a target keeps the current target. The
     * listeners are told in the order a map reports a move: started (with
     * REASON_DEVELOPER_ANIMATION), moving, then idle.
     */
    public void a(CameraUpdate update) {
        if (moveStartedListener != null) {
            moveStartedListener.c(REASON_DEVELOPER_ANIMATION);
        }
        CameraPosition position = update.getPosition();
        if (position != null) {
            if (position.getTarget() != null) {
                target = position.getTarget();
            }
            zoom = position.getZoom();
        }
        if (moveListener != null) {
            moveListener.ac();
        }
        if (idleListener != null) {
            idleListener.a();
        }
    }

    /**
     * The projection of the current camera. The visible bounds are a square around the target
     * whose half-span, in degrees of latitude and of longitude, is 360 / 2^zoom (a 256 px tile
     * covers 360 / 2^zoom degrees, so the view is taken as two tiles across). Latitudes are
     * clamped to [-90, 90] and longitudes to [-180, 180]; there is no wrap-around.
     */
    public Projection b() {
        double halfSpan = 360.0 / Math.pow(2, zoom);
        LatLng southWest = new LatLng(clamp(target.a - halfSpan, 90), clamp(target.b - halfSpan, 180));
        LatLng northEast = new LatLng(clamp(target.a + halfSpan, 90), clamp(target.b + halfSpan, 180));
        return new Projection(new VisibleRegion(new LatLngBounds(southWest, northEast)));
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    /** Circles drawn since the last clear, in drawing order. */
    public List<com.google.android.gms.maps.model.d> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    /** Markers added since the last clear, in order. */
    public List<f> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
