/*
 * Opens one of three dialogs over an empty layout, chosen by the "SendLocationFragment" argument:
 * share this device's location with a number, ask a number for its location with a passcode, or
 * invite phonebook contacts by SMS. For invitations, GetContactsTask loads contacts off the main
 * thread, and its onPostExecute stores them in mContactList and shows the picker dialog. sendSms
 * then turns each chosen contact id into a phone number. The two location dialogs share the fields
 * that buildLocationDialog binds and that their Send or Share buttons and the contact picker
 * result read later. Closing any dialog sends the host activity back.
 */
package com.jalnetix.redbird.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.communication.SimpleSmsManager;
import com.jalnetix.redbird.location.SimpleLocationManager;
import com.jalnetix.redbird.model.Contact;
import com.jalnetix.redbird.ui.ContactAdapter;

import java.util.ArrayList;

public class SendLocationFragment extends Fragment {

    /**
     * Request codes that tie the permission request to onRequestPermissionsResult and the contact
     * picker to onActivityResult.
     */
    private static final int CONTACT_PERMISSION = 35463;
    private static final int PICK_CONTACT = 1234;

    /**
     * Each buildLocationDialog call binds this field and mCountryCodePicker again, so they always
     * point at the most recent location dialog.
     */
    private TextView mEmergencyNum;
    private CountryCodePicker mCountryCodePicker;
    private Context mContext;
    private RecyclerView mRecyclerView;
    /**
     * Stays null until GetContactsTask finishes, and initAdapter reads it only after that.
     */
    private ArrayList<Contact> mContactList;
    /**
     * Bound only when buildLocationDialog runs with havePass true, so only askLocationDialog reads
     * it.
     */
    private TextView passCode;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_transparent, container, false);
        mContext = getActivity();
        // getArguments must not be null. A missing key gives "", which matches no case and leaves
        // only the empty layout on screen.
        String pos = getArguments().getString("SendLocationFragment", "");
        switch (pos) {
            case "sendLocationDialog":
                sendLocationDialog();
                break;
            case "askLocationDialog":
                askLocationDialog();
                break;
            case "sendInvitation":
                (new GetContactsTask()).execute();
                break;
        }

        return view;
    }

    /**
     * Dialog that allows to choose the contact we want to send the app link
     */
    private void sendInvitation() {
        createGenericDialog(initAdapter())
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // This is the adapter that initAdapter installed for this dialog. If
                        // nothing is checked, no SMS goes out and the dialog simply closes.
                        ContactAdapter contactAdapter = (ContactAdapter) mRecyclerView.getAdapter();
                        ArrayList<Contact> checkedContacts = contactAdapter.getCheckedItems();
                        if (!checkedContacts.isEmpty()) sendSms(checkedContacts);
                    }
                }).create().show();
    }

    /**
     * Initializes and configures the ContactList Adapter
     *
     * @return The view for the dialog
     */
    private View initAdapter() {
        // The parent is null because the view is handed to the AlertDialog, not attached to the
        // fragment's layout.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_contact_list, null);
        mRecyclerView = (RecyclerView) dialogView.findViewById(R.id.contact_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        final ContactAdapter contactAdapter = new ContactAdapter(mContactList);
        mRecyclerView.setAdapter(contactAdapter);
        contactAdapter.notifyDataSetChanged();

        EditText inputSearch = (EditText) dialogView.findViewById(R.id.input_search);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke filters the adapter again using the whole current text, not just
                // the change.
                contactAdapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        return dialogView;
    }

    /**
     * Send an invitation sms with a link to download the app
     *
     * @param checkedContacts contact list
     */
    private void sendSms(ArrayList<Contact> checkedContacts) {
        for (Contact contact : checkedContacts) {
            // getNum holds the contact _ID set in loadContacts, so each contact is looked up to
            // get its first phone number (index 0).
            String[] contactsNum = getContactPhoneNumber(getActivity(), contact.getNum());
            SimpleSmsManager smsManager = new SimpleSmsManager(getContext());
            smsManager.sendInvitation(contactsNum[0]);
        }
    }

    /**
     * Looks up the first phone number and the display name of a contact
     *
     * @return array with the phone number at index 0 and the name at index 1
     */
    private static String[] getContactPhoneNumber(Context context,
                                                  String contactId) {
        // Index 0 is the number and index 1 is the name. If no phone row matches the id, both stay
        // null.
        String col[] = new String[2];
        String selectionArgs[] = {String.valueOf(contactId)};
        // Queries the phone data rows whose CONTACT_ID equals the id. Only the first row is read,
        // so a contact with several numbers yields whichever row the provider returns first.
        Cursor cursor = context.getContentResolver().query(
                CommonDataKinds.Phone.CONTENT_URI, null,
                CommonDataKinds.Phone.CONTACT_ID + " = ? ", selectionArgs, null);
        if (cursor != null) {
            // The number column must exist or this throws, while the name column is looked up
            // leniently.
            int c_phone = cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER);
            int c_name = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);

            if (cursor.moveToFirst()) {

                // Only hyphens are removed, so "555-123-4567" becomes "5551234567" and any spaces
                // are kept.
                col[0] = cursor.getString(c_phone).replace("-", "");

                col[1] = cursor.getString(c_name);
            }
            cursor.close();
        }
        return col;
    }

    /**
     * Both callers pass the same layout. havePass shows the passcode section, replaces the title
     * and description with the send-location texts, and binds passCode.
     */
    private AlertDialog.Builder buildLocationDialog(int resourceId, boolean havePass) {
        View dialogView = getActivity().getLayoutInflater().inflate(resourceId, null);
        if (havePass) {
            dialogView.findViewById(R.id.passcode_dialog).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.send_location_title)).setText(getString(R.string.send_location_title));
            ((TextView) dialogView.findViewById(R.id.send_location_description)).setText(getString(R.string.send_location_descrip));
            passCode = (TextView) dialogView.findViewById(R.id.passcode_input);
        }
        mCountryCodePicker = (CountryCodePicker) dialogView.findViewById(R.id.country_code_picker);
        // The picker's default comes from Contact.getCountryCode, and the reset then makes it
        // display that default.
        mCountryCodePicker.setDefaultCountryUsingNameCode(Contact.getCountryCode(mContext));
        mCountryCodePicker.resetToDefaultCountry();
        mEmergencyNum = (TextView) dialogView.findViewById(R.id.emergency_num_dialog);
        ImageView addContact = (ImageView) dialogView.findViewById(R.id.add_contact_dialog);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the add icon starts the permission-then-picker flow, whose result fills
                // mEmergencyNum.
                checkPermissions();
            }
        });
        return createGenericDialog(dialogView);
    }

    private AlertDialog.Builder createGenericDialog(View dialogView) {
        // The Cancel button only closes the dialog, and the dismiss listener does the rest.
        return new AlertDialog.Builder(mContext)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every close, whether from Cancel, Send, Share or a tap outside,
                        // so the host screen goes back once each dialog ends.
                        getActivity().onBackPressed();
                    }
                });
    }

    private void sendLocationDialog() {
        buildLocationDialog(R.layout.dialog_send_location, false)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Checks run in order. An empty built number shows the empty message.
                        // Otherwise verifyNum must return 1, or the field is cleared.
                        String emergencyNum = Contact.buildNum(mEmergencyNum.getText().toString(), mCountryCodePicker);
                        if (!emergencyNum.isEmpty()) {
                            if (Contact.verifyNum(emergencyNum) == 1) {
                                // The confirmation toast appears before requestLocation is called.
                                Toast.makeText(mContext, getString(R.string.sent_location), Toast.LENGTH_SHORT).show();
                                SimpleLocationManager.requestLocation(emergencyNum, mContext, false);
                            } else {
                                Toast.makeText(mContext, getString(R.string.emergency_number_wrong_number), Toast.LENGTH_SHORT).show();
                                mEmergencyNum.setText("");
                                mEmergencyNum.clearComposingText();
                            }
                        } else {
                            Toast.makeText(mContext, getString(R.string.emergency_number_empty), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).create().show();
    }


    private void askLocationDialog() {
        buildLocationDialog(R.layout.dialog_send_location, true)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        String emergencyNum = Contact.buildNum(mEmergencyNum.getText().toString(), mCountryCodePicker);
                        // passCode is bound here because this dialog is built with havePass true.
                        String passCodeTxt = passCode.getText().toString();
                        // A blank number or a blank passcode gives the same empty-number message.
                        if (!emergencyNum.isEmpty() && !passCodeTxt.isEmpty()) {
                            // SmsReceiver accepts passcodes of 4 to 8 digits.
                            if (passCodeTxt.length() < 4 || passCodeTxt.length() > 8) {
                                Toast.makeText(mContext, getString(R.string.setup_passcode_minimum_text), Toast.LENGTH_SHORT).show();
                            } else {
                                if (Contact.verifyNum(emergencyNum) == 1) {
                                    Toast.makeText(mContext, getString(R.string.ask_location_sent), Toast.LENGTH_SHORT).show();
                                    SimpleSmsManager smsManager = new SimpleSmsManager(mContext);
                                    smsManager.sendAskLocation(emergencyNum, passCodeTxt);
                                } else {
                                    Toast.makeText(mContext, getString(R.string.emergency_number_wrong_number), Toast.LENGTH_SHORT).show();
                                    mEmergencyNum.setText("");
                                    mEmergencyNum.clearComposingText();
                                }
                            }
                        } else {
                            Toast.makeText(mContext, getString(R.string.emergency_number_empty), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).create().show();
    }

    /**
     * Method that checks for contact permission and request it if denied
     */
    private void checkPermissions() {
        // If permission is missing, the picker opens later from onRequestPermissionsResult.
        // Otherwise it opens right away.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, CONTACT_PERMISSION);
        } else {
            pickContact();
        }
    }

    /**
     * Launch an intent to pick a contact from the phonebook and put its number in the number field
     */
    private void pickContact() {
        // Picking from Phone.CONTENT_URI returns a URI for a phone data row, and onActivityResult
        // uses its last path segment.
        Intent contactPicker = new Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPicker, PICK_CONTACT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CONTACT_PERMISSION) {
            // Only a single granted result opens the picker. A denial does nothing.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickContact();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_CONTACT:
                // PICK_CONTACT is the only case. A cancelled pick leaves the field as it was.
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    String phoneNumber[] = Contact.getContactPhoneNumber(mContext, contactData.getLastPathSegment());
                    // Uses Contact's lookup rather than this class's, and removes spaces, so "555
                    // 0100" becomes "5550100".
                    mEmergencyNum.setText(phoneNumber[0].replace(" ", ""));
                }
        }
    }

    /**
     * Async task that loads the contacts that have a phone number from the user's agenda
     */
    private class GetContactsTask extends AsyncTask<Void, Void, ArrayList<Contact>> {

        private ProgressDialog mProgressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground and shows a spinner until
            // onPostExecute dismisses it.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.loading_contacts));
            mProgressDialog.show();
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... params) {
            // Runs off the main thread, so the provider query does not block the UI.
            return loadContacts();
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> contacts) {
            super.onPostExecute(contacts);
            // mContactList must be set before sendInvitation, because initAdapter passes it to the
            // adapter.
            mProgressDialog.dismiss();
            mContactList = contacts;
            sendInvitation();
        }

        private ArrayList<Contact> loadContacts() {
            ArrayList<Contact> listArr = new ArrayList<>();
            // Only contacts with HAS_PHONE_NUMBER equal to 1 are returned, sorted A to Z by
            // display name, so the list shows only contacts that can receive an invitation.
            String[] PROJECTION = new String[]{Contacts._ID, Contacts.DISPLAY_NAME,
                    Contacts.HAS_PHONE_NUMBER};
            String SELECTION = Contacts.HAS_PHONE_NUMBER + "= ?";
            String ORDER = Contacts.DISPLAY_NAME + " ASC";
            Cursor cursor = getActivity().getContentResolver().query(Contacts.CONTENT_URI, PROJECTION, SELECTION, new String[]{"1"}, ORDER);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The name is trimmed so that stray spaces do not affect the list or the
                    // filter.
                    String contactDisplayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)).trim();
                    // The contact _ID stands in the number slot; sendSms resolves it later.
                    String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                    listArr.add(new Contact(contactDisplayName, contactId));
                }
                // The cursor is closed once every row has been read, and an empty list comes back
                // if the query returned null.
                cursor.close();
            }
            return listArr;
        }
    }


}
