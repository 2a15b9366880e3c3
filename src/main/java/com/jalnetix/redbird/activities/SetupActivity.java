/*
 * Runs the first-run setup wizard as a chain of fragments. The path goes from an intro screen to
 * Google sign-in or an email screen, then to a passcode screen, then to phone verification through
 * Digits, and ends on a finish screen. Each fragment reports progress through onStepCompleted with
 * a step constant and an optional Bundle. That data is merged into appConfig, and the step picks
 * the next screen. The Google sign-in result comes back through onActivityResult and is turned
 * into a STEP_SIGNIN completion. A Digits success saves the phone number to preferences and shows
 * the finish screen, and finishSetup returns everything collected in appConfig to the caller.
 */
package com.jalnetix.redbird.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthConfig;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.fragments.EmailSetupFragment;
import com.jalnetix.redbird.fragments.FinishSetupFragment;
import com.jalnetix.redbird.fragments.InitSetupFragment;
import com.jalnetix.redbird.fragments.PasscodeSetupFragment;
import com.jalnetix.redbird.listeners.OnStepCompletedListener;

public class SetupActivity extends AppCompatActivity implements OnStepCompletedListener, GoogleApiClient.OnConnectionFailedListener {

    // Google signin code
    private final static int RC_SIGN_IN = 9321;

    // Fragments
    public static final String TAG_INIT  = "InitSetupFragment";
    /**
     * These tags let onBackPressed tell which step's fragment is currently visible.
     */
    public static final String TAG_EMAIL = "EmailSetupFragment";
    public static final String TAG_PASSCODE = "PasscodeSetupFragment";
    public static final String TAG_FINISH = "FinishSetupFragment";

    /**
     * Assigned in onCreate before setupInit runs, because addFragment depends on it.
     */
    private FragmentManager fragmentManager;

    // Steps
    public static final int STEP_GOOGLE  = 0;
    public static final int STEP_SIGNIN  = 1;
    public static final int STEP_EMAIL   = 2;
    public static final int STEP_PASSCODE = 3;
    /**
     * onStepCompleted has no case for this value, so reporting it only merges its data and changes
     * no screen.
     */
    public static final int STEP_MYPHONE = 4;

    // Bundle keys
    public static final String BUNDLE_EMAIL    = "email";
    /**
     * These keys are shared with the step fragments. Because appConfig merges with putAll, a later
     * step writing the same key overwrites the earlier value.
     */
    public static final String BUNDLE_PROFILE  = "profile";
    public static final String BUNDLE_NAME     = "name";
    public static final String BUNDLE_PASSCODE = "passcode";

    /**
     * enableAutoManage ties connecting and disconnecting to this activity's lifecycle and routes
     * failures to onConnectionFailed.
     */
    private GoogleApiClient googleApiClient;
    private AuthCallback authCallback;
    // Collected step results
    private Bundle appConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same preferences name that StartActivity reads, so "my_num" is stored next to
        // that activity's setup flags.
        final SharedPreferences preferences = getSharedPreferences("R32dsg#$%^&($#QERTF@$%", MODE_PRIVATE);

        // Build a GoogleSignInOptions to request the google signin
        // and the basic profile information.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(
                        new Scope("profile"),
                        // For drive backup
                        new Scope("https://www.googleapis.com/auth/drive.appdata"),
                        new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();

