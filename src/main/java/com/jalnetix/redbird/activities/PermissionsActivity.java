/*
 * Requests the SMS sending, external storage and phone state permissions each time the activity
 * starts, asking only for those not yet granted. A toast explains a permission before the request
 * when the system says a rationale should be shown. The result callback shows a success toast only
 * when every permission it tracks counts as granted.
 */
package com.jalnetix.redbird.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalnetix.redbird.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Ties the request made in checkPermissions to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 45;

    /**
     * Runs on every start, so returning to the activity asks again for anything still denied.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkPermissions(this);
    }

    private static void checkPermissions(Activity context) {
        // permissions and messages are filled in step, so index i of one pairs with index i of the
        // other, which the rationale loop relies on.
        List<String> permissions = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.SEND_SMS);
            messages.add(context.getString(R.string.permissions_access_sms));
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            messages.add(context.getString(R.string.permissions_access_storage));
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            messages.add(context.getString(R.string.permissions_access_phone_state));
        }
        // When all three are already granted no request is made and no result callback follows.
        if (!permissions.isEmpty()) {
            String[] perms = permissions.toArray(new String[permissions.size()]);
            for (int i = 0; i < perms.length; i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, perms[i])) {
                    Toast.makeText(context, messages.get(i), Toast.LENGTH_LONG).show();
                }
            }
            ActivityCompat.requestPermissions(context, perms, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // The map starts with five permissions marked granted and the user's answers
                // overwrite those requested; location and contacts are never requested here, so
                // they stay granted and the final check turns on the three requested ones.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with all permissions
                perms.put(android.Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Every key was put above, so get never returns null here and the Integer unboxes
                // safely for comparison with the int constant.
                Boolean sms = perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
                Boolean location = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                Boolean storage = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                Boolean contacts = perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                Boolean phoneState = perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                // Check for all permissions
                if (location && storage && sms && contacts && phoneState) {
                    // All permissions granted
                    Toast.makeText(this, getString(R.string.activity_permissions_graned), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
