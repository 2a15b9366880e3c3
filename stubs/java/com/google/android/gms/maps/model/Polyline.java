// Stand-in for Google Maps' Polyline: a line drawn on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private final Collection<Polyline> mMapLines;

    /** Creates the line from its options; mapLines is the map's list it is removed from. */
    public Polyline(PolylineOptions options, Collection<Polyline> mapLines) {
        mPoints = new ArrayList<>(options.getPoints());
        mWidth = options.getWidth();
        mColor = options.getColor();
        mMapLines = mapLines;
    }

    /** Takes the line off the map. */
    public void remove() {
        mMapLines.remove(this);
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
