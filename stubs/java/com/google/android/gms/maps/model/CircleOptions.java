// Stand-in for Google Maps' CircleOptions.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private double mRadius;

    /** Nothing is drawn, so the centre is not kept. */
    public CircleOptions center(LatLng center) {
        return this;
    }

    /** Sets the radius in metres. */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    /** Nothing is drawn, so the outline colour is not kept. */
    public CircleOptions strokeColor(int color) {
        return this;
    }

    /** Nothing is drawn, so the fill colour is not kept. */
    public CircleOptions fillColor(int color) {
        return this;
    }

    /** Returns the radius in metres. */
    public double getRadius() {
        return mRadius;
    }
}
