// Stand-in for the Google Directions client: computes a straight route here (great-circle distance, 50 km/h) instead of asking the server.
package com.akexorcist.googledirection;

import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Info;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class GoogleDirection {

    private static final double EARTH_RADIUS_M = 6371000;
    private static final double DRIVING_SPEED_MPS = 50000 / 3600.0;

    private LatLng mFrom;
    private LatLng mTo;

    /** Starts a request; no server is asked, so the key is not used. */
    public static GoogleDirection withServerKey(String serverKey) {
        return new GoogleDirection();
    }

    /** Sets the start. */
    public GoogleDirection from(LatLng origin) {
        mFrom = origin;
        return this;
    }

    /** Sets the end. */
    public GoogleDirection to(LatLng destination) {
        mTo = destination;
        return this;
    }

    /** A straight line has no alternatives: one route is always given. */
    public GoogleDirection alternativeRoute(boolean alternative) {
        return this;
    }

    /** Routes are timed at driving speed. */
    public GoogleDirection transportMode(String transportMode) {
        return this;
    }

    /** Computes the route and hands it to the callback on the main thread. */
    public void execute(final DirectionCallback callback) {
        double lat1 = Math.toRadians(mFrom.latitude);
        double lat2 = Math.toRadians(mTo.latitude);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.pow(Math.sin(Math.toRadians(mTo.longitude - mFrom.longitude) / 2), 2);
        long metres = Math.round(2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h)));
        long seconds = Math.round(metres / DRIVING_SPEED_MPS);
        Leg leg = new Leg(new ArrayList<>(Arrays.asList(mFrom, mTo)),
                new Info(distanceText(metres)),
                new Info(durationText(seconds)));
        final Direction direction = new Direction("OK",
                Collections.singletonList(new Route(Collections.singletonList(leg))));
        final String rawBody = new Gson().toJson(direction);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onDirectionSuccess(direction, rawBody);
            }
        });
    }

    private static String distanceText(long metres) {
        return metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long hours = minutes / 60;
        long rest = minutes % 60;
        String h = hours == 0 ? "" : hours + (hours == 1 ? " hour" : " hours");
        String m = rest == 0 ? "" : rest + (rest == 1 ? " min" : " mins");
        return (h + " " + m).trim();
    }
}
