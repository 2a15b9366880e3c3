package com.jalnetix.redbird;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.jalnetix.pinlock.CustomPinActivity;
import com.jalnetix.redbird.activities.MainActivity;
import com.jalnetix.redbird.activities.PasscodeResetActivity;
import com.jalnetix.redbird.auth.SimpleAuthManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Forgotten passcode (token by mail, reset screen) and changing the passcode from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeResetTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", 0);
    File outbox;

    @Before
    public void setUp() throws Exception {
        // The outbox path is the store file's path with ".outbox.txt" appended.
        outbox = new File(TestSupport.backend() + ".outbox.txt");
        new URL(System.getProperty("redbird.backend") + "/register?email=known@reset.example&numero=611000001")
                .openStream().close();
        prefs.edit().putBoolean("app_has_config", true).putBoolean("register", true)
                .putString("user_email", "known@reset.example").commit();
        SimpleAuthManager.storePasscode("2468", app);
    }

    @Test
    public void forgotSendsATokenThatOpensTheResetScreen() throws Exception {
        CustomPinActivity pin = Robolectric.buildActivity(CustomPinActivity.class).setup().get();
        // Confirming the dialog asks the backend to mail a reset token, and the app also keeps
        // that token in preferences.
        forgot(pin, DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitForBackend();
        assertEquals("Email sent.", ShadowToast.getTextOfLatestToast());
        String token = prefs.getString("passcode_reset_token", null);
        List<String> mails = Files.readAllLines(outbox.toPath());
        // The last outbox line is the address, a space, and the reset link carrying the same token
        // as the preferences.
        assertEquals("known@reset.example http://www.locator.example/reset?token=" + token, mails.get(mails.size() - 1));

        // The second tap opens the dialog again and leaves it open (button 0), so the token can be
        // typed into it.
        AlertDialog ask = forgot(pin, 0);
        ((TextView) ask.findViewById(R.id.input_token)).setText(token);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(10);
        PasscodeResetActivity reset = TestSupport.next(pin, PasscodeResetActivity.class);
        fill(reset, "1357", "1357");
        assertTrue(reset.isFinishing());
        assertTrue(SimpleAuthManager.verifyPasscode("1357", app));
        // The stored token is removed once the reset succeeds.
        assertFalse(prefs.contains("passcode_reset_token"));
    }

    @Test
    public void forgotFailsForAnUnknownEmail() throws Exception {
        prefs.edit().putString("user_email", "nobody@reset.example").commit();
        forgot(Robolectric.buildActivity(CustomPinActivity.class).setup().get(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitForBackend();
        assertEquals("Could not send the email.", ShadowToast.getTextOfLatestToast());
        // A failed send leaves no token behind.
        assertFalse(prefs.contains("passcode_reset_token"));
    }

    @Test
    public void mailedLinkChecksTheTokenAndTheNewPasscode() {
        // The token is seeded directly, so no mail round trip is needed.
        prefs.edit().putString("passcode_reset_token", "c0ffee12").commit();
        // A link whose token differs from the stored one closes the reset screen straight away.
        assertTrue(link("bad").isFinishing());
        PasscodeResetActivity reset = link("c0ffee12");
        assertEquals("Please enter a passcode.", fill(reset, "", ""));
        assertEquals("The passcode must have 4 to 8 digits.", fill(reset, "135", "135"));
        // A refused passcode clears its field.
        assertEquals("", text(reset, R.id.passcode));
        assertEquals("The passcodes do not match.", fill(reset, "1357", "1358"));
        // None of the refusals changed the stored passcode.
        assertTrue(SimpleAuthManager.verifyPasscode("2468", app));
        fill(reset, "135790", "135790");
        // Saving a six-digit passcode also records its length.
        assertEquals(6, prefs.getInt("passcode_length", 0));
        assertTrue(SimpleAuthManager.verifyPasscode("135790", app));
        // Success moves on to MainActivity and clears the token.
        TestSupport.next(reset, MainActivity.class);
        assertFalse(prefs.contains("passcode_reset_token"));
    }

    @Test
    public void changePasscodeFromTheDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForBackend();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_reset, 0);
        // The drawer shows the passcode form as a fragment inside MainActivity, so its fields are
        // looked up on the main activity.
        Activity a = main;
        assertEquals("The current passcode is wrong.", fill(a, "1111", "1357", "1357"));
        // A wrong current passcode clears all three fields.
        assertEquals("", text(a, R.id.old_passcode) + text(a, R.id.passcode) + text(a, R.id.confirm));
        assertEquals("The passcode must have 4 to 8 digits.", fill(a, "2468", "13", "13"));
        assertEquals("The passcodes do not match.", fill(a, "2468", "1357", "1358"));
        assertTrue(SimpleAuthManager.verifyPasscode("2468", app));
        fill(a, "2468", "1357", "1357");
        assertTrue(SimpleAuthManager.verifyPasscode("1357", app));
        assertFalse(SimpleAuthManager.verifyPasscode("2468", app));
        // The fragment is gone after a successful change.
        assertNull(main.fragmentManager.findFragmentByTag("PasscodeResetFragment"));
    }

    private PasscodeResetActivity link(String token) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.locator.example/reset?token=" + token));
        return Robolectric.buildActivity(PasscodeResetActivity.class, view).setup().get();
    }

    /** Taps "forgot" on the PIN screen and the dialog's button (0: leaves it open). */
    private static AlertDialog forgot(Activity pin, int button) {
        pin.findViewById(R.id.pin_code_forgot_textview).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (button != 0) d.getButton(button).performClick();
        return d;
    }

    /** Types the passcodes (old, new, confirm or new, confirm), saves and returns the message shown. */
    private static String fill(Activity a, String... codes) {
        // Three codes mean the drawer form with a current-passcode field; two mean the reset
        // screen.
        int[] ids = codes.length == 3 ? new int[] {R.id.old_passcode, R.id.passcode, R.id.confirm}
                : new int[] {R.id.passcode, R.id.confirm};
        for (int i = 0; i < ids.length; i++) ((TextView) a.findViewById(ids[i])).setText(codes[i]);
        a.findViewById(R.id.reset_passcode).performClick();
        TestSupport.idle(100);
        // The snackbar text is read before the 5000 ms idle lets it expire, so each call sees only
        // its own message.
        TextView t = a.findViewById(android.support.design.R.id.snackbar_text);
        TestSupport.idle(5000);
        return t == null ? null : t.getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
