// Stand-in for Google Directions' Direction: the answer's status and routes.
package com.akexorcist.googledirection.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Direction {

    @SerializedName("status")
    private final String mStatus;
    @SerializedName("routes")
    private final List<Route> mRouteList;

    /** Creates the answer. */
    public Direction(String status, List<Route> routeList) {
        mStatus = status;
        mRouteList = routeList;
    }

    /** Returns the status, e.g. "OK". */
    public String getStatus() {
        return mStatus;
    }

    /** Returns whether the status is "OK". */
    public boolean isOK() {
        return "OK".equals(mStatus);
    }

    /** Returns the routes. */
    public List<Route> getRouteList() {
        return mRouteList;
    }
}
