// Stand-in for Google Maps' Polyline: a line drawn on the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {

    private final Collection<Polyline> mMapLines;

    /** Creates a line on the map; mapLines is the map's list it is removed from. */
    public Polyline(Collection<Polyline> mapLines) {
        mMapLines = mapLines;
    }

    /** Takes the line off the map. */
    public void remove() {
        mMapLines.remove(this);
    }
}
