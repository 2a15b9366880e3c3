// Stand-in for Google Maps' OnMapReadyCallback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /** Called with the map once it can be used. */
    void onMapReady(GoogleMap googleMap);
}
