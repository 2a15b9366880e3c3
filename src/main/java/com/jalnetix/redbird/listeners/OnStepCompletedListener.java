package com.jalnetix.redbird.listeners;

import android.os.Bundle;

/**
 * Receives the end of each setup step.
 */
public interface OnStepCompletedListener {

    /**
     * A setup step was completed.
     *
     * @param step the step (SetupActivity.STEP_*)
     * @param data the step's values, or null
     */
    void onStepCompleted(int step, Bundle data);
}
