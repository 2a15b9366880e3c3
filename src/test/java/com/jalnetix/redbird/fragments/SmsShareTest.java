/*
 * Robolectric tests for MainActivity's share-location, ask-location, invitation and
 * emergency-contact screens, run against a fake contacts provider and an SmsManager shadow that
 * records every text sent. setUp clears the recorded texts and the cached SmsManager, writes the
 * config preferences, grants location and contacts permissions, sets the network country to "es"
 * and registers the provider, all before the activity is built. Most tests open a dialog through
 * the dialog helper, which fills the fields and presses the positive button, then compare the
 * latest toast or Sent.ALL with the exact texts expected.
 */
package com.jalnetix.redbird.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.TestSupport;
import com.jalnetix.redbird.activities.MainActivity;
import com.jalnetix.redbird.model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** Share my location, ask a location, invite contacts, emergency contact. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsShareTest.Sent.class)
public class SmsShareTest {
    /**
     * Name of the preferences file the app reads; SmsCommandTest repeats the same literal, so the
     * two must stay equal.
     */
    static final String ME = "R32dsg#$%^&($#QERTF@$%";
    private Application app;
    private MainActivity main;

    /** Keeps every sent text ("number: text"), not only the last (setUp renews the cached SmsManager for it). */
    @Implements(SmsManager.class)
    public static class Sent extends ShadowSmsManager {
        /**
         * Static, so it outlives each test; setUp clears it, and each entry has the form
         * "+34600111222: 0123 Ana wants to know your location. #RedbirdLocation".
         */
        static final List<String> ALL = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String sc, String text, PendingIntent s, PendingIntent d) {
            ALL.add(to + ": " + text);
            // Calling super keeps ShadowSmsManager's own last-message record, which SmsCommandTest
            // reads through getLastSentTextMessageParams.
            super.sendTextMessage(to, sc, text, s, d);
        }
    }

    /** The device's contacts: rows of phone _id, contact_id, name, number (null: a contact without phone). */
    public static class Contacts extends ContentProvider {
        /**
         * Contact 2 has two phones and contact 4 has none, so a phone query yields rows 11, 21, 22
         * and 31 and a contact query yields one row each for contacts 1 to 4.
         */
        static final String[][] ROWS = {{"11", "1", "Abby", "700-111-222"}, {"21", "2", "Abcd", "600-111-222"},
                {"22", "2", "Abcd", "611-999-999"}, {"31", "3", "Bob", "622-333-444"}, {null, "4", "Nophone Ab", null}};

        @Override
        public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            // Phone.CONTENT_URI has the path "/data/phones", so phone Uris and any id appended to
            // them take the phone branch; every other path lists contacts.
            boolean phones = uri.getPath().startsWith("/data/phones");
            // Without a projection only these four columns come back; has_phone_number is returned
            // only when a caller asks for it.
            String[] cols = proj != null ? proj : new String[]{"_id", "contact_id", "display_name", "data1"};
            MatrixCursor c = new MatrixCursor(cols);
            HashSet<String> seen = new HashSet<>();
            for (String[] r : ROWS) {
                HashMap<String, String> m = new HashMap<>();
                // In phone mode _id is the phone row's id, otherwise the contact's id, as in the
                // contacts and phones tables.
                m.put("_id", phones ? r[0] : r[1]);
                m.put("contact_id", r[1]);
                m.put("display_name", r[2]);
                m.put("data1", r[3]);
                m.put("has_phone_number", r[3] == null ? "0" : "1");
                // Phone mode drops rows without a number; contact mode keeps the first row per
                // contact_id through seen. A selection is reduced to the column name before its
                // first space or '=', then compared with args[0]: "contact_id = ?" with {"2"}
                // keeps rows 21 and 22, and any id appended to the Uri is ignored.
                if ((phones ? r[3] != null : seen.add(r[1]))
                        && (sel == null || m.get(sel.split("[ =]")[0]).equals(args[0]))) {
                    // Values follow the caller's projection order, so columns can be read by index
                    // as requested.
                    c.addRow(Arrays.stream(cols).map(m::get).toArray());
                }
            }
            return c;
        }

        /**
         * The remaining methods are stubs; returning true from onCreate reports the provider as
         * loaded.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        // Each test checks the full list of texts, so entries from a previous test must be
        // dropped.
        Sent.ALL.clear();
        // A fresh SmsManager becomes what getDefault returns, so its shadow starts without an
        // earlier test's last message.
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", ReflectionHelpers.callConstructor(SmsManager.class));
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before the activity is built
        // below.
        prefs().edit().putBoolean("app_has_config", true).putString("user_name", "Ana").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        // The "es" country is what turns "600111222" into "+34600111222" in the expected texts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("es");
        // Queries to the "com.android.contacts" authority reach the Contacts class above.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(100);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(ME, Context.MODE_PRIVATE);
    }

    /**
     * Selects a drawer item by id, as a tap on it would, then idles.
     */
    private void nav(int item) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        TestSupport.idle(100);
    }

    /** Opens the dialog with the FAB or drawer item, types the number and passcode, presses its button. */
    private void dialog(Runnable open, String num, String pass) {
        open.run();
        TestSupport.idle(100);
        // Takes the most recently shown dialog, so open must show exactly the wanted dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.emergency_num_dialog)).setText(num);
        // A null passcode leaves that field untouched; the share-location test passes null.
        if (pass != null) {
            ((TextView) d.findViewById(R.id.passcode_input)).setText(pass);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
    }

    @Test
    public void shareLocationTextsTheFix() {
        Runnable fab = () -> main.findViewById(R.id.share_location).performClick();
        // An empty number gives a toast, and "12345" is rejected as a wrong number; neither sends
        // a text, as the one-entry list at the end proves.
        dialog(fab, "", null);
        assertEquals("Please enter a number.", ShadowToast.getTextOfLatestToast());
        dialog(fab, "12345", null);
        assertEquals("Wrong number.", ShadowToast.getTextOfLatestToast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-3.25);
        // The last known location is set only before the valid number, so the text below carries
        // 40.5 and -3.25.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        dialog(fab, "600111222", null);
        TestSupport.idle(21000); // a fix, or the last known location after 20 s
        // The local number comes back with the +34 prefix from the "es" network country.
        assertEquals(List.of("+34600111222: My last known location: http://maps.locator.example/#17/40.5/-3.25"), Sent.ALL);
    }

    @Test
    public void askLocationSendsTheirPasscodeAndMyName() {
        Runnable drawer = () -> nav(R.id.nav_ask);
        // An empty passcode shows the same toast as an empty number.
        dialog(drawer, "600111222", "");
        assertEquals("Please enter a number.", ShadowToast.getTextOfLatestToast());
        dialog(drawer, "600111222", "123");
        // "123" has three digits, below the four needed.
        assertEquals("The passcode must have 4 to 8 digits.", ShadowToast.getTextOfLatestToast());
        dialog(drawer, "600111222", "0123");
        // Only the valid try sends a text; it starts with the passcode and carries the user name
        // from the preferences.
        assertEquals(List.of("+34600111222: 0123 Ana wants to know your location. #RedbirdLocation"), Sent.ALL);
    }

    /**
     * Reads names from the child views that are laid out, so the order is the order shown on
     * screen.
     */
    private List<String> listed(RecyclerView list) {
        TestSupport.idle(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
        }
        return names;
    }

    private void search(AlertDialog d, String text) throws InterruptedException {
        ((TextView) d.findViewById(R.id.input_search)).setText(text);
        TestSupport.waitForBackend(); // the filter runs on its own thread
    }

    @Test
    public void invitationGoesToEachCheckedContact() throws Exception {
        nav(R.id.nav_invitation);
        TestSupport.waitForBackend(); // contacts load in an AsyncTask
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = d.findViewById(R.id.contact_list);
        // "Nophone Ab" is left out because it has no phone, and Abcd appears once although it has
        // two numbers.
        assertEquals(List.of("Abby", "Abcd", "Bob"), listed(list));
        search(d, "ab");
        assertEquals(List.of("Abby", "Abcd"), listed(list));
        search(d, "abc");
        assertEquals(List.of("Abcd"), listed(list));
        // Widening "abc" back to "ab" brings Abby back, so each search filters the full list
        // again.
        search(d, "ab");
        assertEquals(List.of("Abby", "Abcd"), listed(list));
        // Children 0 and 1 are Abby and Abcd after the "ab" search.
        list.getChildAt(0).findViewById(R.id.place_menu).performClick();
        list.getChildAt(1).findViewById(R.id.place_menu).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        String text = " Ana invites you to Redbird, the app to share your location safely.";
        // Invitations go to the stored number with its dashes removed and no country code, and to
        // only the first number of Abcd; the text after the colon begins with a space.
        assertEquals(List.of("700111222:" + text, "600111222:" + text), Sent.ALL);
    }

    @Test
    public void emergencyContactIsCheckedStoredAndShown() {
        nav(R.id.nav_emergency);
        main.findViewById(R.id.add_contact).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The Uri ends in "/data/phones/21", phone row 21: Abcd with 600-111-222, stored below as
        // +34600111222.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "21")));
        main.findViewById(R.id.setup_passcode_next).performClick();
        TestSupport.idle(100);
        assertEquals("+34600111222", prefs().getString("emergency_num", null));
        assertEquals("Abcd", prefs().getString("emergency_name", null));
        // Opening the screen again shows the stored name and number.
        nav(R.id.nav_emergency);
        assertEquals("Abcd +34600111222 gets your SOS and SIM-change alerts.",
                ((TextView) main.findViewById(R.id.emergency_description)).getText().toString());
    }

    @Test
    public void numberRules() {
        // With the "gb" picker, 7 and 14 digits get +44, 6 and 15 digits stay as typed, and a
        // number starting with '+' is kept. verifyNum returns 1 for '+' followed by 6 to 14
        // digits, 0 for 5 or 15 digits, and 2 for a number without '+'.
        CountryCodePicker ccp = new CountryCodePicker(main);
        ccp.setCountryForNameCode("gb");
        assertEquals("+441234567", Contact.buildNum("1234567", ccp));
        assertEquals("+4412345678901234", Contact.buildNum("12345678901234", ccp));
        assertEquals("123456", Contact.buildNum("123456", ccp));
        assertEquals("123456789012345", Contact.buildNum("123456789012345", ccp));
        assertEquals("+34600111222", Contact.buildNum("+34600111222", ccp));
        assertEquals(1, Contact.verifyNum("+123456"));
        assertEquals(1, Contact.verifyNum("+12345678901234"));
        assertEquals(0, Contact.verifyNum("+12345"));
        assertEquals(0, Contact.verifyNum("+123456789012345"));
        assertEquals(2, Contact.verifyNum("600111222"));
    }
}
