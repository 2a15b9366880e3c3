package com.jalnetix.redbird.fragments;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.auth.SimpleAuthManager;

/**
 * Fragment to reset the passcode after verifying the old one.
 */

public class PasscodeResetFragment extends Fragment {

    /**
     * Must stay equal to the minimum used when the passcode is first set up.
     */
    private static int PASSCODE_MIN_SIZE = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the view
        View view = inflater.inflate(R.layout.fragment_reset_passcode, container, false);

        //get buttons and text views
        final TextView oldPasscode_field = (TextView) view.findViewById(R.id.old_passcode);
        final TextView passcode_field = (TextView) view.findViewById(R.id.passcode);
        final TextView confirm_field = (TextView) view.findViewById(R.id.confirm);
        final FloatingActionButton next = (FloatingActionButton) view.findViewById(R.id.reset_passcode);

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String oldPasscode = oldPasscode_field.getText().toString();
                String passcode = passcode_field.getText().toString();
                String confirm = confirm_field.getText().toString();

                // The empty message appears only when all three fields are empty; any other input
                // goes on to verification.
                if (oldPasscode.isEmpty() && passcode.isEmpty() && confirm.isEmpty()) {
                    Snackbar.make(view, getString(R.string.passcode_is_empty), Snackbar.LENGTH_SHORT).show();
                } else {
                    // The old passcode is verified on every submit, even when the new fields would
                    // fail validation.
                    boolean isAuth = SimpleAuthManager.verifyPasscode(oldPasscode, getActivity());

                    // The new passcode is stored only if the old one matches and the new pair is
                    // valid.
                    if(isAuth && validatePasscode(passcode, confirm)) {
                        SimpleAuthManager.storePasscode(passcode, getActivity());
                        Snackbar.make(view, getString(R.string.reset_message_success), Snackbar.LENGTH_SHORT).show();
                        // Leaves this screen and returns to the fragment below it on the back
                        // stack.
                        getActivity().onBackPressed();
                    } else {

                        // One message per failure, in priority order: wrong old passcode, then too
                        // short, then mismatch. "12" with "34" reports too short, not mismatch.
                        if (!isAuth) {
                            //message to rewrite passcode
                            Snackbar.make(view, getString(R.string.reset_passcode_old_passcode_match), Snackbar.LENGTH_SHORT).show();
                        } else if (passcode.length() < PASSCODE_MIN_SIZE) {
                            //message to rewrite passcode
                            Snackbar.make(view, getString(R.string.setup_passcode_minimum_text), Snackbar.LENGTH_SHORT).show();
                        } else {
                            //message to rewrite passcode
                            Snackbar.make(view, getString(R.string.setup_passcode_notmatch_text), Snackbar.LENGTH_SHORT).show();
                        }

                        //clear the fields
                        oldPasscode_field.setText("");
                        // All three fields are cleared after any failure, including the old
                        // passcode.
                        oldPasscode_field.clearComposingText();
                        passcode_field.setText("");
                        passcode_field.clearComposingText();
                        confirm_field.setText("");
                        confirm_field.clearComposingText();
                    }
                }
            }
        });

        //set title in the action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.passcode_reset_fragment_title);

        //handle icon properly
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(null);

        //return inflated layout
        return view;
    }

    /**
     * Method to check if the passcodes are the same and the length is legit
     *
     * @param passcode the passcode from the user
     * @param confirm  the confirmation passcode
     * @return true if they satisfy requirements
     */
    private boolean validatePasscode(String passcode, String confirm) {
        // Input is not trimmed, so spaces count toward the length: "12 3" has length 4 and passes.
        return passcode.equals(confirm) && passcode.length() >= PASSCODE_MIN_SIZE;
    }
}
