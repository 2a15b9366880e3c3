/*
 * Posts a forgot-passcode request body to the server off the UI thread while a progress dialog is
 * shown. It stores the reset token only when the server's JSON reply reports success. onPreExecute
 * creates the dialog that onPostExecute dismisses, so the task must run through execute. The
 * caller passes the already-formed request body as the first execute argument, while the token
 * given to the constructor is what gets saved.
 */
package com.jalnetix.redbird.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.model.JsonResult;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Task for executing forgot_passcode request to the server through POST request.
 */
public class ForgotPasscodeTask extends AsyncTask<String, Void, Boolean> {

    /**
     * The "redbird.forgot" system property overrides the endpoint, and the default applies
     * otherwise.
     */
    public static final String SERVER_URL = System.getProperty("redbird.forgot", "https://www.service.example/forgot.php");
    private Context context;
    private String token;
    private ProgressDialog progress;

    /**
     * Creates a ForgotPasscodeTask object for placing a forgot passcode
     * POST request to the server.
     *
     * @param context
     *            Context object that calls the task.
     * @param token
     *            String containing a token that represents the new passcode reset.
     */
    public ForgotPasscodeTask(Context context, String token){
        this.token = token;
        // The context must be able to host a dialog, since onPreExecute shows one with it.
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.forgot_passcode_wait_dialog));
        progress.setIndeterminate(false);
        progress.setCancelable(true);
        progress.show();
    }

    @Override
    protected Boolean doInBackground(String... urlParams) {
        boolean result = false;
        HttpURLConnection httpCon = null;

        try {
            // The string is written as the request body exactly as given, with no encoding applied
            // here.
            String urlParameters = urlParams[0];

            URL server = new URL(SERVER_URL);
            httpCon = (HttpURLConnection) server.openConnection();
            httpCon.setDoOutput(true);
            // Fixed-length streaming needs the exact byte count. Both this call and the write use
            // the platform default charset, so the declared length matches the bytes sent.
            httpCon.setFixedLengthStreamingMode(urlParameters.getBytes().length);
            //use a post method
            OutputStream out = new BufferedOutputStream(httpCon.getOutputStream());
            out.write(urlParameters.getBytes());
            out.flush();
            out.close();

            // Any status other than 200 skips parsing and leaves the result false.
            int status = httpCon.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                //Get Response
                InputStream is = httpCon.getInputStream();

                Reader reader = new InputStreamReader(is, "UTF-8");
                // A body that fails to parse, or parses to null, ends in the catch below, so the
                // result stays false.
                JsonResult status_response =new Gson().fromJson(reader,JsonResult.class);
                result = status_response.send;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpCon != null) {
                // The finally block releases the connection on every path, including failures.
                httpCon.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog is dismissed before either toast, on success and on failure.
        progress.dismiss();
        if(result){
            // On success only, the constructor's token is kept under passcode_reset_token in the
            // shared private preferences. A failed request leaves any earlier token in place.
            SharedPreferences prefs = context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", context.MODE_PRIVATE);
            prefs.edit().putString("passcode_reset_token", token).apply();
            Toast.makeText(context, context.getString(R.string.forgot_passcode_toast_success), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context, context.getString(R.string.forgot_passcode_toast_fail), Toast.LENGTH_SHORT).show();
        }
    }
}
