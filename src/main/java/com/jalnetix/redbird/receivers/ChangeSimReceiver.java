/*
 * Reacts to two kinds of broadcast: for the geofencing action it prints the geofence extras, and
 * for SIM state changes it compares the ready SIM's serial number with the one stored in the
 * private preferences. After a mismatch has been counted three times, it sends an SMS alert naming
 * the user to the stored emergency number and resets the counter. Connectivity broadcasts are
 * matched but do nothing. When either sim_id or emergency_num is empty, no comparison is made.
 */
package com.jalnetix.redbird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalnetix.redbird.communication.SimpleSmsManager;

import io.nlopez.smartlocation.geofencing.providers.GeofencingGooglePlayServicesProvider;

public class ChangeSimReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        TelephonyManager tm = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
        // SmsReceiver and the tasks open the same private preferences file name, so they all read
        // and write one shared store.
        SharedPreferences prefs = context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", context.MODE_PRIVATE);

        String simid = prefs.getString("sim_id", "");
        final String emergencyNum = prefs.getString("emergency_num", "");
        String userName = prefs.getString("user_name", "");
        String action = intent.getAction();


        // Falls back to the stored email so the alert can still carry an identity when no name is
        // saved. Both may be empty.
        if (userName.isEmpty()) {
            userName = prefs.getString("user_email", "");
        }

        //esto es tan sólo descriptivo
        if (action.equals(GeofencingGooglePlayServicesProvider.BROADCAST_INTENT_ACTION)) {
            System.out.println("***Enramos en una zona de seguridad");
            System.out.println( "***geofence id"+ intent.getBundleExtra ("geofences") );
            System.out.println("***geofence id"+ intent.getBundleExtra("location"));
            System.out.println("***geofence id"+ intent.getBundleExtra("transition"));
        }

        //Procesar cuando la intenci n tiene el intent action de SIM
        if (action.equals( ConnectivityManager.CONNECTIVITY_ACTION )) {

        }else if (action.equalsIgnoreCase("android.intent.action.SIM_STATE_CHANGED")) {

             // Only a READY SIM gives a serial number worth comparing, so absent, locked or
             // loading states are ignored.
             if (tm.getSimState()==TelephonyManager.SIM_STATE_READY) {
                  try {
                  if ( !simid.isEmpty() && !emergencyNum.isEmpty()){
                   if (  !simid.equals(tm.getSimSerialNumber())) {

                                // "i" keeps a count of mismatching broadcasts across receiver
                                // instances. For example, counts go 1, 2, then at 3 the alert is
                                // sent and the count is stored as 0, so a fourth mismatch starts
                                // again at 1. This block never clears the count when the serial
                                // matches.
                                int i = prefs.getInt("i",0) ;
                                i++;
                                prefs.edit().putInt("i", i ).apply();
                                if(i==3){
                                    SimpleSmsManager simpleSmsManager = new SimpleSmsManager(context);
                                   simpleSmsManager.sendSimAlert( emergencyNum, userName);
                                    prefs.edit().putInt("i",0).apply();
                                }

                      }
                   }

                  }catch (NullPointerException | SecurityException e){
                  // getSimSerialNumber can throw SecurityException without phone-state permission.
                  // In that case only this log line runs and the counter is left unchanged.
                  Log.i("redbird","error sim null");
                   }
             }
        }



    }
}
