/* Stand-in for Google Maps' projection: gives the region the camera currently shows. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {

    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    /** The visible region. */
    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
