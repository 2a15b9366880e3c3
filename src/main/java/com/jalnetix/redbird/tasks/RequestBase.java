/*
 * Sends a GET to a backend path with query parameters built from parallel name and value arrays,
 * showing a progress dialog, then reports the result with a toast. doInBackground returns "1" only
 * for HTTP 200 with a fully read body and "0" otherwise. The path constants end in "?" because
 * getAbsoluteUrl appends the parameters right after them.
 */
package com.jalnetix.redbird.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalnetix.redbird.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Task for executing a request to the backend.
 */
public class RequestBase  extends AsyncTask<String, Void, String> {

    public static final String URL_REGISTER ="/register?";
    public static final String URL_GET_FENCES ="/getFences?";
    public static final String URL_GET_GROUPS ="/getFences?";
    public static final String URL_SET_GROUPS ="/saveGroup?";
    /**
     * The "redbird.backend" system property overrides the base address, and the default applies
     * otherwise.
     */
    private static final String URL_BACKEND = System.getProperty("redbird.backend", "https://api.example/ws");

    private Context context;
    private ProgressDialog progress;
    /**
     * The arrays are parallel: values[i] is the value for param[i], so values must be at least as
     * long as param.
     */
    private String[] param;
    private String[] values;

    /**
     * Creates a RequestBase object for a request with the given
     * query parameter names and values.
     */
    public RequestBase(Context context, String[] param, String[] values){
        this.context = context;
        this.param = param;
        this.values = values;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.loading_route));
        progress.setIndeterminate(false);
        progress.setCancelable(true);
        progress.show();
    }

    @Override
    protected String doInBackground(String... urlParams) {
        HttpURLConnection httpCon = null;

        try {
            // urlParams[0] is a path such as URL_REGISTER, joined to the base address and
            // parameters.
            URL server = new URL (getAbsoluteUrl(urlParams[0],param,values) );
            httpCon = (HttpURLConnection) server.openConnection();
            httpCon.setRequestMethod("GET");

            String line;
            // For error statuses getInputStream throws, which lands in the catch and yields "0".
            // The reader uses the default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            StringBuilder responseOutput = new StringBuilder();
            while ((line = br.readLine()) != null) {
                responseOutput.append(line);
            }
            br.close();

            int status = httpCon.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                //Get Response
                System.out.println(" *** result: "+responseOutput);
                // The response body is only printed, and callers receive just the "1" marker.
                return "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        progress.dismiss();
        // Only the exact string "1" counts as success.
        if(result.equals("1")){
            context.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", context.MODE_PRIVATE);

            Toast.makeText(context, context.getString(R.string.forgot_passcode_toast_success), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context, context.getString(R.string.forgot_passcode_toast_fail), Toast.LENGTH_SHORT).show();
        }
    }



    private static String getAbsoluteUrl(String url, String[] param, String[] values) {
        String params = "";
        int n = param.length;
        for(int i = 0; i < n; i++){
            // Only values are encoded, and every pair ends with "&". For example, "/register?"
            // with param {"a","b"} and values {"x y","1"} gives base + "/register?a=x%20y&b=1&".
            // An empty param array gives just base + "/register?".
            params = params+param[i]+"="+Uri.encode(values[i])+"&";
        }
        System.out.println("**** "+URL_BACKEND + url + params);
        return URL_BACKEND + url + params;
    }

}
