/*
 * Tests the first run from the launcher. StartActivity shows a splash, then IntroActivity, then
 * SetupActivity, then asks for fine location and starts MainActivity. Each child screen is built
 * from the intent StartActivity started, and returnTo hands its result back, because Robolectric
 * does not run the back stack by itself. The setup steps covered are a Google sign-in result, the
 * email step with its checks, the passcode pair with length and match checks, and the phone number
 * taken from the TelephonyManager values set in setUp. Helpers find buttons by their visible text,
 * fill fields and press the step's next button.
 */
package com.jalnetix.redbird.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.digits.sdk.android.Digits;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.TestSupport;
import com.jalnetix.redbird.auth.SimpleAuthManager;
import com.jalnetix.redbird.config.SimpleConfigManager;
import com.jalnetix.redbird.ui.ImageProfileManager;
import com.squareup.picasso.Target;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.fabric.sdk.android.Fabric;

import java.io.File;

/** First run from the launcher, and the setup steps. */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Same preferences file as the other test classes; the tests read the saved configuration
        // from it.
        prefs = app.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // These values become my_num and sim_id in the saved configuration.
        shadowOf(tm).setLine1Number("+34600111222");
        shadowOf(tm).setSimSerialNumber("SIM-1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void firstRunGoesThroughIntroAndSetupToMain() {
        StartActivity start = launch();
        Intent setupIntent = introDone(start);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();
        click(setup, R.string.setup_email_button);
        type(setup, R.id.setup_email, "ana@mail.example", R.id.setup_email_next);
        // A matching pair of four digits passes the passcode step.
        passcode(setup, "2468", "2468");
        click(setup, R.string.ok);
        // Hands the setup result to StartActivity, which saves it before asking for location.
        returnTo(start, setupIntent, setup);

        assertEquals("ana@mail.example", prefs.getString("user_email", null));
        // With only an email given, the name defaults to the email.
        assertEquals("ana@mail.example", prefs.getString("user_name", null));
        assertEquals("+34600111222", prefs.getString("my_num", null));
        assertEquals("SIM-1", prefs.getString("sim_id", null));
        assertEquals(4, prefs.getInt("passcode_length", 0));
        assertTrue(SimpleAuthManager.verifyPasscode("2468", app));
        assertFalse(SimpleAuthManager.verifyPasscode("2469", app));

        grantLocation(start, PackageManager.PERMISSION_GRANTED);
        assertMainStarted(start);
        // A second launch goes straight to MainActivity with no splash wait, because a
        // configuration now exists.
        assertMainStarted(launch());
    }

    @Test
    public void googleSignInThenPasscodeAndPhoneReturnsTheConfig() throws Exception {
        SetupActivity setup = setup();
        Intent signIn = signIn(setup);
        // The sign-in result is built from this JSON. Its expiry is an hour ahead so the account
        // is not expired. Its photo URL points at a local PNG so the later download works without
        // a network.
        String json = "{'id':'7','email':'bo@mail.example','displayName':'Bo','photoUrl':'" + photo()
                + "','expirationTime':'" + (System.currentTimeMillis() / 1000 + 3600)
                + "','obfuscatedIdentifier':'bo','grantedScopes':['profile','email']}";
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(setup).receiveResult(signIn, Activity.RESULT_OK, result);
        // A five-digit pair, so passcode_length must become 5 after saving.
        passcode(setup, "13579", "13579");
        shows(setup, R.string.setup_finish_text);
        assertEquals("+34600111222", prefs.getString("my_num", null));
        click(setup, R.string.ok);
        // The result carries email, name and passcode as extras, which saveAppConfig turns into
        // preferences.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        Bundle config = shadowOf(setup).getResultIntent().getExtras();
        assertEquals("bo@mail.example", config.getString("email"));
        assertEquals("Bo", config.getString("name"));
        assertEquals("13579", config.getString("passcode"));

        File profile = ImageProfileManager.getImageProfilePath(app);
        Target target = ImageProfileManager.getDownloadOnlyTarget(app, profile.getPath());
        // The target downloads the photo to the profile path. The loop waits up to five rounds of
        // about 1 s real sleep plus 500 ms of looper time for the file.
        assertTrue(SimpleConfigManager.saveAppConfig(config, app, target));
        for (int i = 0; i < 5 && !profile.exists(); i++) {
            TestSupport.waitForBackend();
            TestSupport.idle(500);
        }
        assertTrue(profile.length() > 0);
        assertEquals("bo@mail.example", prefs.getString("user_email", null));
        assertEquals("Bo", prefs.getString("user_name", null));
        assertEquals(5, prefs.getInt("passcode_length", 0));
        assertTrue(SimpleAuthManager.verifyPasscode("13579", app));
    }

    @Test
    public void cancelledSetupClosesAppAndDeniedLocationToo() {
        StartActivity start = launch();
        Intent setupIntent = introDone(start);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();
        // Back on the first step cancels setup, and StartActivity then finishes.
        setup.onBackPressed();
        returnTo(start, setupIntent, setup);
        assertTrue(start.isFinishing());

        // The second launch goes from the splash straight to setup, so the intro finished earlier
        // in this test is not shown again.
        start = launch();
        TestSupport.idle(3000);
        setupIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setupIntent.getComponent().getClassName());
        shadowOf(start).receiveResult(setupIntent, Activity.RESULT_OK, new Intent().putExtra("email", "c@d.example"));
        // With location denied StartActivity finishes. Any intent it still started has no
        // component, so no explicit screen such as MainActivity opens.
        grantLocation(start, PackageManager.PERMISSION_DENIED);
        assertTrue(start.isFinishing());
        for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    @Test
    public void cancelledSignInShowsErrorAndEmailStepChecksTheAddress() {
        SetupActivity setup = setup();
        Dialog first = ShadowDialog.getLatestDialog();
        Intent signIn = signIn(setup);
        shadowOf(setup).receiveResult(signIn, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        // A failed sign-in shows a new error dialog and leaves setup on its first step.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shows(setup, R.string.setup_init_text);

        click(setup, R.string.setup_email_button);
        // A blank " " counts as empty, and "ana@mail" is rejected as invalid.
        type(setup, R.id.setup_email, " ", R.id.setup_email_next);
        shows(setup, R.string.setup_email_empty_text);
        type(setup, R.id.setup_email, "ana@mail", R.id.setup_email_next);
        shows(setup, R.string.setup_email_invalid_text);
        // Back from the email step returns to the first step without finishing.
        setup.onBackPressed();
        shows(setup, R.string.setup_init_text);
        click(setup, R.string.setup_email_button);
        type(setup, R.id.setup_email, "ana@mail.example", R.id.setup_email_next);
        assertNotNull(setup.findViewById(R.id.passcode));
        assertFalse(setup.isFinishing());
    }

    @Test
    public void passcodeStepChecksThePairAndNoNumberStaysInSetup() {
        // No line number, so setup cannot fill my_num.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
        SetupActivity setup = setup();
        click(setup, R.string.setup_email_button);
        type(setup, R.id.setup_email, "ana@mail.example", R.id.setup_email_next);
        // Empty first field, then three digits (below the four accepted elsewhere), then a
        // mismatch each show their own message.
        passcode(setup, "", "1234");
        shows(setup, R.string.passcode_is_empty);
        passcode(setup, "123", "123");
        shows(setup, R.string.setup_passcode_minimum_text);
        passcode(setup, "1234", "1235");
        shows(setup, R.string.setup_passcode_notmatch_text);
        // A valid pair without a phone number never reaches the finish step and stores no number.
        passcode(setup, "1234", "1234");
        TestSupport.idle(500);
        assertFalse(TestSupport.screen(setup).contains(setup.getString(R.string.setup_finish_text)));
        assertNull(prefs.getString("my_num", null));
        assertFalse(setup.isFinishing());
    }

    private SetupActivity setup() {
        // Builds SetupActivity directly, without the launcher flow, after setting up the Digits
        // kit with Fabric.
        Fabric.with(app, new Digits());
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private Intent signIn(SetupActivity setup) {
        ((ViewGroup) setup.findViewById(R.id.google)).getChildAt(0).performClick();
        Intent signIn = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        return signIn;
    }

    private void shows(Activity activity, int text) {
        // Runs the looper first so the step change has been drawn before the text is searched.
        TestSupport.idle(500);
        assertTrue(TestSupport.screen(activity).contains(activity.getString(text)));
    }

    private static String photo() {
        // Resolved against the working directory, so the tests expect to run from the module
        // folder.
        return Uri.fromFile(new File("src/main/res/drawable/avatar_hombre.png").getAbsoluteFile()).toString();
    }

    private StartActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** Follows the splash to the intro, taps its done button and returns the setup it leads to. */
    private Intent introDone(StartActivity start) {
        // 3 s of looper time covers the splash before it starts the intro.
        TestSupport.idle(3000);
        Intent introIntent = shadowOf(start).getNextStartedActivity();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        intro.findViewById(R.id.intro_done).performClick();
        returnTo(start, introIntent, intro);
        Intent setupIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setupIntent.getComponent().getClassName());
        return setupIntent;
    }

    private void returnTo(Activity parent, Intent started, Activity child) {
        // The child must have finished. Its result code and data then reach the parent as if the
        // child had returned.
        assertTrue(child.isFinishing());
        ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(started, c.getResultCode(), c.getResultIntent());
        TestSupport.idle(100);
    }

    private void grantLocation(Activity start, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        // The last request must be exactly fine location.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application before the callback makes permission checks
            // inside it agree with the reported result.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private void assertMainStarted(Activity start) {
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    private void passcode(Activity setup, String passcode, String confirm) {
        ((TextView) setup.findViewById(R.id.passcode)).setText(passcode);
        // Fills the first field, then types the confirmation and presses the step's next button.
        type(setup, R.id.confirm, confirm, R.id.setup_passcode_next);
    }

    private void type(Activity activity, int field, String text, int next) {
        ((TextView) activity.findViewById(field)).setText(text);
        activity.findViewById(next).performClick();
        TestSupport.idle(100);
    }

    private void click(Activity activity, int text) {
        // Finds the view by its visible text and fails with that text if no view shows it.
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text), view);
        view.performClick();
        TestSupport.idle(100);
    }

    private static View find(View view, String text) {
        // Depth-first search in child order that returns the first exact text match, or null when
        // none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
