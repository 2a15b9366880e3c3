// Stand-in for Google Directions' Leg: one stretch of a route.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Leg {

    @SerializedName("points")
    private final ArrayList<LatLng> mDirectionPoint;
    @SerializedName("distance")
    private final Info mDistance;
    @SerializedName("duration")
    private final Info mDuration;

    /** Creates the leg from its points, distance and duration. */
    public Leg(ArrayList<LatLng> directionPoint, Info distance, Info duration) {
        mDirectionPoint = directionPoint;
        mDistance = distance;
        mDuration = duration;
    }

    /** Returns the points of the leg's line. */
    public ArrayList<LatLng> getDirectionPoint() {
        return mDirectionPoint;
    }

    /** Returns the distance. */
    public Info getDistance() {
        return mDistance;
    }

    /** Returns the duration. */
    public Info getDuration() {
        return mDuration;
    }
}
