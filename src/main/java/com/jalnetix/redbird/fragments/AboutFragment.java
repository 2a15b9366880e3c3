/*
 * Fragment whose view is just the inflated about layout, with no state or listeners.
 */
package com.jalnetix.redbird.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetix.redbird.R;

/**
 * Shows the app's about text.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False because the fragment manager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
