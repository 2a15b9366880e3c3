// Stand-in for the Places API's Place (not in play-services-location 16.0.0): a picked place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    /** Returns the place id. */
    String getId();

    /** Returns the name. */
    CharSequence getName();

    /** Returns the address. */
    CharSequence getAddress();

    /** Returns where the place is. */
    LatLng getLatLng();
}
