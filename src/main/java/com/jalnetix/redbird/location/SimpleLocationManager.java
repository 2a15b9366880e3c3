package com.jalnetix.redbird.location;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.communication.SimpleSmsManager;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

/**
 * Location requests (through SmartLocation) and the app's status notifications.
 */
public class SimpleLocationManager {

    public static final int SERVICE_NOTIFICATION_ID = 8573;
    public static final int APP_NOTIFICATION_ID = 34256;
    private static final long FIX_TIMEOUT = 20000;
    private static final String CHANNEL_ID = "redbird";

    /**
     * Gets a location fix and texts it to a number. If no fix comes within 20 s, the last known
     * location is sent instead.
     *
     * @param number          the phone number to text
     * @param context         any context
     * @param currentLocation the SMS template, as in {@link SimpleSmsManager#sendLocation}
     */
    public static void requestLocation(String number, Context context, boolean currentLocation) {
        // The application context: a receiver's context may not bind the location services.
        LocationSms sms = new LocationSms(context.getApplicationContext(), number, currentLocation);
        sms.mHandler.postDelayed(sms, FIX_TIMEOUT);
        SmartLocation.with(sms.mContext).location().oneFix().start(sms);
    }

    /**
     * Texts the first fix, or the last known location when run by the timeout; only once.
     */
    private static class LocationSms implements OnLocationUpdatedListener, Runnable {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Context mContext;
        private final String mNumber;
        private final boolean mCurrentLocation;
        private boolean mSent;

        LocationSms(Context context, String number, boolean currentLocation) {
            mContext = context;
            mNumber = number;
            mCurrentLocation = currentLocation;
        }

        @Override
        public void onLocationUpdated(Location location) {
            send(location);
        }

        @Override
        public void run() {
            send(retrieveLastLocation(mContext));
        }

        private void send(Location location) {
            if (!mSent) {
                mSent = true;
                mHandler.removeCallbacks(this);
                SmartLocation.with(mContext).location().stop();
                new SimpleSmsManager(mContext).sendLocation(location, mNumber, mCurrentLocation);
            }
        }
    }

    /**
     * @return the last known location, or null if there is none
     */
    public static Location requestLocation(Context context) {
        return retrieveLastLocation(context);
    }

    /**
     * Requests one location fix for the listener.
     */
    public static void requestLocation(Context context, SimpleLocationListener listener) {
        SmartLocation.with(context).location().oneFix().start(listener::onLocationUpdate);
    }

    /**
     * @return the last location SmartLocation knows, else the GPS or network provider's last known
     * location, or null
     */
    public static Location retrieveLastLocation(Context context) {
        Location location = SmartLocation.with(context).location().getLastLocation();
        if (location == null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return location;
    }

    /**
     * Sends continuous location updates and activity changes to the listener until
     * SmartLocation's location() and activity() are stopped for the same activity.
     */
    public static void serviceLocation(Activity activity, SimpleLocationListener listener) {
        SmartLocation.with(activity).location().continuous().start(listener::onLocationUpdate);
        SmartLocation.with(activity).activity().start(listener::onActivityChange);
    }

    /**
     * Shows the "app running" notification (id 34256).
     */
    public static void notifyAppRunning(Application application) {
        getManager(application).notify(APP_NOTIFICATION_ID,
                buildNotification(application, R.string.notify_app_running));
    }

    /**
     * Shows the car mode notification (id 8573).
     */
    public static void notifyServiceRunning(Context context) {
        getManager(context).notify(SERVICE_NOTIFICATION_ID,
                buildNotification(context, R.string.notify_service_running));
    }

    static Notification buildNotification(Context context, int textId) {
        if (Build.VERSION.SDK_INT >= 26) {
            getManager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.redbird_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textId))
                .setOngoing(true)
                .build();
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
