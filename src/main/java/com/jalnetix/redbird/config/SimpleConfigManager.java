/*
 * Stores the sign-up bundle into the app's private preferences: the email, a display name, the
 * current SIM serial and a BCrypt passcode through SimpleAuthManager. It then starts loading the
 * profile image into the given Picasso target.
 */
package com.jalnetix.redbird.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.jalnetix.redbird.auth.SimpleAuthManager;
import com.jalnetix.redbird.ui.ImageProfileManager;
import com.squareup.picasso.Target;

public class SimpleConfigManager {

    public static boolean saveAppConfig(Bundle appConfig, Context context, Target target){
        SharedPreferences mPreferences  = context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);
        String email = appConfig.getString("email", null);

        if(email != null){
            mPreferences.edit().putString("user_email", email).apply();
        }

        String name = appConfig.getString("name", null);

        // With no name, the email stands in. With neither, null is written as the name.
        if(name == null && email != null){
            name = email;
        }

        mPreferences.edit().putString("user_name", name).apply();

        // ChangeSimReceiver compares the SIM serial with this one.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mPreferences.edit().putString("sim_id", tm.getSimSerialNumber()).apply();

        String passcode = appConfig.getString("passcode", null);

        if(passcode != null) {
            SimpleAuthManager.storePasscode(passcode, context);
        }

        // A missing profile falls back to "img", which is passed on as it is.
        String imgProfile = appConfig.getString("profile", "img");

        ImageProfileManager.loadImageProfile(imgProfile, context, target);

        // Always returns true, since nothing here reports a failure.
        return true;
    }
}
