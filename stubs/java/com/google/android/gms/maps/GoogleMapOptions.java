// Stand-in for Google Maps' GoogleMapOptions.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    /** The stand-in draws no map, so this has no effect. */
    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    /** The stand-in draws no controls, so this has no effect. */
    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    /** The stand-in takes no gestures, so this has no effect. */
    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return this;
    }

    /** The stand-in draws no controls, so this has no effect. */
    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }

    /** The stand-in takes no gestures, so this has no effect. */
    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }
}
