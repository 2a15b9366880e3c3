// Stand-in for Google Maps' PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<>();
    private float mWidth;
    private int mColor;

    /** Appends the points. */
    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    /** Sets the line width in pixels. */
    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    /** Sets the colour. */
    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    /** Taps on lines are not played, so this has no effect. */
    public PolylineOptions clickable(boolean clickable) {
        return this;
    }

    /** Returns the points. */
    public List<LatLng> getPoints() {
        return mPoints;
    }

    /** Returns the width in pixels. */
    public float getWidth() {
        return mWidth;
    }

    /** Returns the colour. */
    public int getColor() {
        return mColor;
    }
}
