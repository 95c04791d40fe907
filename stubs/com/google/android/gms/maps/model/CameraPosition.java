/* Stand-in for Google Maps' camera position: the point the camera looks at and its zoom level. */
package com.google.android.gms.maps.model;

public class CameraPosition {

    private final LatLng target;
    private final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The point the camera looks at; null if none was set. */
    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Builder for a camera position.
     */
    public static class Builder {

        private LatLng target;
        private float zoom;

        /** Sets the point the camera looks at. */
        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        /** Sets the zoom level. */
        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Builds the position. */
        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
