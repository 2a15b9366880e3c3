// Stand-in for the Places API's PlacePicker: the picker Intent, and the picked place read from its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * getPlace reads the picked place from separate plain extras, so a missing latitude or longitude
 * reads as 0 and a missing id, name or address as null. IntentBuilder.build checks Google Play
 * services first and throws the repairable exception only when the user can resolve the status.
 */
public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    // Result extras the picker answers with
    public static final String EXTRA_PLACE_ID = "place_id";
    public static final String EXTRA_NAME = "place_name";
    public static final String EXTRA_ADDRESS = "place_address";
    public static final String EXTRA_LAT = "place_lat";
    public static final String EXTRA_LNG = "place_lng";

    /** Reads the picked place from the picker's result Intent. */
    public static Place getPlace(Context context, final Intent intent) {
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0));
        return new Place() {
            @Override
            public String getId() {
                return intent.getStringExtra(EXTRA_PLACE_ID);
            }

            @Override
            public CharSequence getName() {
                return intent.getStringExtra(EXTRA_NAME);
            }

            @Override
            public CharSequence getAddress() {
                return intent.getStringExtra(EXTRA_ADDRESS);
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {

        /** Returns the picker Intent (Google Play services' picker screen); fails when Play services is missing. */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int status = availability.isGooglePlayServicesAvailable(activity);
            if (status != ConnectionResult.SUCCESS) {
                if (availability.isUserResolvableError(status)) {
                    throw new GooglePlayServicesRepairableException(status, "Google Play services needs repair",
                            availability.getErrorResolutionIntent(activity, status, null));
                }
                throw new GooglePlayServicesNotAvailableException(status);
            }
            return new Intent(ACTION_PICK_PLACE).setPackage("com.google.android.gms");
        }
    }
}
