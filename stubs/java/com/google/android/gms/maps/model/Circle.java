// Stand-in for Google Maps' Circle: a circle on the map.
package com.google.android.gms.maps.model;

public final class Circle {

    private double mRadius;

    /** Creates the circle from its options. */
    public Circle(CircleOptions options) {
        mRadius = options.getRadius();
    }

    /** Nothing is drawn, so the centre is not kept. */
    public void setCenter(LatLng center) {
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
