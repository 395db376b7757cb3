/*
 * Runs one HTTP request per instance on a background AsyncTask and hands the response body back
 * through AsyncTaskCompleteListener. The constructor starts the work at once: if the network check
 * fails it reports a fixed message instead; otherwise the task sends a GET, or a form-encoded POST
 * built from the map. POSTs carry a bearer token kept in default SharedPreferences; when none is
 * stored, or the server replies with its authorization-denied text, a token is fetched and the
 * request repeated once. The last status code is kept in responsecode and passed to the listener
 * together with requestCode.
 */
package com.priberel.mdrecharge.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RequestApiController {

    private Context context;
    private String method;
    /**
     * When true, a non-cancelable progress dialog is shown for the request and dismissed after the
     * result is delivered.
     */
    private boolean requestLoading;
    /**
     * Passed back unchanged to the listener so one callback can tell requests apart.
     */
    private int requestCode;
    private AsyncTaskCompleteListener listener;
    /**
     * Holds the target under "url" plus the form fields; this is the caller's own map, so the
     * caller's map loses "url" once the task runs.
     */
    private Map<String, Object> map;
    /**
     * Written by each HTTP call and read in onPostExecute; stays 0 when no call returns a status,
     * for example when offline.
     */
    int responsecode=0;
    SharedPreferences pref;
    /**
     * Connection and read timeouts in milliseconds, applied only in the GET branch.
     */
    int timeoutConnection = 6000;
    int timeoutSocket = 8000;
    private String message;

    public RequestApiController(Context context,
                                Map<String, Object> map,
                                boolean requestLoading, int requestCode,
                                String method) {

        // Passes no listener, so the context itself must implement AsyncTaskCompleteListener.
        this(context, map, requestLoading, requestCode, method, null);
    }

    public RequestApiController(Context context,
                                Map<String, Object> map,
                                boolean requestLoading, int requestCode,
                                String method, AsyncTaskCompleteListener listener) {
        this(context, map, requestLoading, requestCode, method, listener, null);
    }


    public RequestApiController(Context context,
                                Map<String, Object> map,
                                boolean requestLoading, int requestCode,
                                String method,
                                AsyncTaskCompleteListener listener,
                                String message) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        this.map = map;
        this.context = context;
        this.requestLoading = requestLoading;
        this.requestCode = requestCode;
        this.method = method;
        this.message = message;
        if (listener != null) {
            this.listener = listener;
        } else {
            // A context that does not implement the interface fails here with ClassCastException.
            this.listener = (AsyncTaskCompleteListener) context;
        }
        // Requires map to hold a non-null "url"; a missing entry throws NullPointerException from
        // the constructor.
        if (Appconstant.isNetworkAvailable(context))
            new AsyncHttpRequest().execute(map.get("url").toString());
        else {
            Appconstant.Showtoast(context,"Network connection not found");
            if (requestLoading)
                this.listener.onTaskCompleted("Network connection not found", requestLoading, requestCode, responsecode);
            this.listener.onTaskCompleted("Network connection not found", requestLoading, requestCode, responsecode);
        }
    }

    // Fetches a fresh access token, stores it, then retries the original request.
    private String calltoken(String url){
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            String strurl = Appconstant.Token;
            L.e("URL->" + strurl);
            map.put("url", strurl);
            // Password-grant form fields; getpost sends them form-encoded to the token endpoint,
            // with whatever token is currently stored as the bearer header.
            map.put("grant_type", "password");
            map.put("userName", "YOUR_API_USERNAME");
            map.put("password", "YOUR_API_PASSWORD");
            String responsebody = getpost(strurl, map);
            // The token is saved only when the reply mentions access_token; otherwise the stored
            // value is left unchanged and the retry below still runs.
            if (responsebody.contains("access_token")) {
                JSONObject JsonObject = new JSONObject(responsebody);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("token", JsonObject.getString("access_token"));
                editor.commit();
            }
            // Retries with this.map, the caller's fields minus "url", not the local token map.
            responsebody = getpost(url, this.map);
            return responsebody;
        } catch (Exception e) {

        }
        // Any exception, including a JSON parse failure, yields an empty body.
        return "";
    }
    class AsyncHttpRequest extends AsyncTask<String, Void, String> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            // A failure to build or show the dialog is only printed; the request still runs.
            if (requestLoading)
                try {
                    pDialog = new ProgressDialog(context);
                    if (message != null)
                        pDialog.setMessage(message);
                    else
                        pDialog.setMessage("Loading...");
                    pDialog.setCancelable(false);
                    pDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String responseBody = "";
            // The address already arrived in urls[0], so it is dropped from the fields before
            // either branch runs.
            map.remove("url");
            try {
                // Any method other than M_GET, including M_POST, takes the POST branch; a null
                // method throws inside the try and yields an empty body.
                if (method.equals(Appconstant.M_GET)) {
                    HttpGet httpGet = new HttpGet(urls[0]);
                    L.v("URL:" + urls[0]);
                    // The GET branch sends only the URL; map fields are not added to it.
                    httpGet.addHeader("Content-type", "application/json");
                    httpGet.addHeader("Accept", "application/json");
                    HttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
                    HttpClient httpclient = new DefaultHttpClient(httpParams);
                    HttpResponse response = httpclient.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    responsecode = statusLine.getStatusCode();
                    L.v("status code:" + statusLine.getStatusCode());
                    responseBody = EntityUtils.toString(response.getEntity());
                } else {
                    // An empty stored token means none has been fetched yet, so the token call
                    // runs first and its retry supplies the body.
                    if (pref.getString("token", "").equals("")) {
                        responseBody = calltoken(urls[0]);
                        L.e("responseBody:" + responseBody);
                    } else {
                        L.e("URL->" + urls[0]);
                        responseBody = getpost(urls[0], map);
                        L.e("responseBody:" + responseBody);
                        // This denial text clears the token and triggers one refresh and retry; a
                        // second denial is returned as the body.
                        if (responseBody.contains("Authorization has been denied for this request.")) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("token", "");
                            editor.commit();
                            responseBody = calltoken(urls[0]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Empty string on any failure; this method never returns null.
            return responseBody;
        }

        @Override
        protected void onPostExecute(String response) {
            // doInBackground never returns null, so the listener always runs, possibly with an
            // empty string.
            if (response != null)
                try {
                    listener.onTaskCompleted(response, requestLoading, requestCode, responsecode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            // The dialog is dismissed only after the listener has run.
            if (requestLoading && pDialog != null && pDialog.isShowing())
                try {
                    pDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            super.onPostExecute(response);
        }
    }

    public interface AsyncTaskCompleteListener {
        /**
         * result is the raw response body, or the offline message; responseCode is 0 when no
         * status was received.
         */
        void onTaskCompleted(String result, boolean isProgress, int requestCode, int responseCode);
    }

    /**
     * Posts map as an application/x-www-form-urlencoded body with the stored token as the bearer
     * header, records the status in responsecode and returns the body, or "" on any exception.
     */
    public String getpost(String url, Map<String, Object> map) {
        try {
            HttpPost httppost = new HttpPost(url);
            httppost.addHeader("Authorization", "Bearer " + pref.getString("token", ""));
            HttpClient httpclient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // str is only built for the log line below and is never sent. Example: fields a=1 and
            // b="" in that iteration order give url + "a=1&b=", with no ampersand after the last
            // key.
            StringBuilder str = new StringBuilder();
            str.append(url);
            int no = 0;
            for (String key : map.keySet()) {
                no++;
                if (map.size() == no) {
                    if (map.get(key) == null || map.get(key).equals(""))
                        str.append(key + "=");
                    else
                        str.append(key + "=" + map.get(key));
                } else {
                    if (map.get(key) == null || map.get(key).equals(""))
                        str.append(key + "=" + "&");
                    else
                        str.append(key + "=" + map.get(key) + "&");
                }
                // Each value is cast to String, so a non-string value throws ClassCastException
                // and getpost returns "".
                nameValuePairs.add(new BasicNameValuePair(key, (String) map.get(key)));
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            L.e("URL:" + str.toString());
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            responsecode = statusLine.getStatusCode();
            L.e("status code:" + statusLine.getStatusCode());
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the BufferedReader
         * return null which means there's no more data to read. Each line will
         * appended to a StringBuilder and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line gets a newline, so "a\r\nb" becomes "a\nb\n"; the reader uses the
                // platform default charset, and the stream is closed even when reading fails.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
