/*
 * Lets the user set a new passcode, but only when the activity is opened with a reset token equal
 * to passcode_reset_token in the preferences file MainActivity also uses. The token may arrive as
 * a query parameter of a view link to the reset host or as an intent extra; the link path also
 * sets the flag that opens MainActivity after success. Without a matching token the activity
 * finishes before showing any layout. On a valid entry the passcode is stored through
 * SimpleAuthManager, the token and APP_FIRST_TIME are removed, and the activity finishes.
 */
package com.jalnetix.redbird.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.auth.SimpleAuthManager;

public class PasscodeResetActivity extends AppCompatActivity {

    private static final String FORGOT_PASSWORD_DOMAIN = "www.locator.example";
    /**
     * Minimum passcode length, used both by validatePasscode and to choose which error message is
     * shown.
     */
    private static int PASSCODE_MIN_SIZE = 4;
    private SharedPreferences mPreferences;
    /**
     * Set by isResetTokenValid: true for the link path, false for the extra path.
     */
    private boolean shouldLaunchMainActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getSharedPreferences("R32dsg#$%^&($#QERTF@$%", MODE_PRIVATE);
        if (isResetTokenValid()) {
            setContentView(R.layout.activity_passcode_reset);
            final TextView passcode_field = (TextView) findViewById(R.id.passcode);
            final TextView confirm_field = (TextView) findViewById(R.id.confirm);
            FloatingActionButton next = (FloatingActionButton) findViewById(R.id.reset_passcode);
            if (next != null) {
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (passcode_field != null && confirm_field != null) {
                            String passcode = passcode_field.getText().toString();
                            String confirm = confirm_field.getText().toString();
                            // Only both fields empty gets the empty message; a single empty field
                            // falls through to validation and gets the length or mismatch message.
                            if (passcode.isEmpty() && confirm.isEmpty()) {
                                Snackbar.make(view, getString(R.string.passcode_is_empty), Snackbar.LENGTH_SHORT).show();
                            } else if (validatePasscode(passcode, confirm)) {
                                SimpleAuthManager.storePasscode(passcode, PasscodeResetActivity.this);
                                Snackbar.make(view, getString(R.string.reset_message_success), Snackbar.LENGTH_SHORT).show();
                                // Removing the stored token makes it single-use: a later launch
                                // with the same token finds nothing stored and finishes at once.
                                resetConfig();
                                if (shouldLaunchMainActivity) {
                                    Intent main = new Intent(PasscodeResetActivity.this, MainActivity.class);
                                    startActivity(main);
                                }
                                finish();
                            } else {
                                // A short passcode is reported as too short even if the fields
                                // also differ, so "12" and "99" show the minimum-length message.
                                if (passcode.length() < PASSCODE_MIN_SIZE) {
                                    Snackbar.make(view, getString(R.string.setup_passcode_minimum_text), Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(view, getString(R.string.setup_passcode_notmatch_text), Snackbar.LENGTH_SHORT).show();
                                }
                                // Both fields are emptied after any failed check so the user
                                // re-enters the pair.
                                passcode_field.setText("");
                                passcode_field.clearComposingText();
                                confirm_field.setText("");
                                confirm_field.clearComposingText();
                            }
                        }
                    }
                });
            }
        } else {
            finish();
        }
    }

    /**
     * The link is checked first and the extra second; both compare against the same stored token
     * and fail when none is stored.
     */
    private boolean isResetTokenValid() {
        // Handle Intent
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = getIntent().getData();
            if (uri != null && uri.getHost().equals(FORGOT_PASSWORD_DOMAIN)) {
                String token = uri.getQueryParameter("token");
                if (token != null) {
                    String token_preferences = mPreferences.getString("passcode_reset_token", null);
                    if (token_preferences != null && token.equals(token_preferences)) {
                        shouldLaunchMainActivity = true;
                        return true;
                    }
                }
            }
        }
        String token = getIntent().getStringExtra("token");
        if (token != null) {
            String token_preferences = mPreferences.getString("passcode_reset_token", null);
            if (token_preferences != null && token.equals(token_preferences)) {
                shouldLaunchMainActivity = false;
                return true;
            }
        }
        return false;
    }

    private void resetConfig() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove("APP_FIRST_TIME");
        editor.remove("passcode_reset_token");
        editor.apply();
    }

    /**
     * Requires equal strings of at least PASSCODE_MIN_SIZE characters, so "1234" twice passes and
     * "123" twice fails.
     */
    private boolean validatePasscode(String passcode, String confirm) {
        return passcode.equals(confirm) && passcode.length() >= PASSCODE_MIN_SIZE;
    }

}
