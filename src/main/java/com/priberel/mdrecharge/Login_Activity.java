/*
 * Drives the sign-in screen, which has two modes. In GPRS mode the app checks a username and
 * password against a remote page. In SMS mode it only stores a keyword and gateway and moves on.
 * onCreate registers for push messages through GCMRegistrar, restores earlier choices from the
 * "mdrecharge" preferences and wires up the radio group and sign-in button. For GPRS, validateUser
 * starts a worker thread that runs loginUser, which sets retVal and isConntected. It then posts to
 * a Handler on the UI thread, which parses the reply, sends the push ID through UpdateDeviceId and
 * opens MainActivity when the balance is positive.
 */
package com.priberel.mdrecharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.priberel.mdrecharge.Utils.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Login_Activity extends Activity implements View.OnClickListener {

    Button btnSignIn;
    EditText txtUsername, txtPassword,txtKeyword,txtGateway;
    SharedPreferences prefs;
    PrechargeApplication app;
    RadioGroup GprsSms;
    /**
     * Progress dialog shown while the login thread runs; it is set to null once dismissed, so
     * onPause and the Handler both check it before dismissing.
     */
    ProgressDialog pDialog;
    Handler handler;
    Thread thread;
    PrechargeApplication aController;
    /**
     * Written by the worker thread in loginUser and read by the Handler after its message arrives;
     * true only when an HTTP reply body was read in full.
     */
    boolean isConntected;
    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";

    /**
     * validateUser copies username and password from the fields, so the worker thread and
     * UpdateDeviceId both use the values as they were at sign-in.
     */
    private String username = "", password = "", usertype = "";
    private double balance = 0.0;
    Context context;
    String ver = "";
    String TAG = "Response";
    /**
     * Raw reply body set by loginUser; the Handler strips HTML from it and overwrites it in place.
     */
    String retVal;
    /**
     * Request code that ties onRequestPermissionsResult back to the contacts request made in
     * onStart.
     */
    private static final int read_contacts = 1 ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context   = this;
         // Fetched before anything else because the connectivity check and the message receiver
         // both use it.
         aController = (PrechargeApplication) getApplicationContext();
        // Check if Internet present
        if (!aController.isConnectingToInternet()) {
            // Internet Connection is not present
            aController.showAlertDialog(Login_Activity.this, "Internet Connection Error",
                    "Please connect to Internet connection", false);
            // stop executing code by return
            return;
        }

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(this);

        // Registered only when a connection is present; onDestroy unregisters it inside a try
        // block because the early return above can skip this line.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.priberel.mdrecharge.utilsgcm.DISPLAY_MESSAGE"));


        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(this);
        // Kept in deviceId so UpdateDeviceId can send it after a successful login; it is empty
        // until registration has finished.
        deviceId = regId;

        Log.d("Regid", regId);
        Log.e("Regid", regId);

        // Check if regid already presents
        if (regId.equals("")) {
            // Registration is not present, register now with GCM
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                // Skips registration.
                Toast.makeText(getApplicationContext(),
                        "Already registered with GCM Server", Toast.LENGTH_LONG)
                        .show();
            } else {
                // Try to register again, but not in the UI thread.
                // It's also necessary to cancel the thread onDestroy(),
                // hence the use of AsyncTask instead of a raw thread.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }

                };
                // Held in mRegisterTask so onDestroy can cancel it; onPostExecute clears the
                // reference when the task ends.
                mRegisterTask.execute(null, null, null);
            }
        }






        app = (PrechargeApplication) getApplication();

        btnSignIn = (Button) findViewById(R.id.btnLogin);
        txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtKeyword = (EditText) findViewById(R.id.txtLoginKeyword);
        txtGateway = (EditText) findViewById(R.id.txtLoginGateway);



        // Reads the fields before they are filled from preferences, so validateUser reads them
        // again before any use.
        username = txtUsername.getText().toString();
        password = txtPassword.getText().toString();

        GprsSms  = (RadioGroup) findViewById(R.id.LoginGprsSms);
        // Switching mode toggles which pair of fields is visible: GPRS shows username and
        // password, SMS shows keyword and gateway. The match is on the button's displayed text, so
        // renaming the labels changes this logic.
        GprsSms.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                String selectedType = ((RadioButton) findViewById(checkedId))
                        .getText().toString();

                if (selectedType.equals("GPRS")){
                    txtUsername.setVisibility(View.VISIBLE);
                    txtPassword.setVisibility(View.VISIBLE);
                    txtKeyword.setVisibility(View.GONE);
                    txtGateway.setVisibility(View.GONE);


                }
                else if (selectedType.equals("SMS")){
                    txtUsername.setVisibility(View.GONE);
                    txtPassword.setVisibility(View.GONE);
                    txtKeyword.setVisibility(View.VISIBLE);
                    txtGateway.setVisibility(View.VISIBLE);
                }

            }
        });


        PackageManager manager = getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            // ver is the numeric versionCode with a leading v, e.g. versionCode 12 gives v12; it
            // stays empty if the lookup fails.
            ver = "v" + info.versionCode;
            Log.d("app version", ver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // MainActivity reads the same preference file, so the keys written here and in onClick
        // must match the ones it expects.
        prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
        String n = prefs.getString("username", "");
        String a = prefs.getString("password", "");
        String w = prefs.getString("webservice", "");
        String k = prefs.getString("keyword", "");
        String g = prefs.getString("gateway", "");

        txtUsername.setText(n);
        txtPassword.setText(a);
        txtKeyword.setText(k);
        txtGateway.setText(g);



        // Focus goes to the first empty credential: username if none is saved, otherwise password
        // if that is empty.
        if (n.equals("")) {
            txtUsername.requestFocus();
        } else if (a.equals("")) {
            txtPassword.requestFocus();
        }

        // Any stored value other than GPRS selects SMS mode; with nothing stored, GPRS is the
        // default.
        if (!w.equals("")) {
            if (w.equals("GPRS")){
                GprsSms.check(R.id.logingprs);

                txtUsername.setVisibility(View.VISIBLE);
                txtPassword.setVisibility(View.VISIBLE);
                txtKeyword.setVisibility(View.GONE);
                txtGateway.setVisibility(View.GONE);
            }
            else {
                GprsSms.check(R.id.loginsms);

                txtUsername.setVisibility(View.GONE);
                txtPassword.setVisibility(View.GONE);
                txtKeyword.setVisibility(View.VISIBLE);
                txtGateway.setVisibility(View.VISIBLE);
            }
        }
        else{
            GprsSms.check(R.id.logingprs);

            txtUsername.setVisibility(View.VISIBLE);
            txtPassword.setVisibility(View.VISIBLE);
            txtKeyword.setVisibility(View.GONE);
            txtGateway.setVisibility(View.GONE);
        }

        btnSignIn.setOnClickListener(this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so a user who denied contacts access is asked again each time
        // the screen returns to the foreground.
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.READ_CONTACTS);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{android.Manifest.permission.READ_CONTACTS},
                    read_contacts);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Make sure it's our original READ_CONTACTS request and it was refused
        if (requestCode == read_contacts && !(grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED)) {

            Toast.makeText(context, "Please allow application to read contacts.and serd-read sms", Toast.LENGTH_SHORT).show();
            // Asks again only when the system says a rationale should be shown; once the user has
            // chosen not to be asked again, only the toast appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.READ_CONTACTS))
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{android.Manifest.permission.READ_CONTACTS},
                        read_contacts);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed here so the dialog does not outlive the window; the Handler later sees null
        // and skips its own dismissal.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnSignIn) {

            // onCreate checks one of the two buttons on every path that reaches the listener
            // setup, so a checked button exists here.
            RadioButton  radioButton = (RadioButton) findViewById(GprsSms.getCheckedRadioButtonId());
            String selectedType = radioButton.getText().toString();
            SharedPreferences.Editor editPref = prefs.edit();
            // In GPRS mode the mode, keyword and gateway are saved before validation; username and
            // password are saved only after a login with a positive balance.
            if (selectedType.equals("GPRS")){
                editPref.putString("webservice",selectedType);
                editPref.putString("keyword",txtKeyword.getText().toString());
                editPref.putString("gateway",txtGateway.getText().toString());

                editPref.commit();
                validateUser();
            }
            else {
               // SMS mode needs only a non-empty gateway; it saves the settings and goes straight
               // to MainActivity without contacting the server.
               if ( !txtGateway.getText().toString().equals("") ) {
                   editPref.putString("webservice", selectedType);
                   editPref.putString("keyword", txtKeyword.getText().toString());
                   editPref.putString("gateway", txtGateway.getText().toString());

                   editPref.commit();
                   // onBackPressed and finish close this screen before MainActivity starts, so
                   // sign-in is not left on the back stack.
                   Intent i = new Intent(Login_Activity.this, MainActivity.class);
                   onBackPressed();
                   finish();
                   startActivity(i);
               }
                else {
                   Toast.makeText(Login_Activity.this, "Please Insert Gateway.", Toast.LENGTH_LONG).show();
               }
            }
        }
    }

    /**
     * Turns an HTML reply into plain text through Html.fromHtml; null gives an empty string so
     * callers can chain string methods.
     */
    public String stripHtml(String html) {
        //code to strip the html content
        if (html != null) {
            return Html.fromHtml(html).toString();
        } else {
            return "";
        }

    }

    private void validateUser() {

        username = txtUsername.getText().toString();
        password = txtPassword.getText().toString();
        SharedPreferences.Editor editPref = prefs.edit();
        // Both fields must be non-empty; otherwise only a toast is shown and no thread starts.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            pDialog = ProgressDialog.show(this, Recharge_URLs.appName, Html.fromHtml("<b>Please wait,</b><br/>Logging user..."));
            // Created on the UI thread, so handleMessage runs there and may touch views after the
            // worker thread finishes.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        if (pDialog != null) {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                                pDialog = null;
                            }
                        }
                    } catch (Exception e) {
                        Log.d("Error", "Progress Dialog");
                        e.printStackTrace();
                    }

                    if (isConntected) {

                        // A leftover page title is removed from the stripped text; e.g. "Untitled
                        // Page T:R, B:150" becomes "T:R, B:150" after replace and trim.
                        retVal = stripHtml(retVal);
                        if (retVal.contains("Untitled Page")) {
                            retVal = retVal.replace("Untitled Page", "").trim();
                        }
                        Log.d("Strip value", retVal);

                        // Only an exact AuthenticationFailed reply counts as a refusal; any other
                        // text is treated as success and parsed below.
                        if (retVal.equals("AuthenticationFailed")) {
                            Toast.makeText(Login_Activity.this, "Invalid Username or Password", Toast.LENGTH_LONG).show();
                            txtUsername.setText("");
                            txtPassword.setText("");
                            txtUsername.requestFocus();
                        } else {

                            // Started before parsing, so the push ID is sent for every accepted
                            // login, whether or not the balance check passes.
                            new UpdateDeviceId().execute();

                            // response is "key:value" pairs separated by commas: usertype, balance, operators
                            List<String> items = Arrays.asList(retVal.split("\\s*,\\s*"));
                            // Position decides meaning: item 0 is the user type, item 1 the
                            // balance, item 2 the operator list, each as key:value where only the
                            // value is read. For "T:R, B:150.5, O:1|4|7" this gives usertype R,
                            // balance 150.5 and validOperator [1, 4, 7].
                            for (int i = 0; i < items.size(); i++) {
                                Log.d("Items", items.get(i));

                                if (i == 1) {

                                    List<String> s = Arrays.asList(items.get(i).split("\\s*:\\s*"));
                                    for (int k = 0; k < s.size(); k++) {
                                        if (k == 1) {
                                            String strBalance = s.get(k);
                                            // balance keeps its previous value when the item has
                                            // no colon, because only the second part after
                                            // splitting is read.
                                            balance = Double.parseDouble(strBalance);
                                            Log.d("Balance", balance + "");
                                        }
                                    }

                                } else if (i == 0) {
                                    List<String> s = Arrays.asList(items.get(i).split("\\s*:\\s*"));
                                    for (int k = 0; k < s.size(); k++) {
                                        if (k == 1) {
                                            String strUtype = s.get(k);
                                            usertype = strUtype;

                                            Log.d("Usertype", usertype);
                                        }
                                    }
                                } else if (i == 2) {

                                    List<String> s = Arrays.asList(items.get(i).split("\\s*:\\s*"));
                                    // validOperator on the application object is replaced on each
                                    // login, so other screens see only the latest operator IDs.
                                    app.validOperator = new ArrayList<Integer>();
                                    for (int k = 0; k < s.size(); k++) {
                                        if (k == 1) {
                                            String strUtype = s.get(k);
                                            Log.d("strUtype", "" + strUtype);

                                            //for operator
                                            List<String> m = Arrays.asList(strUtype.split("\\s*\\|\\s*"));
                                            for (int u = 0; u < m.size(); u++) {
                                                app.validOperator.add(Integer.parseInt(m.get(u)));

                                            }
                                        }
                                    }


                                }
                            }

                            // A zero or negative balance blocks entry even after a valid login,
                            // and the credentials are not saved in that case.
                            if (balance > 0) {

                                editPref.putString("username", username);
                                editPref.putString("password", password);
                                editPref.putString("usertype", usertype);

                                editPref.commit();
                                L.v("username " + prefs.getString("username", ""));
                                Intent i = new Intent(Login_Activity.this, MainActivity.class);
                                onBackPressed();
                                finish();
                                startActivity(i);
                            } else {
                                Toast.makeText(Login_Activity.this, "Insufficient balance.", Toast.LENGTH_LONG).show();
                            }
                        }


                    } else {
                        Toast.makeText(Login_Activity.this, NoInternetError, Toast.LENGTH_LONG).show();
                    }
                }
            };

            // The network call runs off the UI thread; the Handler message is sent only after
            // loginUser has set retVal and isConntected.
            thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    isConntected = loginUser();
                    handler.sendEmptyMessage(0);
                }
            };
            thread.start();


        } else {
            Toast.makeText(this, "Please enter Username and Password", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns true only when the HTTP call and the read of its body both finish; with no network
     * or on an I/O error it returns false and retVal keeps its prior value.
     */
    public boolean loginUser() {
        if (app.isNetworkAvailable()) {

            // Credentials are URL-encoded because they travel in the query string; e.g. a password
            // a&b becomes a%26b so it does not start a new parameter.
            String encodedUser = Uri.encode(username);
            String encodedPass = Uri.encode(password);
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Recharge_URLs.URL + "Authme.aspx?uname=" + encodedUser + "&auth=" + encodedPass);

            HttpPost httppost1 = new HttpPost(Recharge_URLs.URL + "Authme.aspx?uname=" + encodedUser + "&auth=" + encodedPass + "&version=" + ver);
            isConntected = false;
            try {

                Log.d("LOG", "Execute HTTP Post Request");


                HttpResponse response = httpclient.execute(httppost);

                // The whole body becomes one string; inputStreamToString drops the line breaks
                // between lines.
                retVal = inputStreamToString(response.getEntity().getContent()).toString();
                Log.d("LOG", retVal);
                isConntected = true;

            } catch (ClientProtocolException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            }
        } else {
            isConntected = false;
        }

        return isConntected;

    }

    /**
     * Joins lines with no separator; a read error stops the loop and returns what was read so far.
     */
    private StringBuilder inputStreamToString(InputStream is) {
        String rLine = "";
        StringBuilder answer = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        try {
            while ((rLine = rd.readLine()) != null) {
                answer.append(rLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return answer;
    }

    // Register Gcm
    private String deviceId;

    /**
     * Shows each broadcast push message as a toast, holding a wake lock only while it does so.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
            // Waking up mobile if it is sleeping
            aController.acquireWakeLock(getApplicationContext());

            // Display message on the screen
            Toast.makeText(getApplicationContext(), "Got Message: " + newMessage, Toast.LENGTH_LONG).show();

            Log.d("Got Message: ", newMessage);

            aController.releaseWakeLock();
        }
    };

    @Override
    protected void onDestroy() {
        // Cancels a pending re-registration task so it does not run after the activity is gone.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        // Wrapped because the receiver is not registered when onCreate returned early for lack of
        // a connection, and unregisterReceiver throws for an unregistered receiver.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    AsyncTask<Void, Void, Void> mRegisterTask;

    // update device id
    private class UpdateDeviceId extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");

        }

        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            String response = "";
            try {
                SoapObject request = new SoapObject(
                        "http://topup.example/",
                        "UpdateDeviceId");

                // Sends the GCM ID together with the user's mobile number and password so the
                // server can link this device to the account.
                request.addProperty("deviceid", deviceId);
                request.addProperty("MobileNo", username);
                request.addProperty("Pwd", password);


                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);


                // dotNet mode shapes the SOAP 1.1 envelope for an ASP.NET-style service.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                // The second argument is the transport timeout in milliseconds, here 60 seconds.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        "http://topup.example/DeviceService.asmx", 60000);

                androidHttpTransport.debug = true;
                androidHttpTransport.call(
                        "http://topup.example/UpdateDeviceId", envelope);
                // Any failure is logged and leaves response empty, so onPostExecute always
                // receives a non-null string.
                response = envelope.getResponse().toString();
                Log.d(TAG,"response data: "+response);
            } catch (Exception e) {
                Log.e(TAG, "Error: "+ e.getMessage());
                e.printStackTrace();
            }



            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "onPostExecute");
            Log.d("Re__",result);



        }


    }


}
