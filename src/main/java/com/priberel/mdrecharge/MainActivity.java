/*
 * Shows the home screen after sign-in. It reads the saved mode and credentials from the
 * "mdrecharge" preferences, hosts TabFragment in its container, and opens account settings or the
 * menu from two buttons. Each time it resumes in GPRS mode, checkbalnace fetches the balance over
 * HTTP on a worker thread, and a Handler writes the reply into the balance view. Activity results
 * go to the child fragments of the first fragment and, for two request codes, also to TabFragment.
 */
package com.priberel.mdrecharge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView btnmenu, btnAccSetting;
    PrechargeApplication app;
    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
    SharedPreferences prefs;
    /**
     * Loaded once in onCreate, so changes saved on other screens show only after this activity is
     * recreated.
     */
    String webservice, usernumber = "", password = "", keyword = "", result = "";
    TextView balance;

    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    TextView call;
    Thread callService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (PrechargeApplication) getApplication();
        prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
        webservice = prefs.getString("webservice", "");
        usernumber = prefs.getString("username", "");
        password = prefs.getString("password", "");
        keyword = prefs.getString("keyword", "");

        balance = (TextView) findViewById(R.id.balance);
        btnmenu = (ImageView) findViewById(R.id.btnmenu);
        btnAccSetting = (ImageView) findViewById(R.id.btnAccSetting);
        call = (TextView) findViewById(R.id.call);

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:5550100000"));
                startActivity(intent);

            }
        });
        btnmenu.setOnClickListener(this);
        btnAccSetting.setOnClickListener(this);





        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        // TabFragment becomes the first fragment of the manager, which onActivityResult relies on
        // when it casts get(0).
        mFragmentTransaction.replace(R.id.containerView, new TabFragment()).commit();


    }

    @Override
    public void onClick(View v) {
        if (v == btnAccSetting) {
            Intent main = new Intent(this, AccountSettings.class);
            // Both buttons close this screen before starting the next one, so coming back needs a
            // new MainActivity.
            onBackPressed();
            finish();
            startActivity(main);

        } else if (v == btnmenu) {
            Intent main = new Intent(this, MenuScreen.class);
            onBackPressed();
            finish();
            startActivity(main);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        mFragmentManager = getSupportFragmentManager();
        // Every child fragment of the first fragment gets the result, whatever its request code.
        for (int i = 0; i < mFragmentManager.getFragments().get(0).getChildFragmentManager().getFragments().size(); i++) {
            mFragmentManager.getFragments().get(0).getChildFragmentManager().getFragments().get(i).onActivityResult(requestCode, resultCode, data);
        }

        // Codes 121 and 122 take the same path and also hand the result to TabFragment.getresult.
        if (requestCode == 121) {
            ((TabFragment) mFragmentManager.getFragments().get(0)).getresult(requestCode, resultCode, data);
        }
        else if (requestCode == 122) {
            ((TabFragment) mFragmentManager.getFragments().get(0)).getresult(requestCode, resultCode, data);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every resume, so the balance is refreshed each time the screen comes back.
        checkbalnace();
    }



    public void checkbalnace() {
        String msg = "";
        balance.setVisibility(View.VISIBLE);
        if (webservice.equals("GPRS")) {
            String url = "";
            if (app.isNetworkAvailable()) {

                // The password goes after a colon in the second argument and the mobile number as
                // mob; generateGetUrl decides how the two parts are joined.
                url = app.generateGetUrl(Recharge_URLs.URL
                                + "SWB/GprsWebLogin.ASPX?SMS=BAL",
                        ":" + password + "&mob="
                                + usernumber);


                threadTask(url, 0);
            }
        } else {
            // In SMS mode the balance view is hidden and no network request is made.
            balance.setVisibility(View.GONE);
            msg = keyword + " " + "101";

        }
    }

    private void threadTask(final String address, final int position) {


        // Created on the UI thread so the text update runs there; the worker passes its reply
        // through the result field.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("chk ", result);
                balance.setText(result.trim());
            }
        };
        callService = new Thread() {
            @Override
            public void run() {
                try {
                    result = sendMessage(address);
                    handler.sendEmptyMessage(0);
                } catch (Exception ex) {
                }
            }
        };
        callService.start();
    }


    /**
     * Returns the body with each line ending in a newline, an empty string for a non-200 status,
     * and the no-internet message on any exception; the Handler trims the text.
     */
    private String sendMessage(String address) {

        String s = "";

        try {

            StringBuffer sb = new StringBuffer();

            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            int respCode = conn.getResponseCode();
            Log.d("Response message", conn.getResponseMessage());
            if (respCode == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                String line = "";


                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                Log.d("SB", sb.toString());

                return sb.toString();

            }
        } catch (Exception e) {
            e.printStackTrace();
            s = NoInternetError;
        }
        return s;
    }

}
