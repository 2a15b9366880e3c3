package com.jalnetix.dm;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator component (lock and wipe policies).
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
