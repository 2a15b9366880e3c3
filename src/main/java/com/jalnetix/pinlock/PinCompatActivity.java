package com.jalnetix.pinlock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalnetix.pinlock.managers.AppLockImpl;

/**
 * A screen guarded by the PIN lock. It registers the app's {@link AppLockImpl}, to which Android
 * then reports every activity's lifecycle; the lock screen is shown when one of these screens
 * resumes after the app was away.
 */
public class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLockImpl.register(getApplication());
        super.onCreate(savedInstanceState);
    }
}
