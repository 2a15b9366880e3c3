/*
 * Builds SMS texts from string resources, stored preferences and locations, and sends each one
 * through sendSMS with the platform's default SmsManager. Every public send method ends in
 * sendSMS. sendSOS asks SimpleLocationManager for a location first, and sendInvitation and
 * sendAskLocation put the stored user name into their template. The two geozone constants are
 * matched in sendAction but pick no text.
 */
package com.jalnetix.redbird.communication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.SmsManager;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.location.SimpleLocationManager;

public class SimpleSmsManager {

    public static final String INTO_GEOZONE = "into";
    public static final String OUTTO_GEOZONE = "out";

    /**
     * Needed for the string resources, the preferences and the PendingIntents in sendSMS.
     */
    private Context context;

    public SimpleSmsManager(Context context){
        this.context = context;
    }

    public void sendLocation(Location location, String number, boolean currentLocation) {
        String prefix  = this.context.getString(R.string.sms_template_prefix);
        String postfix = this.context.getString(R.string.sms_template_postix);

        String update = this.context.getString(R.string.sms_template_last_location);

        String message;

        if(location != null) {
            // When currentLocation is false, the text opens with the last-location line. When it
            // is true, the text closes with the postfix.
            if(!currentLocation){
                message = update + " " + prefix + locationToString(location);
            }else{
                message = prefix + locationToString(location) + " " + postfix;
            }
        } else {
            message = this.context.getString(R.string.sms_template_never_location);
        }

        sendSMS(number, message);
    }

    public void sendInvitation(String dest){
        String message = this.context.getString(R.string.sms_template_send_invitation);
        SharedPreferences mPreferences  = context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);
        String name = mPreferences.getString("user_name", "User");
        // The invitation template takes the stored user name, or "User" when none is stored.
        message = String.format(message, name);
        sendSMS(dest, message);
    }

    /**
     * Joins a fixed "17/" lead with latitude and longitude, each cast to float first, so only
     * about seven significant digits survive. For example, 40.4168 and -3.7038 give
     * "17/40.4168/-3.7038".
     */
    private String locationToString(Location location){
        return "17/" + Float.toString((float) location.getLatitude()) + "/" + Float.toString((float) location.getLongitude());
    }

    public void sendNoDM(String number,String requestSMS){
        // An unmatched request keeps this single space, and it is still sent.
        String toSend= " ";
        switch(requestSMS){
            case "WIPE":
                toSend = this.context.getString(R.string.no_dm_wipe);
                break;
            case "BACKUP":
                toSend = this.context.getString(R.string.no_dm_backup);
                break;
            case "LOCK":
                toSend = this.context.getString(R.string.no_dm_lock);
                break;
            default:
                break;
        }
        sendSMS(number, toSend);
    }

    /**
     * For WIPE, BACKUP and LOCK, state picks the action text when true and the settings text when
     * false. The geozone values and any other request send a single space.
     */
    public void sendAction(String number, String requestSMS, boolean state) {
        String toSend= " ";
        switch(requestSMS){
            case "WIPE":
                if(state){
                    toSend = this.context.getString(R.string.sms_template_smartphone_wipe);
                }else{
                    toSend = this.context.getString(R.string.sms_template_smartphone_wipe_settings);
                }
                break;
            case "BACKUP":
                if(state){
                    toSend = this.context.getString(R.string.sms_template_smartphone_backup);
                }else{
                    toSend = this.context.getString(R.string.sms_template_smartphone_backup_settings);
                }
                break;
            case "LOCK":
                if(state){
                    toSend = this.context.getString(R.string.sms_template_smartphone_lock);
                }else{
                    toSend = this.context.getString(R.string.sms_template_smartphone_lock_settings);
                }
                break;
            case INTO_GEOZONE:
                break;
            case OUTTO_GEOZONE:
                break;
            default:
                break;
        }
        sendSMS(number, toSend);
    }

    public void sendSMS(String number, String text){
        // Both PendingIntents use request code 0 and carry only an action, so the "SMS_SENT" and
        // "SMS_DELIVERED" broadcasts report the outcome to any receiver listening for them.
        SmsManager sms = SmsManager.getDefault();
        try {
            PendingIntent sentPI = PendingIntent.getBroadcast(this.context, 0, new Intent("SMS_SENT"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(this.context, 0, new Intent("SMS_DELIVERED"), 0);
            sms.sendTextMessage(number, null, text, sentPI, deliveredPI);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public void sendSimAlert(String number, String sim) {
        String message = this.context.getString(R.string.sms_template_change_sim) + " " + sim;
        try {
            // Blocks the calling thread for 15 seconds before sending. If interrupted, it restores
            // the flag and sends the alert at once.
            Thread.sleep(15000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }

        sendSMS(number, message);
    }

    public void sendSOS(String number, boolean safe){
        String prefix  = this.context.getString(R.string.sms_template_prefix);

        String message;
        Location location = SimpleLocationManager.requestLocation(this.context);
        // With no location yet, the "never located" text takes the link's place.
        String link = location != null ? prefix + locationToString(location) : this.context.getString(R.string.sms_template_never_location);

        // safe picks the reassuring text over the alert text. Both carry the location link.
        if(safe) {
            message = "Hello, I am fine. I will send you a SMS with my location " + link;
        } else {
            message = "This is a self-generate SMS, maybe this person its in danger. RedBird will set you a location " + link;
        }
        sendSMS(number, message);
    }

    public void sendAskLocation(String number, String passcode){
        String postfix = this.context.getString(R.string.sms_template_postix);
        SharedPreferences mPreferences  = context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);

        String name = mPreferences.getString("user_name", "User");

        // The passcode leads the message, then the template formatted with the stored user name,
        // then the postfix, all joined by spaces.
        String rawMessage = passcode + " " + this.context.getString(R.string.sms_template_ask_location);
        String message = String.format(rawMessage, name) + " " + postfix;

        sendSMS(number, message);
    }


}
