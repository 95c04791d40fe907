/* Stand-in for Google Maps' map-ready callback. */
package com.google.android.gms.maps;

public interface e {

    /**
     * Called once the map can be used.
     */
    void a(c map);
}
