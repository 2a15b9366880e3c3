// Stand-in for Google Directions' Route.
package com.akexorcist.googledirection.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Route {

    @SerializedName("legs")
    private final List<Leg> mLegList;

    /** Creates the route from its legs. */
    public Route(List<Leg> legList) {
        mLegList = legList;
    }

    /** Returns the legs. */
    public List<Leg> getLegList() {
        return mLegList;
    }
}
