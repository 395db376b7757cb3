/*
 * Sends details entered for a new retailer, with the stored login, to the remote GPRS login
 * endpoint and shows the server's reply on ResultScreen. A Send click runs Validate on the four
 * inputs, copies them into fields and builds the request through the application's generateGetUrl.
 * threadTask then runs sendMessage on a background thread, and a main-thread Handler dismisses the
 * progress dialog and opens ResultScreen with the reply. Nothing is sent unless the stored mode is
 * "GPRS" and the network check passes.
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

import com.priberel.mdrecharge.utilsgcm.InputValidations;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CreateRetailer extends AppCompatActivity implements View.OnClickListener {

    String opcode = "", title = "", result = ""; // for inserting result from service to show in result screen
    String username = "", password = "", amount = "", address = "", webservice = ""; // Preferences values
    String keyword, gateway, msg = ""; // Preferences values for msg sending
    /**
     * Hold the text of editCN, editCM, editEM and editADD, copied when Send passes Validate.
     */
    String CN = "", MO = "", EM = "", ADD = "";
    EditText editCN, editCM, editEM, editADD;
    Button btnSend;
    ImageButton btnBack;
    SharedPreferences prefs;
    ProgressDialog dialog;
    PrechargeApplication app;
    Thread callService, callMSG;
    private Context context;

    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_retailer);
        context = this;
        app = (PrechargeApplication) getApplication();
        btnSend = (Button) findViewById(R.id.btnSend);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        editADD = (EditText) findViewById(R.id.editADD);
        editCM = (EditText) findViewById(R.id.editCM);
        editCN = (EditText) findViewById(R.id.editCN);
        editEM = (EditText) findViewById(R.id.editEM);
        btnSend.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        // Missing preference keys read as empty strings, so an unset webservice means a valid Send
        // does nothing.
        prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        webservice = prefs.getString("webservice", "");
        keyword = prefs.getString("keyword", "");
        gateway = prefs.getString("gateway", "");
    }

    @Override
    public void onClick(View v) {
        if (v == btnSend) {
            if (Validate()) {
                String user = prefs.getString("username", "");
                password = prefs.getString("password", "");
                opcode = "CC";
                // The values are copied untrimmed, so spaces around the mobile number reach the
                // server.
                CN = editCN.getText().toString();
                MO = editCM.getText().toString();
                EM = editEM.getText().toString();
                ADD = editADD.getText().toString();
                if (webservice.equals("GPRS")) {
                    if (app.isNetworkAvailable()) {
                        String path = app.generateGetUrl(Recharge_URLs.URL + "swb/GprsWebLogin.aspx?", opcode + ":" + password + ":" + CN + ":" + MO + ":" + EM + ":" + ADD + "&mob=" + user);
                        title = "Create Retailer";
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
     * Reads the whole GET reply, adding '\n' after each line; on any exception, including an HTTP
     * error status that makes getInputStream throw, it returns NoInternetError for ResultScreen to
     * show.
     */
    private String sendMessage(String address) {
        // the URL carries the user's password, so it is not logged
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

    /**
     * The Handler is created on the UI thread so it can dismiss the dialog and start ResultScreen;
     * callService only does the network call and stores the reply in result first.
     */
    private void threadTask(final String path) {/*Result through Web Service*/
        dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                Intent i = new Intent(getApplication(), ResultScreen.class);
                i.putExtra("title", title);
                i.putExtra("result", result);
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
     * Clears the dialog reference so a late reply's Handler skips dismissing a dialog that is
     * already gone.
     */
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Sends msgtext by SMS to the stored gateway off the UI thread, then dismisses the dialog two
     * seconds after sendSMS returns.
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
     * Checks stop at the first failure and leave the fields unchanged. Unlike the other screens,
     * the empty checks do not trim, so spaces alone pass them. The mobile number must be exactly
     * 10 characters after trimming, so " 9876543210 " passes. The email is checked by
     * InputValidations.validateEmail on the trimmed text.
     */
    private boolean Validate() {
        if (editCN.getText().toString().length() == 0) {
            Toast.makeText(this, "Please Enter Customer Name", Toast.LENGTH_LONG).show();
            return false;
        } else if (editCM.getText().toString().length() == 0) {
            Toast.makeText(this, "Please Enter Customer Mobile No", Toast.LENGTH_LONG).show();
            return false;
        } else if (editCM.getText().toString().trim().length() != 10) {
            Toast.makeText(context, "Invalid mobile number", Toast.LENGTH_LONG).show();
            return false;
        } else if (editADD.getText().toString().length() == 0) {
            Toast.makeText(this, "Please Enter Address", Toast.LENGTH_LONG).show();
            return false;
        } else if (editEM.getText().toString().length() == 0) {
            Toast.makeText(this, "Please Enter E-Mail Id", Toast.LENGTH_LONG).show();
            return false;
        } else if (!InputValidations.validateEmail(editEM.getText().toString().trim())) {
            Toast.makeText(context, "Invalid email id", Toast.LENGTH_LONG).show();
            return false;
        } else
            return true;
    }

}
