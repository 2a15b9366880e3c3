// Stand-in for the Digits phone sign-in kit: verifies the device's own line number instead of an SMS code.
package com.digits.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Digits extends Kit {

    /**
     * Answers the config's callback on the main thread: success with the line number of the
     * device (TelephonyManager), failure when it has none. Fabric.with must have set up Digits.
     */
    public static void authenticate(DigitsAuthConfig config) {
        Digits digits = Fabric.getKit(Digits.class);
        if (digits == null) {
            throw new IllegalStateException("Fabric.with must set up Digits first");
        }
        TelephonyManager telephony = (TelephonyManager) digits.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        final String number = telephony.getLine1Number();
        final AuthCallback callback = config.getAuthCallback();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (number == null || number.isEmpty()) {
                    callback.failure(new DigitsException("This device has no line number"));
                } else {
                    callback.success(new DigitsSession(), number);
                }
            }
        });
    }
}
