/*
 * Robolectric tests that broadcast SMS messages, built as raw PDUs, to the app and read its reply
 * from ShadowSmsManager's last-sent record; others cover the SIM-change alert, the device manager
 * switch and the settings screen. setUp writes the config to the same preferences file as
 * SmsShareTest, stores passcode 4321, grants location and phone-state permissions, registers
 * SmsShareTest.Contacts and sets a last known GPS fix at 40.5, -3.25, so every location reply has
 * the same text. receive clears the last-sent record before each broadcast, so a null answer means
 * the app sent nothing for that message.
 */
package com.jalnetix.redbird.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.jalnetix.dm.AdminReceiver;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.TestSupport;
import com.jalnetix.redbird.activities.MainActivity;
import com.jalnetix.redbird.activities.PreferencesActivity;
import com.jalnetix.redbird.auth.SimpleAuthManager;
import com.jalnetix.redbird.config.SimpleConfigManager;
import com.jalnetix.redbird.fragments.SmsShareTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** SMS commands, SIM change alert, device manager screen and settings. */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandTest {
    /**
     * Sender of every test SMS; twelve characters with the '+', which takes the even-length branch
     * in pdu.
     */
    private static final String F = "+34600999888";
    private Application app;
    private SharedPreferences prefs;
    private ComponentName admin;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("app_has_config", true).putString("user_name", "Ana").commit();
        // Every command in the tests starts with this passcode.
        SimpleAuthManager.storePasscode("4321", app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The same fake provider supplies the rows written by the BACKUP command.
        Robolectric.setupContentProvider(SmsShareTest.Contacts.class, "com.android.contacts");
        // Component compared with the admin request intents and set active on the
        // DevicePolicyManager shadow.
        admin = new ComponentName(app, AdminReceiver.class);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-3.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** An SMS-DELIVER PDU (UCS-2 text) from an international number. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Drops the '+' and pads an odd digit count with "F" so the digits pair up: "+34600999888"
        // gives "34600999888F".
        String d = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        o.write(0);
        o.write(4);
        // Counts digits, not bytes: 11 for F.
        o.write(from.length() - 1);
        o.write(0x91);
        // Each pair is written with its two digits swapped, so "34" becomes 0x43 and "8F" becomes
        // 0xF8.
        for (int i = 0; i < d.length(); i += 2) {
            o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        }
        o.write(0);
        o.write(8);
        o.writeBytes(new byte[]{0x62, 0x10, 0x10, 0x21, 0x43, 0x65, 0});
        // Two bytes per character, so the length byte for "4321" is 8.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.writeBytes(ud);
        return o.toByteArray();
    }

    private ShadowSmsManager sms() {
        // No fresh SmsManager is set up here, so receive clears the last-sent record itself.
        return shadowOf(SmsManager.getDefault());
    }

    /** Broadcasts an SMS from F as Android does and returns the answer sent. */
    private String receive(String body) {
        // Without this, a reply from an earlier call would be read as this message's answer.
        sms().clearLastSentTextMessageParams();
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(F, body)}).putExtra("format", "3gpp"));
        TestSupport.idle(21000); // the app waits up to 20 s for a fix, then sends the last known one
        ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
        // Same "number: text" form as SmsShareTest's Sent entries.
        return p == null ? null : p.getDestinationAddress() + ": " + p.getText();
    }

    @Test
    public void passcodeSmsIsAnsweredWithTheLocation() {
        // The bare passcode and SmsShareTest's full ask text get the same reply; a wrong passcode
        // and a message not starting with the passcode get none.
        String answer = F + ": http://maps.locator.example/#17/40.5/-3.25 #RedbirdLocation";
        assertEquals(answer, receive("4321"));
        assertEquals(answer, receive("4321 Ana wants to know your location. #RedbirdLocation"));
        assertNull(receive("1111"));
        assertNull(receive("Hello 4321"));
    }

    @Test
    public void commandSizeAndDigitRules() {
        // Passcodes of 3 or 9 digits or with a letter get no reply even when sent exactly; 8
        // digits is accepted.
        for (String code : new String[]{"123", "123456789", "12a4"}) {
            SimpleAuthManager.storePasscode(code, app);
            assertNull(code, receive(code));
        }
        SimpleAuthManager.storePasscode("12345678", app);
        assertTrue(receive("12345678").startsWith(F + ": http://"));
    }

    @Test
    public void commandsActThroughTheDeviceManager() throws Exception {
        // Without the device manager each command answers why it cannot act; lower-case "wipe" is
        // recognised too.
        assertEquals(F + ": Cannot lock: enable the device manager first.", receive("4321 LOCK"));
        assertEquals(F + ": Cannot wipe: enable the device manager first.", receive("4321 wipe"));
        assertEquals(F + ": Cannot back up: enable the device manager first.", receive("4321 BACKUP"));
        // Both the preference flag and the active admin on the shadow are set before the commands
        // succeed.
        prefs.edit().putBoolean("device_manager_active", true).commit();
        shadowOf(dpm).setActiveAdmin(admin);
        assertEquals(F + ": The phone is locked.", receive("4321 LOCK"));
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
        // Wipe is off by default, so the DevicePolicyManager wipe is never called.
        assertEquals(F + ": Wipe is turned off in the settings.", receive("4321 WIPE"));
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        // A successful backup sends no reply.
        assertNull(receive("4321 BACKUP"));
        File backup = new File(app.getExternalFilesDir(null), "contacts_backup.txt");
        // One line per phone row as "name;number" with dashes kept: Abcd twice, and no line for
        // the contact without a phone.
        assertEquals(List.of("Abby;700-111-222", "Abcd;600-111-222", "Abcd;611-999-999", "Bob;622-333-444"),
                Files.readAllLines(backup.toPath()));
        // Backup and lock are on until these keys are set to false.
        prefs.edit().putBoolean("backup", false).putBoolean("lock", false).commit();
        assertEquals(F + ": Backup is turned off in the settings.", receive("4321 BACKUP"));
        assertEquals(F + ": Lock is turned off in the settings.", receive("4321 LOCK"));
        // An unknown word after a valid passcode gets no reply, not even the location.
        assertNull(receive("4321 HELLO"));
    }

    private void simChanged() {
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        TestSupport.idle(100);
    }

    @Test
    public void thirdSimChangeAlertsTheEmergencyContact() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The serial stays readable and unchanged for the first three broadcasts, which send
        // nothing.
        shadowOf(tm).setSimSerialNumber("8934000000000000001");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        Bundle config = new Bundle();
        config.putString("name", "Ana");
        // The saved name "Ana" ends the alert text checked below.
        SimpleConfigManager.saveAppConfig(config, app, null);
        prefs.edit().putString("emergency_num", "+34600111222").commit();
        sms().clearLastSentTextMessageParams();
        simChanged();
        simChanged();
        simChanged();
        // A new serial; broadcasts 413, 414 and 426 are the first, second and third readable ones
        // with it.
        shadowOf(tm).setSimSerialNumber("8934000000000000002");
        shadowOf(tm).setReadPhoneStatePermission(false);
        simChanged(); // the serial cannot be read: no crash, no count
        shadowOf(tm).setReadPhoneStatePermission(true);
        simChanged();
        simChanged();
        // Nothing sent yet: neither the old serial nor the first two readings of the new one
        // alert.
        assertNull(sms().getLastSentTextMessageParams());
        Thread test = Thread.currentThread();
        // Polls the test thread's stack every 5 ms, at most 1000 times (about 5 s), and interrupts
        // it once sendSimAlert is running.
        new Thread(() -> { // ends the app's 15 s sleep before the alert early (it sends all the same)
            for (int i = 0; i < 1000; i++) {
                if (Arrays.toString(test.getStackTrace()).contains("sendSimAlert")) {
                    test.interrupt();
                    return;
                }
                LockSupport.parkNanos(5_000_000);
            }
        }).start();
        simChanged();
        // Clears an interrupt flag still set on the test thread, so later waits in this test are
        // not cut short.
        Thread.interrupted();
        assertEquals("Redbird alert: the SIM card was changed on the phone of Ana",
                sms().getLastSentTextMessageParams().getText());
        assertEquals("+34600111222", sms().getLastSentTextMessageParams().getDestinationAddress());
    }

    /**
     * Each call builds a fresh MainActivity and opens the given drawer item on it.
     */
    private MainActivity drawer(int item) throws Exception {
        TestSupport.backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        TestSupport.idle(100);
        return main;
    }

    @Test
    public void deviceManagerSwitchAddsAndRemovesTheAdmin() throws Exception {
        // Location is denied up front, and the permission request checked below includes it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = drawer(R.id.nav_devmanager);
        SwitchCompat on = main.findViewById(R.id.devicemanager_switch);
        on.performClick();
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // A cancelled admin request leaves the switch off.
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(on.isChecked());
        on.performClick();
        ask = shadowOf(main).getNextStartedActivityForResult().intent;
        // The admin is made active on the shadow before the OK result, as the system would after
        // the user accepts.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("device_manager_active", false));
        // The three permissions are requested in this order once the admin is accepted.
        assertEquals(List.of(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        answerPermissions(main, PackageManager.PERMISSION_GRANTED);
        assertTrue(dpm.isAdminActive(admin));
        // Switching off removes the admin and clears the preference flag.
        on.performClick();
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(prefs.getBoolean("device_manager_active", true));
        on.performClick();
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // A denied permission removes the admin again and unchecks the switch.
        answerPermissions(main, PackageManager.PERMISSION_DENIED);
        assertFalse("a denied permission turns admin off", dpm.isAdminActive(admin));
        assertFalse(on.isChecked());
    }

    /** Answers the screen's last permission request as Android's dialog does, one result for all. */
    private static void answerPermissions(Activity a, int result) {
        // Robolectric answers requestPermissions through an activity result, so the names and a
        // result array of equal length are returned under Android's request-permissions extras.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void settingsSwitchOnWipe() throws Exception {
        // The settings item starts a PreferencesActivity, which TestSupport.next returns.
        PreferencesActivity settings = TestSupport.next(drawer(R.id.nav_setting), PreferencesActivity.class);
        TestSupport.idle(100);
        // Defaults before any change: wipe off, backup and lock on.
        assertFalse(prefs.getBoolean("wipe", true));
        assertTrue(prefs.getBoolean("backup", false));
        assertTrue(prefs.getBoolean("lock", false));
        // The first list item switches wipe on.
        shadowOf((ListView) settings.findViewById(android.R.id.list)).performItemClick(0);
        assertTrue(prefs.getBoolean("wipe", false));
        prefs.edit().putBoolean("device_manager_active", true).commit();
        shadowOf(dpm).setActiveAdmin(admin);
        // With wipe on and the admin active, the command replies and the DevicePolicyManager wipe
        // is called once.
        assertEquals(F + ": The phone is being wiped.", receive("4321 WIPE"));
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }
}
