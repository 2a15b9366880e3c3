package com.jalnetix.redbird.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalnetix.redbird.R;

import io.nlopez.smartlocation.SmartLocation;

/**
 * Car mode service: keeps continuous location updates running, in the foreground with the car
 * mode notification, until it is stopped.
 */
public class SimpleLocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(SimpleLocationManager.SERVICE_NOTIFICATION_ID,
                SimpleLocationManager.buildNotification(this, R.string.notify_service_running));
        // SmartLocation's provider stores each fix, where retrieveLastLocation finds it.
        SmartLocation.with(this).location().continuous().start(location -> {
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SmartLocation.with(this).location().stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
