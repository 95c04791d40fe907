/* Stand-in for Google Maps' camera update factory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class b_2 {

    private b_2() {
    }

    /**
     * A camera update moving the camera to the given position.
     */
    public static CameraUpdate a(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
