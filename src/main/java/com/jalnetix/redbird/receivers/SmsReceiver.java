/*
 * Reads incoming SMS messages and treats the first word as a numeric passcode command. When
 * SimpleAuthManager accepts the passcode, a bare passcode or a message containing the template
 * postfix makes SimpleLocationManager reply to the sender with the location. Otherwise the second
 * word picks WIPE, BACKUP or LOCK. That command runs through DeviceManager only when device
 * management is active and its own preference allows it, and SimpleSmsManager reports the outcome
 * to the sender. onReceive must fill the context and preferences fields before
 * verifyIfCommandRequested reads them.
 */
package com.jalnetix.redbird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.jalnetix.dm.DeviceManager;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.auth.SimpleAuthManager;
import com.jalnetix.redbird.communication.SimpleSmsManager;
import com.jalnetix.redbird.location.SimpleLocationManager;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Inclusive bounds on the passcode length in digits: 4 to 8.
     */
    private static final int MAX_COMMAND_SIZE = 8;
    private static final int MIN_COMMAND_SIZE = 4;
    /**
     * Both fields are set in onReceive for each broadcast and read by verifyIfCommandRequested.
     */
    private Context context;
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        /**
         * Recogemos la informacion del mensaje recibido
         */
        final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

        if(intent.getAction().equals(SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String msg_from = "";
            String msg_body = "";
            if(bundle != null){
                try{
                    // "pdus" holds one raw PDU per part of a multipart SMS. The parts' bodies are
                    // concatenated in order, and the sender address of the last part is kept.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for(int i=0; i<msgs.length; i++){
                        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        msg_from = msgs[i].getOriginatingAddress();
                        msg_body += msgs[i].getMessageBody();

                        // The fields are assigned inside the loop, so at least one PDU must be
                        // present for them to be set before the command check.
                        this.context = context;
                        preferences = context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", context.MODE_PRIVATE);

                    }
                    verifyIfCommandRequested(msg_from, msg_body);

                }catch(Exception e){
                    // Any failure, such as a missing "pdus" extra failing on .length, ends
                    // processing with only a stack trace.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Verifica sí existe algún comando
     */
    private void verifyIfCommandRequested(String from, String sms) {
        // A limit of 3 yields at most three pieces: passcode, command word, and the untouched
        // rest. For example, "1234 lock now please" becomes ["1234", "lock", "now please"].
        String[] word = sms.trim().split(" ", 3);

        if (word.length > 0) {
            String chunk = word[0].trim();
            int size = chunk.length();

            // Non-commands are dropped silently. For example, "123" is too short and "12a4" has a
            // letter, while "123456" goes on to the passcode check.
            if ((size >= MIN_COMMAND_SIZE && size <= MAX_COMMAND_SIZE) && TextUtils.isDigitsOnly(chunk)) {

                if (SimpleAuthManager.verifyPasscode(chunk, context)) {

                    if (word.length < 2) {
                        // A message made only of the passcode asks for the location. The reply
                        // goes to the sender.
                        SimpleLocationManager.requestLocation(from, context, true );

                    } else if (sms.contains(context.getString(R.string.sms_template_postix))) {
                        // Any message containing the template postfix also counts as a location
                        // request. This is checked before device commands, so such a message never
                        // reaches them.
                        SimpleLocationManager.requestLocation(from, context, true );

                    } else if (preferences.getBoolean("device_manager_active", false) &&  word.length > 1) {

                        DeviceManager dm = new DeviceManager(context);
                        // Commands ignore case, so "wipe" and "Wipe" both become WIPE.
                        String data = word[1].toUpperCase().trim();

                            // wipe device request process
                            if (data.equals("WIPE")) {

                                // Wipe is off unless the "wipe" preference is true, in which case
                                // the sender only gets a refusal. When wipe is allowed, the
                                // confirmation goes out before the wipe starts.
                                if (preferences.getBoolean("wipe", false)) {
                                    new SimpleSmsManager(context).sendAction(from, data,true);
                                    dm.wipeDevice();

                                } else {
                                    new SimpleSmsManager(context).sendAction(from, data,false);
                                }

                            } else if (data.equals("BACKUP")) {
                                // backup related process
                                if (preferences.getBoolean("backup", true)) {
                                    // Backup and lock default to allowed when their preference is
                                    // absent. A successful backup sends no message.
                                    dm.backup();
                                } else {
                                    new SimpleSmsManager(context).sendAction(from, data,false);
                                }
                            } else if (data.equals("LOCK")) {
                                if (preferences.getBoolean("lock", true)) {
                                    // Unlike wipe, the lock confirmation is sent after the lock
                                    // call.
                                    dm.lockDevice("string");
                                    new SimpleSmsManager(context).sendAction(from, data,true);
                                } else {
                                    new SimpleSmsManager(context).sendAction(from, data,false);
                                }
                            }


                    } else {
                        // Reached only when device management is inactive; word[1] exists because
                        // the one-word case returned earlier. Only the three known commands get a
                        // "no device manager" reply.
                        String data = word[1].toUpperCase().trim();
                        if (data.equals("LOCK") ||
                                data.equals("BACKUP") ||
                                data.equals("WIPE")) {
                            new SimpleSmsManager(context).sendNoDM(from, data);
                        }
                    }
                }
            }






        }
    }




}
