/*
 * Lets the user edit the login, keyword, gateway, notification-mute flag and GPRS-or-SMS mode, all
 * kept in the "mdrecharge" shared preferences. Choosing SMS saves at once after the gateway
 * checks. Choosing GPRS first sends the credentials to Authme.aspx on a worker thread. A handler
 * on the UI thread then parses the reply, fills app.validOperator and saves only when the parsed
 * balance is positive. The username, password and webservice fields are set on the UI thread
 * before the worker reads them, and retVal and isConntected are written by the worker before the
 * handler reads them.
 */
package com.priberel.mdrecharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class AccountSettings extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shown whenever loginUser reports false, which covers both no network and a request that
     * threw before its body was read.
     */
    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";

    EditText txtSUsername;
    EditText txtSPassword;
    EditText txtKeyword;
    EditText txtGateway;
    Button btnSettingSave;

    RadioGroup GprsSms;
    private String username = "";
    private String password = "";
    private String webservice = "";
    /**
     * Filled from the second comma field of the login reply; the GPRS settings are saved only when
     * it ends above zero.
     */
    private double balance = 0;
    String usertype;

    PrechargeApplication app;
    /**
     * Written by the worker thread and read by the handler only after the worker's message
     * arrives, so the handler sees the final value.
     */
    boolean isConntected;
    String retVal;
    Handler handler;
    Thread thread;
    ProgressDialog pDialog;
    SharedPreferences prefs;

    ImageButton btnBack;
    private boolean notimute;
    private CheckBox checkBox_notif_mute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        app = (PrechargeApplication) this.getApplication();
        btnSettingSave = (Button) findViewById(R.id.btnSettingSave);
        btnBack = (ImageButton) findViewById(R.id.btnBackAcc);
        prefs = getSharedPreferences("mdrecharge", Context.MODE_PRIVATE);

        String uname = prefs.getString("username", "");
        String pass = prefs.getString("password", "");
        String wb = prefs.getString("webservice", "");
        String keyword = prefs.getString("keyword", "");
        String gateway = prefs.getString("gateway", "");

        Log.d("webservice", wb);

        txtSUsername = (EditText) findViewById(R.id.txtAccUsername);
        txtSPassword = (EditText) findViewById(R.id.txtAccPassword);
        txtKeyword = (EditText) findViewById(R.id.txtKeyword);
        txtGateway = (EditText) findViewById(R.id.txtGateway);

        checkBox_notif_mute = (CheckBox) findViewById(R.id.checkboxnotificationmute);
        // Defaults to true when the key is absent, so the box starts checked before the user has
        // ever chosen.
        notimute = prefs.getBoolean("Notimute", true);

        if (notimute) {
            checkBox_notif_mute.setChecked(true);
        }

        // Writes the flag the moment the box changes, independent of the Save button.
        checkBox_notif_mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editors = prefs.edit();
                    editors.putBoolean("Notimute", true);
                    editors.commit();
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("Notimute", false);
                    editor.commit();
                }
            }
        });

        GprsSms = (RadioGroup) findViewById(R.id.GprsSms);
        // An empty or "GPRS" stored mode selects the GPRS button; any other stored value selects
        // SMS.
        if (wb.equals("") || wb.equals("GPRS")) {
            GprsSms.check(R.id.gprs);
        } else {
            GprsSms.check(R.id.sms);
        }

        txtSUsername.setText(uname);
        txtSPassword.setText(pass);
        txtKeyword.setText(keyword);
        txtGateway.setText(gateway);

        btnSettingSave.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSettingSave) {
            username = txtSUsername.getText().toString();
            password = txtSPassword.getText().toString();
            int selectedId = GprsSms.getCheckedRadioButtonId();
            RadioButton radioButton = (RadioButton) findViewById(selectedId);
            // The mode is the checked button's visible text, so the "GPRS" and "SMS" comparisons
            // below depend on those labels matching exactly.
            webservice = radioButton.getText().toString();
            SharedPreferences.Editor editPref = prefs.edit();

            // Checks run in order: GPRS needs both username and password; SMS needs a non-empty
            // gateway of at least 10 characters, so a gateway of "98765" passes the empty check
            // and fails the length check.
            if (webservice.equals("GPRS") && (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))) {
                Toast.makeText(AccountSettings.this, "Please enter Username and Password.", Toast.LENGTH_LONG).show();
            } else if (webservice.equals("SMS") && txtGateway.getText().toString().equals("")) {
                Toast.makeText(AccountSettings.this, "Please enter Gateway.", Toast.LENGTH_LONG).show();
            } else if (webservice.equals("SMS") && txtGateway.getText().length() < 10) {
                Toast.makeText(AccountSettings.this, "Please enter valid Gateway.", Toast.LENGTH_LONG).show();
            } else {
                // GPRS defers saving to validateUser's handler, which writes the preferences only
                // after a positive balance.
                if (webservice.equals("GPRS")) {
                    // check for balance
                    validateUser();
                } else {
                    // The SMS path saves the username and password fields as they are, even if
                    // empty, because only the gateway is checked for SMS.
                    editPref.putString("username", username);
                    editPref.putString("password", password);
                    editPref.putString("webservice", webservice);
                    editPref.putString("keyword", txtKeyword.getText().toString());
                    editPref.putString("gateway", txtGateway.getText().toString());
                    editPref.commit();

                    // Leaves this screen and opens MainActivity; the same three steps are used by
                    // the Back button and by a successful GPRS login.
                    Intent registerIntent = new Intent(this, MainActivity.class);
                    this.onBackPressed();
                    finish();
                    startActivity(registerIntent);
                }
            }
        } else if (v == btnBack) {
            Intent registerIntent = new Intent(this, MainActivity.class);
            this.onBackPressed();
            finish();
            startActivity(registerIntent);
        }
    }

    /**
     * Shows a progress dialog, builds a UI-thread handler, then starts a worker that calls
     * loginUser and posts an empty message; the handler dismisses the dialog and acts on retVal.
     */
    private void validateUser() {
        username = txtSUsername.getText().toString();
        password = txtSPassword.getText().toString();
        SharedPreferences.Editor editPref = prefs.edit();

        pDialog = ProgressDialog.show(AccountSettings.this, Recharge_URLs.appName, Html.fromHtml("<b>Please wait,</b><br/>Logging user..."));

        // Created here on the UI thread, so handleMessage runs on the main thread, where toasts,
        // preference writes and starting activities happen.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    //Close the dialog
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                        pDialog = null;
                    }
                } catch (Exception e) {
                    Log.d("Error", "Progress Dialog");
                    e.printStackTrace();
                }
                if (isConntected) {
                    // The reply is turned from HTML into plain text and any "Untitled Page"
                    // heading text is removed, leaving the bare comma-separated data.
                    retVal = stripHtml(retVal);
                    if (retVal.contains("Untitled Page")) {
                        retVal = retVal.replace("Untitled Page", "").trim();
                    }
                    Log.d("Strip value", retVal);
                    // Only this exact text counts as a rejected login; any other reply goes to the
                    // field parser below.
                    if (retVal.equals("AuthenticationFailed")) {
                        Toast.makeText(AccountSettings.this, "Invalid Username or Password", Toast.LENGTH_LONG).show();
                    } else {

                        // The reply is comma-separated fields of name:value pairs, and only the
                        // value after the first colon is used. For example "a:Retailer, b:150.5,
                        // c:1|4|7" gives usertype "Retailer", balance 150.5 and validOperator [1,
                        // 4, 7].
                        List<String> items = Arrays.asList(retVal.split("\\s*,\\s*"));

                        for (int i = 0; i < items.size(); i++) {
                            Log.d("Items", items.get(i));
                            if (i == 1) {
                                List<String> itemsBal = Arrays.asList(items.get(i).split("\\s*:\\s*"));
                                for (int j = 0; j < itemsBal.size(); j++) {
                                    if (j == 1) {
                                        String strBal = itemsBal.get(j);
                                        // The value must be numeric text such as "150.5" for
                                        // parseDouble to accept it.
                                        balance = Double.parseDouble(strBal);
                                        Log.d("Balance", balance + "");
                                    }
                                }
                            } else if (i == 0) {
                                List<String> itemsUType = Arrays.asList(items.get(i).split("\\s*:\\s*"));
                                for (int j = 0; j < itemsUType.size(); j++) {
                                    if (j == 1) {
                                        usertype = itemsUType.get(j);
                                        Log.d("Usertype", usertype);
                                    }
                                }
                            } else if (i == 2) {
                                List<String> itemsUtypes = Arrays.asList(items.get(i).split("\\s*:\\s*"));
                                // The operator list is replaced only when a third field exists; a
                                // reply with fewer fields leaves the previous list in place.
                                app.validOperator = new ArrayList<Integer>();
                                for (int j = 0; j < itemsUtypes.size(); j++) {
                                    if (j == 1) {
                                        String strUType = itemsUtypes.get(j);
                                        Log.d("strUtype", strUType + "");
                                        List<String> itemsOp = Arrays.asList(strUType.split("\\s*\\|\\s*"));
                                        for (int k = 0; k < itemsOp.size(); k++) {
                                            // Each pipe-separated entry must be integer text,
                                            // because Integer.parseInt is used.
                                            app.validOperator.add(Integer.parseInt(itemsOp.get(k)));
                                        }
                                    }
                                }
                            }
                        }

                        // A zero or negative balance shows "Insufficient balance." and leaves the
                        // saved settings unchanged.
                        if (balance > 0) {
                            editPref.putString("username", username);
                            editPref.putString("password", password);
                            editPref.putString("webservice", webservice);
                            editPref.putString("keyword", txtKeyword.getText().toString());
                            editPref.putString("gateway", txtGateway.getText().toString());
                            editPref.putString("usertype", usertype);
                            editPref.commit();

                            Intent registerIntent = new Intent(AccountSettings.this, MainActivity.class);
                            AccountSettings.this.onBackPressed();
                            finish();
                            startActivity(registerIntent);
                        } else
                            Toast.makeText(AccountSettings.this, "Insufficient balance.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(AccountSettings.this, NoInternetError, Toast.LENGTH_LONG).show();
                }
            }
        };

        // The network call runs off the UI thread; the empty message only tells the handler that
        // retVal and isConntected are ready.
        thread = new Thread() {
            @Override
            public void run() {
                super.run();
                isConntected = loginUser();
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    /**
     * Converts HTML markup to its plain text by rendering it with Html.fromHtml and taking the
     * string form.
     */
    public String stripHtml(String html) {
        return Html.fromHtml(html).toString();
    }

    /**
     * Runs on the worker thread and sends the URL-encoded credentials in the query string of a
     * POST with no body. It stores the reply in retVal and returns true only when the whole body
     * was read without an exception.
     */
    public boolean loginUser() {
        if (app.isNetworkAvailable()) {
            String server = Recharge_URLs.URL + "Authme.aspx?uname=" + encodeParam(username) + "&auth=" + encodeParam(password);
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(server);
            // Cleared before the request so any caught exception below leaves the result false.
            isConntected = false;
            try {
                Log.d("LOG", "Execute HTTP Post Request");
                HttpResponse response = client.execute(post);
                // The whole response body is read into a single string before the connection is
                // considered successful.
                retVal = inputStreamToString(response.getEntity().getContent()).toString();

                //Prints the string content read from input stream
                Log.d("LOG", retVal);
                isConntected = true;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else
            isConntected = false;

        return isConntected;
    }

    // URL-encodes a query parameter value
    private String encodeParam(String value) {
        // UTF-8 must be supported by every Java platform, so the raw-value fallback below is not
        // expected to run.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Joins lines with no separator, so a multi-line reply becomes one line; a read error returns
     * whatever was read up to that point.
     */
    private StringBuilder inputStreamToString(InputStream is) {
        String line;
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        try {
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Return full string
        return total;
    }
}
