package com.jalnetix.redbird.location;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the location fixes and activity changes that {@link SimpleLocationManager} requests.
 */
public interface SimpleLocationListener {

    /**
     * Called with each new location fix.
     */
    void onLocationUpdate(Location location);

    /**
     * Called when the detected user activity (still, on foot, in a vehicle...) changes.
     */
    void onActivityChange(DetectedActivity detectedActivity);
}
