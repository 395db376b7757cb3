/*
 * Shows a list of recent recharge transactions and lets the user search it by a ten-digit mobile
 * number, either typed or picked from the contacts. On start it shows whatever the application
 * object already holds in lastTrxList. A submitted query, a cleared search box or a picked contact
 * builds a GET URL through app.generateGetUrl and passes it to threadTask. threadTask fetches the
 * URL on a background thread into the shared result field, then a Handler on the UI thread parses
 * result into app.lastTrxList and rebinds the list. Requests are made only when the stored
 * webservice preference is "GPRS", and the title set before each request decides how sendMessage
 * rewrites the response.
 */
package com.priberel.mdrecharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LastTraxResult extends AppCompatActivity implements View.OnClickListener {
    /**
     * callService holds the background thread that threadTask starts for each fetch.
     */
    Thread callService, callMSG;
    PrechargeApplication app;
    SharedPreferences prefs;
    private Context context;

    ImageButton btnBack, btnAddressbook;
    SearchView searchNumber;
    ListView lvLastTrx;

    private String usernumber = "";
    private String password = "";
    /**
     * Written by the background thread and read by the handler after sendEmptyMessage, so its
     * value only matters once the handler runs.
     */
    private String result = "";
    /**
     * Set before each request; sendMessage compares it to exact strings to choose how to rewrite
     * the response, so changing these texts means changing those comparisons too.
     */
    private String title = "";

    private String usertype = "";
    private String webservice = "", keyword = "", gateway = "";
    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
    ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_trax_result);

        context = this;
        app = (PrechargeApplication) getApplication();
        // Credentials and connection mode are read once here with empty defaults, so an unset
        // webservice value never equals "GPRS" and no request is ever sent.
        prefs = getSharedPreferences("mdrecharge", Context.MODE_PRIVATE);

        usernumber = prefs.getString("username", "");
        password = prefs.getString("password", "");
        usertype = prefs.getString("usertype", "");
        webservice = prefs.getString("webservice", "");
        keyword = prefs.getString("keyword", "");
        gateway = prefs.getString("gateway", "");

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnAddressbook = (ImageButton) findViewById(R.id.btnAddressbook);
        searchNumber = (SearchView) findViewById(R.id.searchNumber);

        btnBack.setOnClickListener(this);
        btnAddressbook.setOnClickListener(this);

        lvLastTrx = (ListView) findViewById(R.id.lvLastTrx);
        // The list is bound only when it already has items; otherwise the view stays empty until a
        // fetch finishes.
        if (app.lastTrxList != null) {
            if (app.lastTrxList.size() > 0) {
                LastTrxAdapter adapt = new LastTrxAdapter(LastTraxResult.this, R.layout.rowlasttrax, app.lastTrxList);
                lvLastTrx.setAdapter(adapt);
            }
        }

        searchNumber.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search reaches the server only in GPRS mode.
                if (webservice.equals("GPRS")) {
                    // The query must be exactly ten characters, so "98765432" (eight) only shows a
                    // toast; longer text has already been cut to ten by onQueryTextChange.
                    if (query.length() != 10) {
                        Toast.makeText(context, "Invalid mobile number", Toast.LENGTH_LONG).show();
                    } else {
                        if (app.isNetworkAvailable()) {
                            // The parameter string joins ":" and the password, "&mob=" and the
                            // user's number, then "|" and the searched number.
                            String url = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=LTR", ":" + password + "&mob=" + usernumber + "|" + query);
                            title = "Search Result";
                            threadTask(url, 1);
                        } else {
                            Toast.makeText(LastTraxResult.this, NoInternetError, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String msg = keyword + " 105" ;

                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // setQuery with submit false fires onQueryTextChange again with the ten-character
                // text, which passes this check.
                if (query.length() > 10) {
                    searchNumber.setQuery(query.substring(0, 10), false);
                }
                // Clearing the box reloads the default list by sending "NA" in place of a number,
                // titled so that sendMessage turns ';' into line breaks.
                if (query.trim().equals("")) {
                    if (webservice.equals("GPRS")) {
                        if (app.isNetworkAvailable()) {
                            String url = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=LTR", ":" + password + "&mob=" + usernumber + "|NA");
                            title = "Last 15 Transaction";
                            threadTask(url, 1);
                        } else {
                            Toast.makeText(LastTraxResult.this, NoInternetError, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = keyword + " 105" ;
                    }
                }
                return true;
            }

        });


    }

    @Override
    public void onClick(View v) {
        // onBackPressed and finish close this screen before MenuScreen is started fresh.
        if (v == btnBack) {
            Intent i = new Intent(this, MenuScreen.class);
            this.onBackPressed();
            finish();
            startActivity(i);
        } else if (v == btnAddressbook) {
            Intent addressbook = new Intent(Intent.ACTION_PICK);
            addressbook.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // Request code 5 is the case handled in onActivityResult.
            startActivityForResult(addressbook, 5);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (5):
                // When data is null, nothing happens.
                if (data != null) {
                    Cursor c = managedQuery(data.getData(), null, null, null, null);

                    if (c.moveToFirst()) {
                        String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // HAS_PHONE_NUMBER is "1" when the contact has a number; only the first
                        // phone row for that contact id is read.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                            phones.moveToFirst();
                            String mobile = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.close();
                            // Normalises the number: one leading "0" or "+91" is dropped, then
                            // spaces, parentheses and dashes; "+91 98765-43210" becomes
                            // "9876543210".
                            if (mobile.startsWith("0")) {
                                mobile = mobile.substring(1, mobile.length());
                            } else if (mobile.startsWith("+91")) {
                                mobile = mobile.substring(3, mobile.length());
                            }
                            mobile = mobile.replace(" ", "").replace("(", "").replace(")", "").replace("-", "");

                            searchNumber.setQuery(mobile, false);
                            // Only numbers shorter than ten digits are rejected; a longer one is
                            // sent in full, even though the search box shows only ten characters.
                            if (mobile.length() < 10) {
                                Toast.makeText(context, "Invalid mobile number", Toast.LENGTH_LONG).show();
                            } else {

                                if (webservice.equals("GPRS")) {
                                    if (app.isNetworkAvailable()) {
                                        String url = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=LTR", ":" + password + "&mob=" + usernumber + "|" + mobile);
                                        title = "Last 15 Transaction";
                                        threadTask(url, 1);
                                    } else {
                                        Toast.makeText(this, NoInternetError, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * code picks what the handler does when the fetch ends; only 1 has an action.
     */
    private void threadTask(final String address, final int code) {
        dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);

        // Created on the UI thread, so handleMessage runs there and may touch views after the
        // background fetch.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (dialog.isShowing() && dialog != null) {
                    dialog.dismiss();
                }
                if (code == 1) {
                    parseResult(result);
                    // parseResult always replaces lastTrxList with a new list, so an empty
                    // response clears the list view through the else branch.
                    if (app.lastTrxList != null) {
                        if (app.lastTrxList.size() > 0) {
                            LastTrxAdapter adapt = new LastTrxAdapter(LastTraxResult.this.context, R.layout.rowlasttrax, app.lastTrxList);
                            lvLastTrx.setAdapter(adapt);
                        } else {
                            lvLastTrx.setAdapter(null);
                        }
                    }
                    // Hides the keyboard and drops focus from the search box once results are
                    // shown.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchNumber
                            .getWindowToken(), 0);
                    searchNumber.clearFocus();
                }
            }
        };
        callService = new Thread() {
            public void run() {
                try {
                    // sendMessage returns "" on any failure, so a failed fetch still posts the
                    // message and shows as an empty list.
                    result = sendMessage(address);
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                }
            }
        };
        callService.start();
    }

    /**
     * Issues a GET and reads the body only on HTTP 200, adding "\n" after every line; any other
     * code or exception yields "".
     */
    private String sendMessage(String address) {
        String result = "";
        try {
            URL url = new URL(address);
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setRequestMethod("GET");
            int response_code = httpcon.getResponseCode();
            String response_message = httpcon.getResponseMessage();

            Log.d("Response message", response_message);

            if (response_code == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                String inputLine;
                StringBuilder sb = new StringBuilder();
                while ((inputLine = reader.readLine()) != null) {
                    sb.append(inputLine  + "\n");
                }
                Log.d("SB", sb.toString());
                result = sb.toString();

                // Only the default list and the helpdesk title get their ';' separators turned
                // into line breaks; a number search keeps the raw body.
                if (title.equals("Last 15 Transaction")) {
                    result = result.replace(';', '\n');
                }

                if (title.equals("Helpdesk Status on IDNo basis")) {
                    result = result.replace(',', '-');
                    result = result.replace(';', '\n');
                }

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private void parseResult(String result) {
        // The required "]" splits the entries, and an optional "[", digits and nearby whitespace
        // go with it. "[1] 9876543210, 50 - SUCCESS, d, t1, r1 [2] ..." splits into a leading ""
        // and then one string per entry.
        List<String> trxlist = Arrays.asList(result.split("\\s*\\[*[0-9]*\\]\\s*"));
        app.lastTrxList = new ArrayList<SV_Last15Transaction>();
        for (int a = 0; a < trxlist.size(); a++) {
            Log.d("Items", trxlist.get(a));
            // Fields are split on commas with the whitespace around them. Fields past the fifth
            // are ignored, and missing ones stay "".
            List<String> trxdata = Arrays.asList(trxlist.get(a).split("\\s*,\\s*"));

            String mobile = "", amount = "",
                    date = "", trnxid = "", reqid = "";
            // fields: mobile, amount, date, transaction id, request id
            for (int b = 0; b < trxdata.size(); b++) {
                if (b == 0) {
                    mobile = trxdata.get(b);
                } else if (b == 1) {
                    amount = trxdata.get(b);
                } else if (b == 2) {
                    date = trxdata.get(b);
                } else if (b == 3) {
                    trnxid = trxdata.get(b);
                } else if (b == 4) {
                    reqid = trxdata.get(b);
                }
            }
            Log.d("Data", mobile + " " + amount + " " + date + " " +
                    trnxid + " " + reqid);
            // Skips pieces with a blank mobile, such as the leading empty string that the split
            // produces.
            if (mobile.trim().length() > 0)
                app.lastTrxList.add(new SV_Last15Transaction(mobile,
                        amount, date, trnxid, reqid));
        }
    }
}
