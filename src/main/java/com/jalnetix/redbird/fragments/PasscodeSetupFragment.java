package com.jalnetix.redbird.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.SetupActivity;
import com.jalnetix.redbird.listeners.OnStepCompletedListener;

/**
 * Setup step where the user chooses a passcode.
 */

public class PasscodeSetupFragment extends Fragment {

    /**
     * Must stay equal to the minimum used by the reset screen.
     */
    private static int PASSCODE_MIN_SIZE = 4;

    private Bundle bundle;
    private OnStepCompletedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh bundle is made on each creation, so no passcode carries over from an earlier
        // instance.
        bundle = new Bundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate the view
        View v = inflater.inflate(R.layout.fragment_setup_passcode, container, false);

        //get buttons and text views
        final TextView passcode_field = (TextView) v.findViewById(R.id.passcode);
        final TextView confirm_field = (TextView) v.findViewById(R.id.confirm);
        final FloatingActionButton next = (FloatingActionButton) v.findViewById(R.id.setup_passcode_next);

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Trimmed, so surrounding spaces don't count: " 12 " becomes "12" and is too
                // short.
                String passcode = passcode_field.getText().toString().trim();
                String confirm = confirm_field.getText().toString().trim();

                if (validatePasscode(passcode, confirm)) {
                    // The passcode leaves this fragment only through this bundle key, handed to
                    // the host with STEP_PASSCODE.
                    bundle.putString("passcode", passcode);
                    listener.onStepCompleted(SetupActivity.STEP_PASSCODE, bundle);
                } else {
                    // If either field is empty, the empty message is shown even when the other
                    // field has text.
                    if(!passcode.isEmpty() && !confirm.isEmpty()) {
                        // Only the first field's length is checked: "123"/"123" gives the minimum
                        // message, "1234"/"1235" gives mismatch.
                        if (passcode.length() < PASSCODE_MIN_SIZE) {
                            //passcode too short
                            Snackbar.make(view, getString(R.string.setup_passcode_minimum_text), Snackbar.LENGTH_SHORT).show();
                        } else {
                            //passcodes do not match
                            Snackbar.make(view, getString(R.string.setup_passcode_notmatch_text), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Snackbar.make(view, getString(R.string.passcode_is_empty), Snackbar.LENGTH_SHORT).show();
                    }
                    //clear the fields
                    passcode_field.setText("");
                    // Both fields are cleared on every failure.
                    passcode_field.clearComposingText();
                    confirm_field.setText("");
                    confirm_field.clearComposingText();
                }
            }
        });

        //return inflated layout
        return v;
    }

    /**
     * Method to check if the passcodes are the same and the length is legit
     * @param passcode the passcode from the user
     * @param confirm the confirmation passcode
     * @return true if they satisfy requirements
     */
    private boolean validatePasscode(String passcode, String confirm){
        return passcode.equals(confirm) && passcode.length() >= PASSCODE_MIN_SIZE;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        //setup step completed listener
        try {
            listener = (OnStepCompletedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStepCompletedListener");
        }
    }
}
