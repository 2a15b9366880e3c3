/*
 * A PIN lock screen built on AppLockActivity that also works as an alarm. When launched with an
 * "extra" string, it wakes the device, plays the default alarm sound and starts a 30-second
 * countdown. Entering the right PIN in time stops the sound and sends an SOS with the flag true;
 * if time runs out, an SOS goes out with the flag false and the screen closes. mMediaPlayer marks
 * that an alarm is under way, and onPinSuccess and onDestroy act only when it is set. The
 * forgot-passcode path sends a short token and the stored user email through ForgotPasscodeTask,
 * then opens PasscodeResetActivity with the token the user types.
 */
package com.jalnetix.pinlock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.devicemanagerRB.R;
import com.google.gson.Gson;
import com.jalnetix.pinlock.managers.AppLockActivity;
import com.jalnetix.redbird.activities.PasscodeResetActivity;
import com.jalnetix.redbird.communication.SimpleSmsManager;
import com.jalnetix.redbird.tasks.ForgotPasscodeTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Custom Lock Screen which extends {@link AppLockActivity}
 */



public class CustomPinActivity extends AppLockActivity {



    /**
     * Loaded lazily by showForgotDialog, sendToken and getPinLength; onPinSuccess and the
     * countdown read it without loading it first.
     */
    private SharedPreferences preferences;
    /**
     * Non-null from the first alarm onward, even when the alarm volume is zero and nothing plays.
     */
    private MediaPlayer mMediaPlayer;
    private CountDownTimer countTimer;
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onResume() {

        Intent intent = getIntent();
        if (intent != null) {
            // A non-null "extra" string marks an alarm launch. The screen shows over the keyguard,
            // turns on, plays an alarm and starts the SOS countdown, once for the screen.
            if (intent.getStringExtra("extra") != null && mMediaPlayer == null) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

                // A partial wake lock keeps the CPU running so the countdown can finish and send
                // the SOS; onDestroy releases it.
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Incoming Call");
                mWakeLock.acquire();

                Uri alert = getAlarmUri();
                playSound(this, alert);


                sosTimer();

            }
        }
        super.onResume();
    }

    /**
     * The alarm's countdown, player and wake lock end with the screen.
     */
    @Override
    protected void onDestroy() {
        if (mMediaPlayer != null) {
            // countTimer and mWakeLock are created in the same onResume branch as mMediaPlayer, so
            // both are set whenever it is.
            countTimer.cancel();
            mMediaPlayer.release();
            mWakeLock.release();
        }
        super.onDestroy();
    }



    @Override public void showForgotDialog() {

        if (preferences == null)
            preferences = getSharedPreferences("R32dsg#$%^&($#QERTF@$%",Context.MODE_PRIVATE);
        // When a reset token is already stored, the user is asked to type it in; otherwise the
        // dialog offers to send one.
        if (preferences.contains("passcode_reset_token")) {
            showTokenSentDialog();
        } else {
            showSendTokenDialog();
        }
    }

    private void showSendTokenDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.forgot_passcode_dialog_title));
        dialogBuilder.setMessage(getString(R.string.forgot_passcode_dialog_content));
        dialogBuilder.setPositiveButton(getString(R.string.forgot_passcode_dialog_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Each confirm generates a new token rather than reusing an earlier one.
                        sendToken(generateToken());
                        dialog.cancel();
                    }
                });
        dialogBuilder.setNegativeButton(getString(R.string.forgot_passcode_dialog_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        dialogBuilder.create().show();

    }

    private void showTokenSentDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.forgot_passcode_dialog_title));
        alertDialogBuilder.setMessage(getString(R.string.forgot_passcode_dialog_content_token_sent));
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.passcode_reset_input_token, null);
        final EditText input = (EditText) promptsView.findViewById(R.id.input_token);

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setPositiveButton(getString(R.string.forgot_passcode_dialog_accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The typed text goes to PasscodeResetActivity as the "token" extra with
                        // no check here, even when it is empty.
                        String token = input.getText().toString();
                        Intent resetIntent = new Intent(CustomPinActivity.this, PasscodeResetActivity.class);
                        resetIntent.putExtra("token", token);
                        startActivity(resetIntent);
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setNeutralButton(getString(R.string.forgot_passcode_dialog_resend),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Resend generates a new token, so the value sent differs from the first
                        // one.
                        sendToken(generateToken());
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.forgot_passcode_dialog_decline),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.create().show();
    }

    private String generateToken() {
        // Keeps the first dash-separated group of a random UUID, which is 8 hex digits; for
        // example, "3f2a9c1e-7b4d-..." gives "3f2a9c1e".
        return UUID.randomUUID().toString().split("-")[0];
    }

    private void sendToken(String token) {
        if (preferences == null)
            preferences = getSharedPreferences("R32dsg#$%^&($#QERTF@$%",Context.MODE_PRIVATE);
        // The email is null when none is stored, and that null goes into the map.
        String email = preferences.getString("user_email",null);

        HashMap<String, String> map = new HashMap<>();
        map.put("email", email);
        map.put("token", token);
        // The request body is a JSON object with "email" and "token" keys, and the token is also
        // passed to the task's constructor.
        String query = new Gson().toJson(map);

        new ForgotPasscodeTask(this, token)
                .execute(query);
    }

    @Override
    public void onPinFailure(int attempts) {
    }

    @Override
    public void onPinSuccess(int attempts) {

        // A correct PIN stops an alarm only while one is under way: the sound stops, the countdown
        // is cancelled and an SOS goes out with the flag true. Outside an alarm, a correct PIN
        // does nothing here.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            countTimer.cancel();
            SimpleSmsManager smsManager = new SimpleSmsManager(this);
            smsManager.sendSOS(preferences.getString("emergency_num", ""), true);
        }
    }

    @Override
    public int getPinLength() {
        if (preferences == null)
            preferences = getSharedPreferences("R32dsg#$%^&($#QERTF@$%",Context.MODE_PRIVATE);
        // Uses the stored "passcode_length" and falls back to the base class's length when none is
        // saved.
        return preferences.getInt("passcode_length", super.getPinLength());
    }


    private void playSound(Context context, Uri alert) {
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // When the alarm stream is muted, the player is never prepared or started, yet the
            // countdown still runs and the SOS still goes out.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (IOException e) {

            System.out.println("OOPS");
        }
    }


    //Get an alarm sound. Try for an alarm. If none set, try notification,
    //Otherwise, ringtone.
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        // Null when no default alarm, notification or ringtone is set.
        return alert;
    }

    private void sosTimer() {
        // The timer runs 30000 ms and ticks every 1000 ms, and the ticks are unused. It ends by
        // sending SOS and closing the screen unless onPinSuccess or onDestroy cancels it first.
        countTimer = new CountDownTimer(30000, 1000) {// 30 seconds
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mMediaPlayer.stop();
                SimpleSmsManager smsManager = new SimpleSmsManager(CustomPinActivity.this);
                smsManager.sendSOS(preferences.getString("emergency_num", ""), false);
                // finish leads to onDestroy, which cancels the already-ended timer and releases
                // the player and wake lock.
                finish();
            }
        }.start();
    }

}
