// Stand-in for Google Maps' CircleOptions.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng mCenter;
    private double mRadius;

    /** Sets the centre. */
    public CircleOptions center(LatLng center) {
        mCenter = center;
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

    /** Returns the centre. */
    public LatLng getCenter() {
        return mCenter;
    }

    /** Returns the radius in metres. */
    public double getRadius() {
        return mRadius;
    }
}
