/*
 * Callback told when an activity resumes and when it pauses.
 */
package com.jalnetix.pinlock.interfaces;

import android.app.Activity;

public interface LifeCycleInterface {
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
}