        // Create client
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Drive.API)
                .build();

        // Phone verification callback: stores the number and finishes the setup
        authCallback = new AuthCallback() {
            // Runs after Digits verifies the number, which is the last step before the finish
            // screen.
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                preferences.edit().putString("my_num", phoneNumber).apply();
                setupFinish();
            }

            @Override
            public void failure(DigitsException exception) {
            }
        };

        setContentView(R.layout.activity_setup);

        // appConfig starts empty whenever the activity is created, because savedInstanceState is
        // not read back into it.
        appConfig = new Bundle();
        fragmentManager = getSupportFragmentManager();
        setupInit();
    }

    @Override
    public void onBackPressed() {
        // Back on the intro screen leaves the wizard, and back on the email screen returns to the
        // intro. On any other step back does nothing, since super.onBackPressed is never called.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_INIT);
        if ((fragment != null) && fragment.isVisible()) {
            finish();
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag(TAG_EMAIL);
            if ((fragment != null) && fragment.isVisible())
                setupInit();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The resolution is started under RC_SIGN_IN, so its result also goes through
        // onActivityResult and is parsed as a sign-in result.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                Toast.makeText(this, getString(R.string.setup_google_error_text), Toast.LENGTH_LONG).show();
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RC_SIGN_IN results are read; any other request code is ignored.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A null or unsuccessful result skips the profile branch and shows a Play Services error
        // dialog instead.
        if (result != null && result.isSuccess()) {
            // We can get account profile
            GoogleSignInAccount account = result.getSignInAccount();
            if (account != null) {
                Uri profile = account.getPhotoUrl();
                String email = account.getEmail();
                String name = account.getDisplayName();

                Bundle info = new Bundle();
                if (profile != null)
                    info.putString(BUNDLE_PROFILE, profile.toString());

                if (name != null)
                    info.putString(BUNDLE_NAME, name);

                // The email is required to move on. Photo and name are optional, but without an
                // email the collected info is dropped and the wizard stays on the current screen.
                if (email != null) {
                    info.putString(BUNDLE_EMAIL, email);
                    onStepCompleted(STEP_SIGNIN, info);
                }
            }
        } else {
            // Show error dialog.
            int status;
            if (result != null)
                status = result.getStatus().getStatusCode();
            else
                status = R.string.common_google_play_services_unknown_issue;

            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
        }
    }

    @Override
    public void onStepCompleted(int step, Bundle data) {
        // A null Bundle is allowed. Data is merged before the switch, so the next screen is shown
        // with everything collected so far already in appConfig.
        if (data != null)
            appConfig.putAll(data);

        switch (step) {
            // For example, the intro reports STEP_GOOGLE and the sign-in screen opens. A
            // successful sign-in reports STEP_SIGNIN and the passcode screen opens, and the
            // passcode screen reports STEP_PASSCODE, which starts phone verification.
            case STEP_GOOGLE:
                googleSignIn();
                break;
            case STEP_SIGNIN:
                // The user successfully signed in with google
                setupPasscode();
                break;
            case STEP_EMAIL:
                setupPasscode();
                break;
            case STEP_PASSCODE:
                setupMyPhone();
                break;
            default:
                break;
        }
    }

    public void setupInit() {
        InitSetupFragment init = new InitSetupFragment();
        addFragment(init, TAG_INIT);
    }

    public void googleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Takes a View so it can be used as a click handler; it moves to the email step without
     * passing through onStepCompleted.
     */
    public void setupEmail(View view) {
        EmailSetupFragment email = new EmailSetupFragment();
        addFragment(email, TAG_EMAIL);
    }

    public void setupPasscode() {
        PasscodeSetupFragment password = new PasscodeSetupFragment();
        addFragment(password, TAG_PASSCODE);
    }

    public void setupMyPhone() {
        // Email collection is turned off so Digits only verifies the phone number, and success is
        // handled by authCallback.
        DigitsAuthConfig.Builder digitsAuthConfigBuilder = new DigitsAuthConfig.Builder()
                .withAuthCallBack(authCallback)
                .withEmailCollection(false)
                .withThemeResId(R.style.DigitsTheme);
        Digits.authenticate(digitsAuthConfigBuilder.build());
    }

    public void setupFinish() {
        FinishSetupFragment finish = new FinishSetupFragment();
        addFragment(finish, TAG_FINISH);
    }

    /**
     * Every key merged into appConfig during the wizard is returned to the caller as result
     * extras.
     */
    public void finishSetup(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtras(appConfig);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void addFragment(Fragment fragment, String TAG) {
        // commitAllowingStateLoss lets a step change happen even when it is triggered after state
        // saving, such as from a result or Digits callback. executePendingTransactions applies it
        // at once, so the next findFragmentByTag in onBackPressed sees the new fragment.
        fragmentManager.beginTransaction().replace(R.id.container, fragment, TAG).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }
}
