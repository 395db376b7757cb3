/*
 * Lets the user change their password by sending the current and new password to the remote GPRS
 * login endpoint and showing the reply on ResultScreen. onCreate reads the stored login and mode
 * from the "mdrecharge" preferences. A Save click runs Validate, builds the request through the
 * application's generateGetUrl and hands it to threadTask. threadTask calls sendMessage on a
 * background thread and stores the reply in the shared result field. It then posts to a
 * main-thread Handler, which dismisses the progress dialog and opens ResultScreen. A request goes
 * out only when the stored mode is "GPRS" and the network check passes.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChangePassword extends AppCompatActivity implements View.OnClickListener {

    /**
     * result is written by the background thread in threadTask before it posts its message, and
     * the Handler then reads it and puts it into the ResultScreen intent.
     */
    String opcode = "", title = "", result = ""; // for inserting result from service to show in result screen
    String username = "", password = "", amount = "", address = "", webservice = ""; // Preferences values
    /**
     * gateway is the SMS destination used by threadMsg; keyword is read from preferences and has
     * no other use here.
     */
    String keyword, gateway; // Preferences values for msg sending
    EditText txtPassword, txtNewPassword, txtConfirmPassword;
    Button btnSave;
    ImageButton btnBack;
    SharedPreferences prefs;
    ProgressDialog dialog;
    PrechargeApplication app;
    Thread callService, callMSG;
    private Context context;
    /**
     * Shown as a toast when the device is offline, and also returned by sendMessage as the reply
     * on any failure, so ResultScreen displays it then.
     */
    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        context = this;
        app = (PrechargeApplication) getApplication();
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnSave.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        // Keys that were never stored come back as empty strings, so an unset webservice makes a
        // valid Save do nothing beyond clearing fields.
        prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        webservice = prefs.getString("webservice", "");
        keyword = prefs.getString("keyword", "");
        gateway = prefs.getString("gateway", "");
    }

    @Override
    public void onClick(View v) {
        // Compares view references against the two widgets wired in onCreate.
        if (v == btnSave) {
            if (Validate()) {
                // Username and password are re-read from preferences at click time instead of
                // using the values loaded in onCreate.
                String user = prefs.getString("username", "");
                password = prefs.getString("password", "");
                opcode = "CP";
                String currentPass = txtPassword.getText().toString();
                String newPass = txtNewPassword.getText().toString();
                // The current and new password fields are cleared before sending, while the
                // confirm field keeps its text.
                txtPassword.setText("");
                txtNewPassword.setText("");
                // Only the "GPRS" mode sends anything; for any other stored value, a Save that
                // passes validation just clears the two fields.
                if (webservice.equals("GPRS")) {
                    if (app.isNetworkAvailable()) {
                        // The payload puts the new password before the current one, e.g. new
                        // "abc", current "xyz", user "9876543210" gives
                        // "CP:abc:xyz&mob=9876543210", which generateGetUrl joins to the base
                        // path.
                        String path = app.generateGetUrl(Recharge_URLs.URL + "swb/GprsWebLogin.aspx?", opcode + ":" + newPass + ":" + currentPass + "&mob=" + user);
                        title = "Change Password";
                        threadTask(path);
                    } else {
                        Toast.makeText(this, NoInternetError, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (v == btnBack) {
            // Back closes this screen and opens MenuScreen.
            Intent i = new Intent(this, MenuScreen.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows a toast, clears the offending
     * field(s) and returns false. Blank means empty after trimming. New and confirm are compared
     * after trimming, so "abc " matches "abc", but the untrimmed text is what gets sent.
     */
    private boolean Validate() {
        if (txtPassword.getText().toString().trim().equals("")) {
            Toast.makeText(context, "Please enter current password.", Toast.LENGTH_LONG).show();
            txtPassword.setText("");
            return false;
        } else if (txtNewPassword.getText().toString().trim().equals("")) {
            Toast.makeText(context, "Please enter new password.", Toast.LENGTH_LONG).show();
            txtNewPassword.setText("");
            return false;
        } else if (txtNewPassword.getText().toString().trim().equals(txtConfirmPassword.getText().toString().trim())) {
            return true;
        } else {
            Toast.makeText(this, "New password and confirm password should be same.", Toast.LENGTH_SHORT).show();
            txtNewPassword.setText("");
            txtConfirmPassword.setText("");

            return false;
        }
    }

    /**
     * The Handler is created here on the UI thread, so handleMessage runs there even though the
     * network call runs on callService. The dialog is indeterminate and stays up until the reply
     * arrives or onPause dismisses it.
     */
    private void threadTask(final String path) {/*Result through Web Service*/
        dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // dialog is null when onPause ran first, so a reply arriving after the user left
                // skips the dismissal and still starts ResultScreen.
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                Intent i = new Intent(getApplication(), ResultScreen.class);
                i.putExtra("title", title);
                i.putExtra("result", result);
                // Among these screens, only this one adds the changePwd extra, set to 1.
                i.putExtra("changePwd", 1);
                startActivity(i);
            }
        };
        callService = new Thread() {
            public void run() {
                try {
                    result = sendMessage(path);
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                }
            }
        };
        callService.start();
    }

    /**
     * Dismisses and drops the dialog so it does not outlive the visible activity; the Handler's
     * null check relies on this.
     */
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Sends msgtext to the stored gateway through SMSsender off the UI thread, then dismisses the
     * progress dialog without opening a result screen.
     */
    private void threadMsg(final String number, final String msgtext) { /* Result through Message */
        dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        };
        callMSG = new Thread() {
            public void run() {
                try {
                    SMSsender.sendSMS(gateway, msgtext);
                    try {
                        // Keeps the dialog up for two more seconds after sendSMS returns.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                }
            }
        };
        callMSG.start();
    }

    /**
     * Issues a plain GET and reads the whole body line by line, appending '\n' to each, so a
     * one-line reply "OK" becomes "OK\n". Any exception, such as a bad URL, no connection or an
     * HTTP error status that makes getInputStream throw, yields NoInternetError instead.
     */
    private String sendMessage(String address) {
        // the URL carries the user's passwords, so it is not logged
        Log.d("SV - Precharge", "URL - request sent");
        String string = "";
        try {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            while ((string = rd.readLine()) != null) {
                sb.append(string + '\n');
            }
            Log.d("SB", sb.toString());
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            string = NoInternetError;
        }

        return string;
    }
}
