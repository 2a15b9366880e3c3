/*
 * Lets the user choose an emergency number, typed or picked from contacts, and stores it in the
 * app's private preferences. The country picker defaults to the network's country, and
 * Contact.buildNum joins its code with the typed number. Only a number that Contact.verifyNum
 * scores 1 is saved, after which the screen closes with a back press. Picking a contact first
 * checks READ_CONTACTS and asks for it when missing. The host must be MainActivity because of the
 * action bar casts.
 */
package com.jalnetix.redbird.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.MainActivity;
import com.jalnetix.redbird.model.Contact;

public class EmergencyFragment extends Fragment {

    private SharedPreferences mPreferences;
    private Context mContext;
    private TextView mEmergencyNum;
    private CountryCodePicker mCountryCodePicker;

    /**
     * Request codes for the permission request and the contact picker.
     */
    private static final int CONTACTS_PERMISSIONS = 56;
    private static final int FIND_CONTACT = 1234;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency, container, false);

        mContext = getActivity();
        mPreferences  = getActivity().getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);

        mEmergencyNum = (TextView) view.findViewById(R.id.emergency_num);
        mCountryCodePicker = (CountryCodePicker) view.findViewById(R.id.country_code_picker);
        // The ISO code of the current network's country, such as "es", makes the picker start on
        // that country.
        mCountryCodePicker.setDefaultCountryUsingNameCode(getCountryCode());
        mCountryCodePicker.resetToDefaultCountry();

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.main_menu_item_emergency_config);
        ((MainActivity) getActivity()).getSupportActionBar().setIcon(null);

        ImageView addContact = (ImageView) view.findViewById(R.id.add_contact);
        addContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkPermissions();
            }
        });

        FloatingActionButton next = (FloatingActionButton) view.findViewById(R.id.setup_passcode_next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String num = Contact.buildNum(mEmergencyNum.getText().toString(), mCountryCodePicker);
                // An empty result from buildNum is rejected before verifyNum runs.
                if(num.isEmpty()) {
                    Toast.makeText(mContext, getString(R.string.emergency_number_empty), Toast.LENGTH_SHORT).show();
                }else{
                    int isValid = Contact.verifyNum(num);
                    // Only a result of exactly 1 is accepted. Any other value clears the field so
                    // the user can type again.
                    if(isValid == 1) {
                        mPreferences.edit().putString("emergency_num", num).apply();
                        Snackbar.make(view, getString(R.string.emergency_number_added), Snackbar.LENGTH_SHORT).show();
                        // Leaves the screen through the activity's back handling once the number
                        // is stored.
                        getActivity().onBackPressed();
                    } else{
                        Toast.makeText(mContext, getString(R.string.emergency_number_wrong_number), Toast.LENGTH_SHORT).show();
                        mEmergencyNum.setText("");
                        mEmergencyNum.clearComposingText();
                    }
                }
            }
        });

        setEmergencyContact(view);
        return view;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        if (requestCode == FIND_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contact_data = data.getData();
                // contact[0] holds the number and contact[1] the name. The name is stored at once,
                // while the number only fills the field with its spaces removed and is saved when
                // next accepts it.
                String[] contact = Contact.getContactPhoneNumber(this.getActivity(), contact_data.getLastPathSegment());
                mPreferences.edit().putString("emergency_name", contact[1]).apply();
                mEmergencyNum.setText(contact[0].replace(" ",""));
            }
        }
    }

    private void setEmergencyContact(View view){
        String emergencyNum = mPreferences.getString("emergency_num", "");

        // Without a stored number, the layout's own title and description stay.
        if(!emergencyNum.isEmpty()){
            final TextView emergencyTitle = (TextView) view.findViewById(R.id.emergency_title);
            final TextView emergencyDescription = (TextView) view.findViewById(R.id.emergency_description);
            String description = getString(R.string.emergency_number_description_);
            String contactName = mPreferences.getString("emergency_name", "");
            // The description template takes the contact name first, then the number. The name is
            // "" if none was ever picked.
            description = String.format(description, contactName, emergencyNum);
            emergencyDescription.setText(description);
            emergencyTitle.setText(getString(R.string.emergency_number_title_));
        }
    }

    private void checkPermissions(){
        // With the permission already granted, the picker opens at once. Otherwise it opens after
        // the grant arrives in onRequestPermissionsResult.
        if ( ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSIONS);
        } else {
            pickContact();
        }
    }

    private void pickContact(){
        Intent contact_picker = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contact_picker, FIND_CONTACT);

    }

    private String getCountryCode() {
        TelephonyManager tm = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch(requestCode){
            case (CONTACTS_PERMISSIONS):
                // Opens the picker only for a single granted result. A denial does nothing.
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    pickContact();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }
}
