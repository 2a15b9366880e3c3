/*
 * Shows the final setup screen by inflating its layout without attaching it to the container,
 * since the fragment manager adds the view itself.
 */
package com.jalnetix.redbird.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetix.redbird.R;

/**
 * Finish setup fragment
 */
public class FinishSetupFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_finish, container, false);
    }
}
