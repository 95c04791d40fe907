/* Stand-in for Google Maps' camera update: a camera move to a given position. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    /** The position the camera moves to. */
    public CameraPosition getPosition() {
        return position;
    }
}
