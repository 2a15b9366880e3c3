/*
 * Hashes a passcode with BCrypt into the app's private preferences and checks later input against
 * that hash. storePasscode must run before verifyPasscode can match anything.
 */
package com.jalnetix.redbird.auth;

import android.content.Context;
import android.content.SharedPreferences;

import org.mindrot.jbcrypt.BCrypt;

public class SimpleAuthManager {

    /**
     * Reads the hash stored under user_passcode and lets BCrypt compare the plain input with it.
     */
    public static boolean verifyPasscode(String passcode, Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);
        String password = mPreferences.getString("user_passcode", "");
        return BCrypt.checkpw(passcode, password);
    }

    public static void storePasscode(String passcode, Context context){
        // gensalt(4) sets the BCrypt cost. If the hash came back empty, the else branch calls this
        // method again.
        String saved = BCrypt.hashpw(passcode, BCrypt.gensalt(4));
        if (!saved.isEmpty()) {
            SharedPreferences mPreferences = context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);
            mPreferences.edit().putString("user_passcode", saved).apply();
            // The passcode's length is kept beside the hash, written in a second edit.
            mPreferences.edit().putInt("passcode_length", passcode.length()).apply();
        } else {
            storePasscode(passcode, context);
        }
    }

    public static boolean isPasscodeSet(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);

        // Checks only that some value is stored under the key.
        return mPreferences.getString("user_passcode", null) != null;
    }
}
