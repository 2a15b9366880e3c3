/*
 * Acts as the launch screen that chooses between first-run setup and a normal start. After
 * starting the Fabric kits it checks "app_has_config". If that flag is missing, a three-second
 * splash leads to IntroActivity or straight to SetupActivity. When SetupActivity returns its
 * Bundle, the bundle is saved through SimpleConfigManager and the flag is set. A configured start
 * opens MainActivity, but on API 23 and later only after fine location permission is granted, and
 * any ACTION_VIEW data is forwarded to it.
 */
package com.jalnetix.redbird.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.Digits;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.config.SimpleConfigManager;
import com.jalnetix.redbird.ui.ImageProfileManager;
import com.squareup.picasso.Target;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

public class StartActivity extends AppCompatActivity {
    /**
     * Each request code must be distinct, because onActivityResult tells the returning screens
     * apart only by this value.
     */
    private static final int PASSCODE_RESET = 64;
    private static final int SHOW_INTRO = 3123;
    private static final int CONFIGURE_APP = 8343;
    private static final int REQUEST_CODE_ENABLE = 11;
    private static final int LOCATION_PERMISSIONS = 14356;
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    private SharedPreferences mPreferences;

    /**
     * Kept in a field so the profile image download target stays referenced after onActivityResult
     * returns.
     */
    private Target target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        final Crashlytics crashlytics = new Crashlytics();
        // The kits are set up here, before SetupActivity can use Digits for phone verification.
        Fabric.with(this, crashlytics, new TwitterCore(authConfig), new Digits(), new Crashlytics());

        checkAppStart();
    }

    private void checkAppStart() {
        mPreferences = getSharedPreferences("R32dsg#$%^&($#QERTF@$%", MODE_PRIVATE);
        // The default of false sends a fresh install, or one whose setup never saved, down the
        // first-run path.
        boolean hasConfig = mPreferences.getBoolean("app_has_config", false);
        if (!hasConfig) {
            // First run: keep the splash for a moment, then show the intro or the setup
            new CountDownTimer(3000, 1) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (shouldShowIntro()) {
                        Intent intro = new Intent(StartActivity.this, IntroActivity.class);
                        startActivityForResult(intro, SHOW_INTRO);
                    } else {
                        Intent setup = new Intent(StartActivity.this, SetupActivity.class);
                        startActivityForResult(setup, CONFIGURE_APP);
                    }
                }
            }.start();
        } else
            startMainActivity();
    }

    private boolean shouldShowIntro() {
        // Defaults to true, so the intro shows until it has once returned RESULT_OK.
        return mPreferences.getBoolean("show_app_intro", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_INTRO) {
            if (resultCode == RESULT_OK) {
                // Any other intro result starts nothing, and show_app_intro stays true for the
                // next launch.
                mPreferences.edit().putBoolean("show_app_intro", false).apply();
                Intent setup = new Intent(StartActivity.this, SetupActivity.class);
                startActivityForResult(setup, CONFIGURE_APP);
            }
        } else if (requestCode == CONFIGURE_APP) {
            if (resultCode == RESULT_OK) {
                // These extras are the appConfig Bundle that SetupActivity.finishSetup put into
                // its result intent.
                Bundle appConfig = data.getExtras();
                target = ImageProfileManager.getDownloadOnlyTarget(StartActivity.this, ImageProfileManager.getImageProfilePath(this).getAbsolutePath());
                // The app counts as configured, and MainActivity starts, only if the config was saved.
                if (SimpleConfigManager.saveAppConfig(appConfig, this, target)) {
                    mPreferences.edit().putBoolean("app_has_config", true).apply();
                    startMainActivity();
                }
            }
            // Cancelling setup closes the app. If the result was OK but the config did not save,
            // the activity just stays where it is.
            if (resultCode == RESULT_CANCELED) {
                finish(); //demos por terminada la app
            }
        } else if (requestCode == PASSCODE_RESET) {
            if (resultCode == RESULT_OK)
                startMainActivity();
        }
    }

    private void startMainActivity() {
        // Below API 23 the permission is granted at install time, so the permission prompt is
        // skipped and MainActivity starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS);
        } else {
            launchMain();
        }
    }

    private void launchMain() {
        Intent main = new Intent(StartActivity.this, MainActivity.class);
        // A view intent that launched this activity has its data and action copied, so
        // MainActivity receives the same link.
        if ((getIntent().getAction() != null) && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            main.setData(getIntent().getData());
            main.setAction(Intent.ACTION_VIEW);
        }

        startActivity(main);
        // Finishing here keeps the back button on MainActivity from returning to the splash.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permissions_access_location), Toast.LENGTH_SHORT).show();
                    launchMain();
                } else
                    //Don't log in if denies permissions
                    finish();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
