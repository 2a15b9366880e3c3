/*
 * Tests the app's PIN lock under Robolectric. A lock screen opens only when the app comes back
 * after staying in the background long enough, not when the user moves between the app's own
 * screens. The keypad sizes itself to the stored passcode and reports failed attempts. An "sos"
 * launch of the same keypad screen plays an alarm and sends an SMS, either when the right PIN is
 * typed or when its countdown runs out. setUp writes a configured, registered user and the
 * passcode "2468" before each test. The helpers text, click and type drive the keypad by view ids.
 */
package com.jalnetix.redbird;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.jalnetix.pinlock.CustomPinActivity;
import com.jalnetix.redbird.activities.GroupsActivity;
import com.jalnetix.redbird.activities.MainActivity;
import com.jalnetix.redbird.auth.SimpleAuthManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** PIN lock when the app comes back, and the SOS alarm behind the PIN. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file name appears in the other test classes; setUp writes the app's
     * configuration into it.
     */
    SharedPreferences prefs = app.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", 0);

    /** Records the attempt counts the keypad reports. */
    public static class Recording extends CustomPinActivity {
        /**
         * Holds each attempt count in the order reported, so the test can check that the count
         * goes up with every wrong full entry.
         */
        List<Integer> failures = new ArrayList<>();
        /**
         * Overrides the keypad's failure callback only to record the count.
         */
        public void onPinFailure(int attempts) { failures.add(attempts); }
    }

    @Before
    public void setUp() throws Exception {
        // Starts the shared backend server once per JVM, so MainActivity's backend calls in
        // lockAfterTheAppWasAwayOnly have a server to reach.
        TestSupport.backend();
        // Marks the app as configured and registered and gives it an email, its own number and an
        // emergency number; the SOS test expects its texts to go to emergency_num.
        prefs.edit().putBoolean("app_has_config", true).putBoolean("register", true)
                .putString("user_email", "pin@lock.example").putString("my_num", "+34611000001")
                .putString("emergency_num", "+34622000002").commit();
        // keypadTakesTheStoredLengthAndCountsAttempts replaces this four-digit passcode with a
        // six-digit one.
        SimpleAuthManager.storePasscode("2468", app);
    }

    @Test
    public void lockAfterTheAppWasAwayOnly() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets backend replies reach the main looper, so a late callback cannot start a screen
        // after the assertion below.
        TestSupport.waitForBackend();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // Order of an in-app screen switch: the old screen pauses, the new one starts and resumes,
        // and only then does the old one stop, so the app never counts as being in the background.
        main.pause();
        ActivityController<GroupsActivity> groups = Robolectric.buildActivity(GroupsActivity.class).setup();
        main.stop();
        TestSupport.waitForBackend();
        // Even after 3 s, longer than the absence that locks below, a switch between the app's own
        // screens opens no lock.
        TestSupport.idle(3000);
        assertNull("no lock between own screens", shadowOf(groups.get()).getNextStartedActivity());

        // The two absences bound the threshold: 1.5 s in the background does not lock, 3 s does.
        groups.pause().stop();
        TestSupport.idle(1500);
        groups.restart().resume();
        assertNull("a short absence does not lock", shadowOf(groups.get()).getNextStartedActivity());
        groups.pause().stop();
        TestSupport.idle(3000);
        groups.restart().resume();
        Intent lock = shadowOf(groups.get()).getNextStartedActivity();
        assertEquals(CustomPinActivity.class.getName(), lock.getComponent().getClassName());
        groups.pause();
        ActivityController<CustomPinActivity> pin = Robolectric.buildActivity(CustomPinActivity.class, lock).setup();
        groups.stop();
        CustomPinActivity p = pin.get();
        // A wrong PIN keeps the screen open, shows the retry message and resets all four dots to
        // empty.
        type(p, "2469");
        assertFalse(p.isFinishing());
        assertEquals("Wrong passcode, try again", text(p, R.id.pin_code_step_textview));
        assertEquals("○○○○", text(p, R.id.pin_code_dots));
        type(p, "2468");
        assertTrue(p.isFinishing());
        // The lock screen hands back the same way screens switch inside the app, with the pin
        // screen stopping after groups resumes, so coming back from it does not count as a return
        // from the background.
        pin.pause();
        groups.restart().resume();
        pin.stop().destroy();
        assertNull("no lock right after unlocking", shadowOf(groups.get()).getNextStartedActivity());
    }

    @Test
    public void keypadTakesTheStoredLengthAndCountsAttempts() {
        // The six-digit passcode gives six empty dots, which shows the keypad reads the stored
        // length rather than a fixed four.
        SimpleAuthManager.storePasscode("135790", app);
        Recording p = Robolectric.buildActivity(Recording.class).setup().get();
        assertEquals("○○○○○○", text(p, R.id.pin_code_dots));
        // Four digits and then clear leave three: "135" fills ●●●○○○.
        type(p, "1357");
        click(p, "clear");
        assertEquals("●●●○○○", text(p, R.id.pin_code_dots));
        // "135" plus "4" plus "90" makes "135490", a full but wrong entry, reported as attempt 1.
        type(p, "4");
        type(p, "90");
        assertEquals(List.of(1), p.failures);
        type(p, "135799");
        assertEquals(List.of(1, 2), p.failures);
        type(p, "135790");
        assertTrue(p.isFinishing());

        // With the passcode removed, even a 3 s absence opens no lock screen.
        prefs.edit().remove("user_passcode").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        TestSupport.idle(3000);
        main.restart().resume();
        assertNull("no passcode, no lock", shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void sosAlarmSendsFineOnThePinOrDangerAtTheEnd() {
        // Grants fine location and sets a last known GPS fix, so the SMS ends with
        // "#17/40.4/-3.7". This is the same "#zoom/lat/lng" form as the location links in
        // MainScreenTest.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4);
        here.setLongitude(-3.7);
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Registers a 60 000 ms clip for the default alarm URI, so the shadow media player can
        // play the alarm this screen loads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) app.getSystemService(app.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // The "extra" value "sos" opens the keypad screen in alarm mode.
        Intent sos = new Intent(app, CustomPinActivity.class).putExtra("extra", "sos");

        ActivityController<CustomPinActivity> screen = Robolectric.buildActivity(CustomPinActivity.class, sos).setup();
        // A pause and resume, like the display going off and on, must not stop the alarm.
        CustomPinActivity p = screen.pause().resume().get(); // the screen went off and on
        // Reads the screen's private player through reflection to check its state.
        MediaPlayer alarm = ReflectionHelpers.getField(p, "mMediaPlayer");
        assertTrue(alarm.isPlaying());
        TestSupport.idle(29000);
        type(p, "2468");
        assertFalse(alarm.isPlaying());
        assertEquals("+34622000002", sms().getDestinationAddress());
        assertTrue(sms().getText(), sms().getText().startsWith("Hello, I am fine."));
        assertTrue(sms().getText(), sms().getText().endsWith("#17/40.4/-3.7"));
        // Clears the last SMS and lets 5 more seconds pass, to 34 s. That is past the 30.5 s at
        // which the countdown fires below, so no new text proves the PIN stopped the countdown.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        TestSupport.idle(5000);
        assertNull("the countdown stopped", sms());
        // Destroying the screen must release the wake lock and the player; END is the shadow
        // player's state after release.
        screen.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());

        // Without a PIN the countdown ends between 29 s and 30.5 s: the screen is still open at 29
        // s, then finishes and sends the danger text.
        p = Robolectric.buildActivity(CustomPinActivity.class, sos).setup().get();
        TestSupport.idle(29000);
        assertFalse(p.isFinishing());
        TestSupport.idle(1500);
        assertTrue(p.isFinishing());
        assertTrue(sms().getText(), sms().getText().startsWith("This is a self-generate SMS"));
        assertTrue(sms().getText(), sms().getText().endsWith("#17/40.4/-3.7"));

        // With no last known fix, the text ends with the "not available" phrase instead of
        // coordinates.
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Robolectric.buildActivity(CustomPinActivity.class, sos).setup();
        TestSupport.idle(30500);
        assertTrue(sms().getText(), sms().getText().endsWith("location My location is not available yet."));
    }

    private static org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms() {
        // Returns null when no SMS has been sent since the last clear.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, String key) {
        // Looks up the button id by name at run time, for example key "7" gives pin_code_button_7
        // and "clear" gives pin_code_button_clear.
        a.findViewById(a.getResources().getIdentifier("pin_code_button_" + key, "id", a.getPackageName()))
                .performClick();
    }

    /** Taps the digits on the keypad. */
    static void type(Activity a, String pin) {
        // One click per character, then a short looper run, so work the keypad posted to the main
        // looper is done before assertions.
        for (char c : pin.toCharArray()) click(a, "" + c);
        TestSupport.idle(10);
    }
}
