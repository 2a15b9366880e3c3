package com.jalnetix.pinlock.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.jalnetix.pinlock.CustomPinActivity;
import com.jalnetix.pinlock.PinCompatActivity;
import com.jalnetix.pinlock.interfaces.LifeCycleInterface;
import com.jalnetix.redbird.auth.SimpleAuthManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the lock screen when the app comes back after being away: a {@link PinCompatActivity}
 * resumes, a passcode is set, and before that none of the app's activities was started for more
 * than {@link #TIMEOUT} ms since the last pause. Moving between the app's own screens, dialogs
 * over them, and the lock screen itself never count as away.
 */
public class AppLockImpl implements LifeCycleInterface, Application.ActivityLifecycleCallbacks {

    /** Time in ms without any started activity after which the app counts as away. */
    public static final long TIMEOUT = 2000;

    private static AppLockImpl sInstance;

    private final Application mApplication;
    private final Set<Activity> mStarted = new HashSet<>();
    private long mPausedAt = -1;
    private boolean mAway;

    private AppLockImpl(Application application) {
        mApplication = application;
    }

    /**
     * Registers the lock for the application's activities, once per application.
     *
     * @param application the app
     */
    public static void register(Application application) {
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new AppLockImpl(application);
            application.registerActivityLifecycleCallbacks(sInstance);
        }
    }

    private void enter(Activity activity) {
        if (mStarted.isEmpty() && mPausedAt >= 0 && !(activity instanceof AppLockActivity)
                && SystemClock.elapsedRealtime() - mPausedAt > TIMEOUT) {
            mAway = true;
        }
        mStarted.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        enter(activity);
    }

    /**
     * Starts the lock screen if the resumed activity is guarded and the app was away.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        enter(activity);
        if (mAway && activity instanceof PinCompatActivity) {
            mAway = false;
            if (SimpleAuthManager.isPasscodeSet(activity)) {
                activity.startActivity(new Intent(activity, CustomPinActivity.class));
            }
        }
    }

    /**
     * Remembers when the user last left a screen.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        mPausedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStarted.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mStarted.remove(activity);
    }
}
