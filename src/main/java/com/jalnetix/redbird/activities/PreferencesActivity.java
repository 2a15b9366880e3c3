package com.jalnetix.redbird.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.jalnetix.redbird.R;

/**
 * Settings: which remote SMS commands (wipe, backup, lock) are allowed. Stored in the app's
 * preference file, where SmsReceiver reads them.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /** The settings list, from res/xml/preferences.xml. */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("R32dsg#$%^&($#QERTF@$%");
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
