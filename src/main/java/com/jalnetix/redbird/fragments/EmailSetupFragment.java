/*
 * Setup step where the user types an email address by hand. The next button trims the text and
 * rejects an empty or malformed address with a short snackbar. Otherwise it passes the address, in
 * a Bundle under SetupActivity.BUNDLE_EMAIL, to the host activity's onStepCompleted as STEP_EMAIL.
 * The host is captured in onAttach, which must run before any click.
 */
package com.jalnetix.redbird.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.SetupActivity;
import com.jalnetix.redbird.listeners.OnStepCompletedListener;

/**
 * Setup step where the user types an email address instead of signing in with Google.
 */
public class EmailSetupFragment extends Fragment {

    private OnStepCompletedListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_email_setup, container, false);
        final TextView emailField = (TextView) v.findViewById(R.id.setup_email);

        v.findViewById(R.id.setup_email_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed first, so an input of only spaces counts as empty rather than invalid.
                String email = emailField.getText().toString().trim();
                if (email.isEmpty()) {
                    Snackbar.make(view, getString(R.string.setup_email_empty_text), Snackbar.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Snackbar.make(view, getString(R.string.setup_email_invalid_text), Snackbar.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(SetupActivity.BUNDLE_EMAIL, email);
                    mListener.onStepCompleted(SetupActivity.STEP_EMAIL, bundle);
                }
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the host activity does not implement OnStepCompletedListener,
            // and it is rethrown with a message naming the host.
            mListener = (OnStepCompletedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStepCompletedListener");
        }
    }
}
