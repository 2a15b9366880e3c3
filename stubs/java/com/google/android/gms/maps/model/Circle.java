// Stand-in for Google Maps' Circle: a circle on the map.
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng mCenter;
    private double mRadius;

    /** Creates the circle from its options. */
    public Circle(CircleOptions options) {
        mCenter = options.getCenter();
        mRadius = options.getRadius();
    }

    /** Returns the centre. */
    public LatLng getCenter() {
        return mCenter;
    }

    /** Moves the centre. */
    public void setCenter(LatLng center) {
        mCenter = center;
    }

    /** Returns the radius in metres. */
    public double getRadius() {
        return mRadius;
    }

    /** Sets the radius in metres. */
    public void setRadius(double radius) {
        mRadius = radius;
    }
}
