package com.jalnetix.dm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Carries out the remote commands through the device administrator.
 */
public class DeviceManager {

    private static final String BACKUP_FILE = "contacts_backup.txt";

    private final Context mContext;
    private final DevicePolicyManager mPolicyManager;

    /**
     * @param context a context
     */
    public DeviceManager(Context context) {
        mContext = context;
        mPolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** Erases the device (factory reset). */
    public void wipeDevice() {
        mPolicyManager.wipeData(0);
    }

    /**
     * Locks the screen now.
     *
     * @param message the command's text from the caller; the lock does not use it
     */
    public void lockDevice(String message) {
        mPolicyManager.lockNow();
    }

    /**
     * Writes every contact phone as a "name;number" line to a file in the app's external storage.
     *
     * @return the backup file, or null when it could not be written
     */
    public File backup() {
        File file = new File(mContext.getExternalFilesDir(null), BACKUP_FILE);
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor phones = mContext.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        try (Writer out = new FileWriter(file)) {
            while (phones != null && phones.moveToNext()) {
                out.write(phones.getString(0) + ";" + phones.getString(1) + "\n");
            }
        } catch (IOException e) {
            file = null;
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return file;
    }

    /**
     * Gives up the device administrator role.
     *
     * @param context a context
     */
    public void removeDM(Context context) {
        mPolicyManager.removeActiveAdmin(new ComponentName(context, AdminReceiver.class));
    }
}
