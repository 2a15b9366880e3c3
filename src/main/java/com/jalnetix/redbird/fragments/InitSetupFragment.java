/*
 * Shows the first setup screen, with a Google sign-in button and a terms text whose links respond
 * to taps. Tapping the button reports STEP_GOOGLE to the host, which onAttach requires to
 * implement OnStepCompletedListener. On API 23 and above, every start gathers whichever of five
 * permissions are not yet granted and shows a rationale toast for each one the system flags. It
 * then requests all of them in one batch under a single request code. The result handler lays the
 * returned grants over a map that starts as all granted, and shows a success toast only when all
 * five end up granted.
 */
package com.jalnetix.redbird.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.SetupActivity;
import com.jalnetix.redbird.listeners.OnStepCompletedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link Fragment} subclass for the initial setup step of the application.
 */
public class InitSetupFragment extends Fragment {

    /**
     * Assigned in onAttach, which runs before onCreateView, so the sign-in click handler can rely
     * on it being set.
     */
    private OnStepCompletedListener listener;

    /**
     * Tags the batch request so that the switch in onRequestPermissionsResult can recognise its
     * result.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 45;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_init, container, false);

        SignInButton google = (SignInButton) v.findViewById(R.id.google);

        // The sign-in step sends no data, so the bundle passed with STEP_GOOGLE is null.
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //notify the sign in step
                listener.onStepCompleted(SetupActivity.STEP_GOOGLE, null);
            }
        });

        TextView terms = (TextView) v.findViewById(R.id.main_text);
        // Without LinkMovementMethod, link spans in main_text would still be drawn but would not
        // react to taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    @Override
    public void onStart() {
        // Permissions are granted at runtime only from API 23 onwards, so the check is skipped on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //check permissions in Marshmallow
            checkPermissions(this.getActivity());
        }
        super.onStart();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        //setup step completed listener
        try {
            // If the host does not implement the listener, this rethrows with a clearer message,
            // because the fragment cannot report its step without it.
            listener = (OnStepCompletedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStepCompletedListener");
        }
    }

    /**
     * Method to request the permissions that are not granted yet.
     * we check for permission:
     * SMS
     * LOCATION
     * EXTERNAL STORAGE
     * READ CONTACTS
     * READ PHONE STATE
     */
    private static void checkPermissions(Activity context) {

        // permissions and messages are parallel lists: each permission and its message are added
        // at the same index, which the rationale loop depends on.
        List<String> permissions = new ArrayList<>();
        List<String> messages = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.SEND_SMS);
            messages.add(context.getString(R.string.permissions_access_sms));
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            messages.add(context.getString(R.string.permissions_access_location));
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            messages.add(context.getString(R.string.permissions_access_storage));
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CONTACTS);
            messages.add(context.getString(R.string.permissions_access_contacts));
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            messages.add(context.getString(R.string.permissions_access_phone_state));
        }

        // When all five are already granted the list is empty and no request dialog is shown.
        if (!permissions.isEmpty()){
            String [] perms = permissions.toArray(new String[permissions.size()]);

            for (int i=0; i<perms.length; i++){
                // The index pairs each permission with its message. For example, if only
                // READ_CONTACTS and READ_PHONE_STATE are missing, index 0 gives the contacts text
                // and index 1 gives the phone-state text.
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, perms[i])){
                    Toast.makeText(context, messages.get(i), Toast.LENGTH_LONG).show();
                }
            }

            // All missing permissions go in one request, so any rationale toasts appear together
            // before the dialog.
            ActivityCompat.requestPermissions(context, perms, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                // Entries start as granted because only missing permissions were requested, so a
                // permission granted earlier still counts as granted here.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                // fill in the results of the requested permissions
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    // The loop is bounded by both arrays; with empty arrays, every entry keeps its
                    // granted default.
                    perms.put(permissions[i], grantResults[i]);
                }

                // Every key was put above, so get never returns null here and the Integer unboxes
                // safely for the comparison.
                Boolean sms = perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
                Boolean location = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                Boolean storage = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                Boolean contacts = perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                Boolean phone_state = perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

                // The toast appears only when all five are granted; any denial leaves the screen
                // silent.
                if (location && storage && sms && contacts && phone_state) {
                    // process the normal flow
                    Toast.makeText(getActivity(), getString(R.string.activity_permissions_graned), Toast.LENGTH_SHORT).show();
                }
                // Any other request code falls out of the switch with no action.
                return;
            }
        }
    }
}
