/*
 * Holds a contact's name and phone number with a selection flag, and groups static helpers for
 * phone numbers. verifyNum classifies a typed number. buildNum adds the country code chosen in a
 * CountryCodePicker. getCountryCode reads the network's country from TelephonyManager, and
 * getContactPhoneNumber looks up one phone row in the Android contacts provider.
 */
package com.jalnetix.redbird.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.hbb20.CountryCodePicker;

public class Contact {

    public static final int FIND_CONTACT=1234;
    public static final int CONTACTS_PERMISSIONS=56;


    String mName;
    String mNumber;
    boolean mCheck=false;

    public Contact () {

    }

    public Contact (String name, String number ) {
        mName=name;
        mNumber=number;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getNum() {
        return mNumber;
    }

    public void setNum(String mNumber) {
        this.mNumber = mNumber;
    }

    public boolean isCheck() { return mCheck; }

    public void setCheck(boolean mCheck) {
        this.mCheck = mCheck;
    }

    // 0: Caso Erroneo, 1: Caso Ok, 2: Caso Edit
    public static int verifyNum (String num) {
        // A '+' with 7 to 15 characters gives 1, e.g. "+34600111222"; a '+' with any other length
        // gives 0, e.g. "+123"; no '+' gives 2 at any length.
        if (num.contains("+")) {
            if (num.length()>6&&num.length()<=15) {
                return 1;
            }
        } else {
            return 2;
        }
        return 0;
    }

    public static String buildNum (String num, CountryCodePicker ccp) {
        // Prefixes only numbers of 7 to 14 characters that have no '+', e.g. "600111222" with code
        // +34 gives "+34600111222"; all other input comes back unchanged.
        if (!(num.contains("+"))&&(num.length()>6&&num.length()<15)) {
            return ccp.getSelectedCountryCodeWithPlus().concat(num);
        } else {
            return num;
        }
    }

    public static String getCountryCode (Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    //0: number, 1: name
    public static String[] getContactPhoneNumber (Context context, String id) {
        // Both slots stay null when the query gives no cursor or no matching row.
        String array[] = new String[2];

        String[] projection = null;
        // Selects by the _ID of the Phone data row, not by contact id.
        String selection = ContactsContract.CommonDataKinds.Phone._ID + " = ? ";
        String[] selectionArgs = {String.valueOf(id)};
        String sortOrder = null;

        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        if (phones != null) {
            int idNumberColIndex = phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int idNameColIndex = phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            if (phones.moveToFirst()) {
                String number = phones.getString(idNumberColIndex);
                // Only dashes are stripped: "600-111-222" becomes "600111222".
                array[0]=number.replace("-", "");
                array[1]=phones.getString(idNameColIndex);
            }
            phones.close();
        }
        return array;
    }
}
