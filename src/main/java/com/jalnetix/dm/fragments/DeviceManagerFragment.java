/*
 * Lets the user turn device-admin rights for AdminReceiver on and off from a switch in the action
 * bar, and keeps the choice under "device_manager_active" in shared preferences. Turning it on
 * opens the system admin-request screen. Once that is approved, the flag is set and any missing
 * SMS, fine-location and storage permissions are requested. onRequestPermissionsResult turns the
 * grant results into a result code and passes it to onActivityResult. A declined admin request or
 * any denied permission ends in activateDeviceManager(false), which removes admin rights and
 * clears the flag. onCreateView must run before onCreateOptionsMenu, because setting up the switch
 * reads mPreferences.
 */
package com.jalnetix.dm.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.devicemanagerRB.R;
import com.jalnetix.dm.AdminReceiver;
import com.jalnetix.dm.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagerFragment extends Fragment {
    /**
     * Request codes that tell the two kinds of result apart in onActivityResult: this one for the
     * permission request, ACTIVATE_DM for the admin request.
     */
    static final int REQUEST_DM_PERMISSIONS = 231;
    static final int ACTIVATE_DM = 2040;
    private DeviceManager deviceManager;
    private SharedPreferences mPreferences;
    private SwitchCompat deviceManagerSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_manager, container, false); // Inflate the layout for this fragment
        // Opens the same preferences file that CustomPinActivity opens, so both read the same
        // stored settings.
        mPreferences = getActivity().getSharedPreferences("R32dsg#$%^&($#QERTF@$%",Context.MODE_PRIVATE);
        deviceManager = new DeviceManager(getActivity().getApplication());
        // Without setHasOptionsMenu(true), onCreateOptionsMenu is never called and the switch is
        // never created.
        setHasOptionsMenu(true);  ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.dm_fragment_title);((AppCompatActivity)getActivity()).getSupportActionBar().setIcon(null);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.devicemanager_menu, menu);
        MenuItem item = menu.findItem(R.id.dm_switch);
        item.setActionView(R.layout.devicemanager_view_switch);
        // The switch lives in the menu item's action view, so deviceManagerSwitch is null until
        // this method has run.
        deviceManagerSwitch = (SwitchCompat) item.getActionView().findViewById(R.id.devicemanager_switch);
        setDeviceManagerSwitch();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void checkPermissions() {
        // DM check required permissions
        List<String> permissions = new ArrayList<String>();
        List<String> messages = new ArrayList<String>();
        String title = getString(R.string.dm_permissions_title);
        // Send SMS permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.SEND_SMS);
            messages.add(getString(R.string.dm_permissions_access_sms));
        }
        // Location permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            messages.add(getString(R.string.dm_permissions_access_location));
        }
        // write to storage
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            messages.add(getString(R.string.dm_permissions_access_storage));
        }
        // When every permission is already granted, nothing is requested and admin stays on.
        if (!permissions.isEmpty()) {
            String[] perms = permissions.toArray(new String[permissions.size()]);
            for (int p = 0; p < perms.length; p++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), perms[p])) {
                    Toast.makeText(getActivity(),messages.get(p), Toast.LENGTH_LONG).show();
                }
            }
            // The request goes through the fragment, so the answer arrives at this fragment's
            // onRequestPermissionsResult with this code.
            requestPermissions(perms, REQUEST_DM_PERMISSIONS);
        }
    }

    public void setDeviceManagerSwitch() {
        boolean state = mPreferences.getBoolean("device_manager_active", false);
        // The stored state is applied before the listener is attached, so restoring it neither
        // starts an admin request nor removes admin.
        deviceManagerSwitch.setChecked(state);
        deviceManagerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    activateDeviceManager(true);
                } else {
                    activateDeviceManager(false);

                }
            }
        });

    }

    private void activateDeviceManager(boolean activate) {
        if (activate) {
            // The system screen reports the user's choice back to onActivityResult under
            // ACTIVATE_DM, and the flag is written only there.
            ComponentName component_name = new ComponentName(getActivity(), AdminReceiver.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component_name);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Device Manager");
            startActivityForResult(intent, ACTIVATE_DM);
        } else {
            deviceManager.removeDM(getActivity().getApplication());
            mPreferences.edit().putBoolean("device_manager_active", false).apply();
            // Brings the switch back in line when removal starts from a denied permission rather
            // than from the user.
            deviceManagerSwitch.setChecked(false);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVATE_DM) {
            if (resultCode == Activity.RESULT_OK) {
                mPreferences.edit().putBoolean("device_manager_active", true).apply();
                checkPermissions();
            } else {
                mPreferences.edit().putBoolean("device_manager_active", false).apply();
                // Unchecking a checked switch here fires the switch listener, which also runs
                // activateDeviceManager(false).
                deviceManagerSwitch.setChecked(false);
            }


        } else if (requestCode == REQUEST_DM_PERMISSIONS) {
            // A single denied permission is enough to switch the whole feature back off.
            if (resultCode != Activity.RESULT_OK) {
                mPreferences.edit().putBoolean("device_manager_active", false).apply();
                activateDeviceManager(false);
            }
        }

    }

    /**
     * Hands the answer to the permission request to onActivityResult: OK unless a permission was
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, leaves the result at
        // RESULT_OK.
        int result = Activity.RESULT_OK;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                result = Activity.RESULT_CANCELED;
            }
        }
        onActivityResult(requestCode, result, null);
    }
}
