// Stand-in for Google Maps' PolylineOptions.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    /** Nothing is drawn, so the points are not kept. */
    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    /** Nothing is drawn, so the width is not kept. */
    public PolylineOptions width(float width) {
        return this;
    }

    /** Nothing is drawn, so the colour is not kept. */
    public PolylineOptions color(int color) {
        return this;
    }

    /** Taps on lines are not played, so this has no effect. */
    public PolylineOptions clickable(boolean clickable) {
        return this;
    }
}
