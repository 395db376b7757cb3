/*
 * Collects a bill account number, amount and biller choice, checks them, and submits a payment
 * either as an HTTP GET or as an SMS to a stored gateway number, depending on the "webservice"
 * preference. onCreate loads credentials and transport settings from the "mdrecharge" preferences
 * and binds the biller spinner, whose positions index the parallel OPERATOR, OPERATOR_CODE and
 * operatorIcons arrays. onClick validates, builds a colon-joined request or a space-joined SMS,
 * and passes it to threadTask or threadMsg. Those show a progress dialog, do the network work on a
 * background thread and report back through a Handler created on the main thread. Picking spinner
 * position 5 or 6 shows a radio group whose checked label sets extra request fields.
 */
package com.priberel.mdrecharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class BillRechargeScreen extends AppCompatActivity implements View.OnClickListener , AdapterView.OnItemSelectedListener {

    /**
     * Shown as a toast when no network is available. sendMessage also returns it as the result
     * text when the HTTP call throws, so it can reach ResultScreen as the result extra.
     */
    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
    /**
     * Request fields are written by onClick just before dispatch. title and result are also read
     * by the threadTask handler after the background thread has set result.
     */
    String opcode = "" , title = "" , result = "" , resend = "" , nORs = "" , servicetype = "" , OptParam = "" ;
    String username = "" ;
    String password = "" ;
    String amount = "" ;
    /**
     * keyword and gateway are read from preferences and used only on the SMS path; keyword is the
     * first word of the message text.
     */
    String keyword , gateway , address = "" ;
    /**
     * Only the exact value "GPRS" selects the HTTP path; any other value, including the empty
     * default, sends an SMS instead.
     */
    String webservice = "" ;
    LinearLayout liService , liService2 ;
    EditText txtCNumber, txtRCNumber, txtAmount ;
    Button btnSend;
    ImageButton btnBackmenu, btnHome , btnAddressbook ;
    SharedPreferences prefs;
    PrechargeApplication app ;
    ProgressDialog dialog;
    Thread callService , callMSG ;
    RadioButton rbSelectedService , rbSelectedService2 ;
    RadioGroup rbgService , rbgService2;
    Spinner spinnerBill;

    /**
     * The three arrays are parallel and indexed by spinner position. Index 0 is the placeholder
     * row, with icon 0 and an empty code, and Validate rejects it.
     */
    int[] operatorIcons = {0 , R.drawable.reliance_bill_md , R.drawable.mahanagar_bill_md , R.drawable.tikona_bill_md ,  R.drawable.airtel_bill_md , R.drawable.ges_bill_md ,R.drawable.electricity_bill_md };
    String[] OPERATOR = {"Select Operator" , "Relince Energy" , "Mahanagar GAS" , "TIKONA" , "Airtel Landline" , "GAS" ,"Electricity" };
    String[] OPERATOR_CODE = {"" , "41" , "43" ,"46" , "35", "22" , "21"};
    /**
     * Caps both number fields at 15 characters, the same upper bound Validate enforces on the
     * customer number.
     */
    int maxLengthBill = 15 ;
    InputFilter[] fArrayBill = new InputFilter[1 ]  ;
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_recharge_screen);
        context = this ;
        // application
        app = (PrechargeApplication) this.getApplication();

        // mapping layout ids
        liService = (LinearLayout) findViewById(R.id.liService);
        liService2 = (LinearLayout) findViewById(R.id.liService2);
        txtCNumber = (EditText) findViewById(R.id.txtCNumber);
        txtRCNumber = (EditText) findViewById(R.id.txtRCNumber);
        txtAmount = (EditText) findViewById(R.id.txtAmount);
        // One filter array is shared by both number fields, so they always have the same length
        // limit.
        fArrayBill[0] = new InputFilter.LengthFilter(maxLengthBill);
        txtCNumber.setFilters(fArrayBill);
        txtRCNumber.setFilters(fArrayBill);
        btnBackmenu = (ImageButton) findViewById(R.id.btnBackmenu);
        btnSend = (Button) findViewById(R.id.btnSend);
        // Both sub-provider groups start hidden; onItemSelected shows one of them when position 5
        // or 6 is chosen.
        liService.setVisibility(View.GONE);
        liService2.setVisibility(View.GONE);
        rbgService = (RadioGroup) findViewById(R.id.rbgService);
        rbgService2 = (RadioGroup) findViewById(R.id.rbgService2);



        // set button listeners
        btnSend.setOnClickListener(this);
        btnBackmenu.setOnClickListener(this);

        // Missing keys default to empty strings; an empty webservice value routes every payment
        // through SMS.
        prefs = getSharedPreferences("mdrecharge", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        webservice = prefs.getString("webservice", "");
        keyword = prefs.getString("keyword", "");
        gateway = prefs.getString("gateway", "");

        spinnerBill = (Spinner) findViewById(R.id.spinnerBill);

        // The adapter draws its rows from OPERATOR in order, so the selected position can be used
        // directly as an index into OPERATOR_CODE in onClick.
        spinnerBill.setAdapter(new MyAdapter(BillRechargeScreen.this, android.R.layout.simple_spinner_dropdown_item, OPERATOR));
        spinnerBill.setOnItemSelectedListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps no dialog window attached to a paused activity. Setting the field
        // to null makes the handlers' null check skip a second dismiss.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

    }

    @Override
    public void onClick(View v) {
        if (v == btnSend) {
            // Recharge Button Clicked
            boolean validate = Validate();
            if (validate) {
                // Credentials are re-read at send time, so a username or password saved elsewhere
                // since onCreate is used. webservice, keyword and gateway keep their onCreate
                // values.
                username = prefs.getString("username", "");
                password = prefs.getString("password", "");

                // The code for positions 1 to 5 is used as is. For position 6 the electricity
                // branch below overwrites it based on the selected radio label.
                opcode = OPERATOR_CODE[spinnerBill.getSelectedItemPosition()];
                // Position 5 reads the checked label in rbgService2. nORs always ends as "N" and
                // servicetype as "13"; only OptParam depends on the label.
                if (spinnerBill.getSelectedItemPosition() == 5){   //gas
                    int selectedId = rbgService2.getCheckedRadioButtonId();
                    rbSelectedService2 = (RadioButton) findViewById(selectedId);
                    nORs = rbSelectedService2.getText().toString();
                    // One specific label gives OptParam "GP"; every other label gives "GG".
                    if (nORs.equals("GSPC")) {
                        nORs = "N";
                        OptParam = "GP";
                        servicetype = "13";
                    }  else {
                        nORs = "N";
                        OptParam = "GG";
                        servicetype = "13";
                    }
                    // Values are captured before the fields are cleared, so the request carries
                    // what the user typed. The local amount shadows the field of the same name.
                    String opMobile = txtCNumber.getText().toString();
                    String amount = txtAmount.getText().toString();
                    // A millisecond timestamp that changes on every call; it is placed between
                    // servicetype and password in the payload.
                    long currT = System.currentTimeMillis();
                    txtCNumber.setText("");
                    txtRCNumber.setText("");
                    txtAmount.setText("");

                    String url = "";
                    if (webservice.equals("GPRS")) {
                        if (app.isNetworkAvailable()) {
                            // For example, opcode "22", amount "500" and number "1234567" give a
                            // second argument beginning "22:500:1234567:N:13:", followed by the
                            // timestamp, password and OptParam, then "&mob=" and the username.
                            url = app.generateGetUrl(Recharge_URLs.URL + "swb/GprsWebLogin.aspx?",
                                    opcode + ":" + amount + ":" + opMobile + ":" + nORs + ":" + servicetype + ":" + currT + ":" + password + ":" + OptParam + "&mob=" + username);
                            title = "Bill Payment";
                            threadTask(url);
                        } else {
                            Toast.makeText(BillRechargeScreen.this, NoInternetError, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The SMS carries keyword, opcode, amount, number, nORs, servicetype and a
                        // timestamp, separated by spaces. It has no password or OptParam.
                        String sms = keyword + " " + opcode + " " + amount + " " + opMobile + " " + nORs + " " + servicetype + " " + new java.util.Date().getTime();
                        threadMsg(gateway,sms);

                    }
                } else if (spinnerBill.getSelectedItemPosition() == 6){ //ELECTRICITY
                    // Position 6 reads the checked label in rbgService. Each short label and its
                    // long-form name map to the same opcode and OptParam pair, and servicetype is
                    // always "12".
                    int selectedId = rbgService.getCheckedRadioButtonId();
                    rbSelectedService = (RadioButton) findViewById(selectedId);
                    nORs = rbSelectedService.getText().toString();
                    if (nORs.equals("PGVCL")) {
                        nORs = "N";
                        OptParam = "P";
                        servicetype = "12";
                        opcode = "54";
                    } else if(nORs.equals("DGVCL")) {
                        nORs = "N";
                        OptParam = "D";
                        opcode = "53";
                        servicetype = "12";
                    } else if(nORs.equals("MGVCL")) {
                        nORs = "N";
                        OptParam = "M";
                        opcode = "52";
                        servicetype = "12";
                    } else if(nORs.equals("UGVCL")) {
                        nORs = "N";
                        OptParam = "U";
                        servicetype = "12";
                        opcode = "55";
                    } else if(nORs.equals("TORRENT")) {
                        nORs = "N";
                        OptParam = "T";
                        opcode = "51";
                        servicetype = "12";
                    } else if (nORs.equals("MADHYA GUJRAT VIJ COMPANY")) {
                        nORs = "N";
                        opcode = "52";
                        OptParam = "M";
                        servicetype = "12";
                    } else if(nORs.equals("DAKSHIN GUJRAT VIJ COMPANY")) {
                        nORs = "N";
                        OptParam = "D";
                        opcode = "53";
                        servicetype = "12";
                    } else if(nORs.equals("PASCHIM GUJRAT VIJ COMPANY")) {
                        nORs = "N";
                        OptParam = "P";
                        opcode = "54";
                        servicetype = "12";
                    } else if(nORs.equals("UTTAR GUJRAT VIJ COMPANY")) {
                        nORs = "N";
                        opcode = "55";
                        OptParam = "U";
                        servicetype = "12";
                    }
                    String opMobile = txtCNumber.getText().toString();
                    String amount = txtAmount.getText().toString();
                    long currT = System.currentTimeMillis();
                    txtCNumber.setText("");
                    txtRCNumber.setText("");
                    txtAmount.setText("");

                    String url = "";
                    // Dispatch is the same as in the position 5 branch: HTTP only when "GPRS" is
                    // set and the network is up, otherwise an SMS.
                    if (webservice.equals("GPRS")) {
                        // Making the system Busy and doing service in other
                        // Thread
                        if (app.isNetworkAvailable()) {

                            url = app.generateGetUrl(Recharge_URLs.URL
                                            + "swb/GprsWebLogin.aspx?",
                                    opcode + ":" + amount + ":" + opMobile + ":"
                                            + nORs + ":" + servicetype + ":" + currT
                                            + ":" + password + ":" + OptParam + "&mob="
                                            + username);
                            // Prepare Title
                            title = "Bill Payment";
                            // Making the system Busy and doing service in other
                            // Thread
                            threadTask(url);

                        } else {
                            Toast.makeText(BillRechargeScreen.this,
                                    NoInternetError, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String sms = keyword + " " + opcode + " " + amount + " " + opMobile + " " + nORs + " " + servicetype + " " + new Date().getTime();
                        threadMsg(gateway, sms);
                    }
                }else {
                // The remaining billers use fixed nORs "N" and servicetype "3". The HTTP payload
                // has no OptParam segment, so the password is followed directly by "&mob=".
                nORs = "N";
                servicetype = "3";
                String opMobile = txtCNumber.getText().toString();
                String amount = txtAmount.getText().toString();
                long currT = System.currentTimeMillis();
                txtCNumber.setText("");
                txtRCNumber.setText("");
                txtAmount.setText("");

                String url = "";
                if (webservice.equals("GPRS")) {
                    // Making the system Busy and doing service in other Thread
                    if (app.isNetworkAvailable()) {

                        url = app.generateGetUrl(Recharge_URLs.URL + "swb/GprsWebLogin.aspx?",
                                opcode + ":" + amount + ":" + opMobile + ":"
                                        + nORs + ":" + servicetype + ":" + currT
                                        + ":" + password + "&mob="
                                        + username);
                        // Prepare Title
                        title = "Bill Payment";
                        // Making the system Busy and doing service in other Thread
                        threadTask(url);

                    } else {
                        Toast.makeText(BillRechargeScreen.this,
                                NoInternetError, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String sms = keyword + " " + opcode + " " + amount + " " + opMobile + " " + nORs + " " + servicetype + " " + new Date().getTime();
                    threadMsg(gateway, sms);
                }
            }
            }
        }else if (v == btnBackmenu) {
            // This screen is popped and finished before the menu screen is started, so the menu
            // opens as a new activity rather than returning to an earlier one.
            Intent myIntent = new Intent(BillRechargeScreen.this, MenuScreen.class);
            onBackPressed();
            finish();
            startActivity(myIntent);
        }else if (v == btnHome) {
            Intent myIntent = new Intent(BillRechargeScreen.this, MenuScreen.class);
            onBackPressed();
            finish();
            startActivity(myIntent);
        }  else if (v == btnAddressbook) {
            // launch contact list screen
            Intent cIntent = new Intent(Intent.ACTION_GET_CONTENT);
            onBackPressed();
            finish();
            startActivityForResult(cIntent, 1);
        }

    }
    /**
     * Checks run in order and stop at the first failure, each showing one toast. The customer
     * number must not start with "0" after trimming and must be 6 to 15 characters long. The
     * amount must be non-empty, and a biller other than position 0 must be selected. For example,
     * "012345" fails the first check, "12345" fails the length check, and "123456" with an empty
     * amount shows "Please Enter Amount". The amount is not checked to be numeric.
     */
    private boolean Validate() {
        boolean ret = false;
        if (txtCNumber.getText().toString().trim().startsWith("0")) {
            Toast.makeText(context, "Invalid bill number", Toast.LENGTH_LONG).show();
            ret = false;
        } else {
            // The length is measured on the untrimmed text, while the leading-zero check trims
            // first.
            if ((txtCNumber.getText().toString().length() >= 6 && txtCNumber.getText().toString().length() <= 15)) {
                ret = true;
            } else {
                // Customer number length out of range
                Toast.makeText(BillRechargeScreen.this,
                        "Invalid Customer Number", Toast.LENGTH_LONG).show();
            }
        }
        if (ret) {
            String TransAmount = txtAmount.getText().toString();
            if (TransAmount.length() == 0) {
                // No Amount Supplied
                Toast.makeText(BillRechargeScreen.this,
                        "Please Enter Amount", Toast.LENGTH_LONG).show();

                ret = false;
            } else {
                int position = spinnerBill.getSelectedItemPosition();
                if (position == 0) {
                    // No Operator Selected
                    Toast.makeText(BillRechargeScreen.this,
                            "Please Select Operator", Toast.LENGTH_SHORT)
                            .show();
                    ret = false;
                } else {
                    ret = true;
                }
            }
        }
        return ret;
    }
    /**
     * Shows a blocking progress dialog, then calls SMSsender.sendSMS with gateway and message on a
     * new thread. After a successful send the handler gets what 0 (dismiss only); if the send
     * throws it gets what 1 (dismiss plus a failure toast).
     */
    private void threadMsg(final String number , final String message) {
        dialog = ProgressDialog.show(BillRechargeScreen.this, Recharge_URLs.appName,"Processing...", true);
        // The Handler is created during onClick on the main thread, so handleMessage runs there
        // and can touch the dialog and show toasts. dialog may already be null if onPause ran
        // first.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (msg.what == 1)
                    Toast.makeText(BillRechargeScreen.this, "Message not sent.", Toast.LENGTH_LONG).show();
            }
        };

        callMSG = new Thread() {
            public void run() {
                try {
                    SMSsender.sendSMS(gateway, message);

                    try {
                        // The success message reaches the handler only after this 2-second wait,
                        // so the dialog stays up at least that long after the send returns.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    handler.sendEmptyMessage(1);
                }
            }
        };

        callMSG.start();
    }



    /**
     * Shows a progress dialog, then runs sendMessage on a new thread and stores its return value
     * in the result field. The handler then dismisses the dialog, clears the inputs and replaces
     * this screen with ResultScreen, passing title and result as extras.
     */
    private void threadTask(final String address) {
        dialog = ProgressDialog.show(BillRechargeScreen.this, Recharge_URLs.appName,
                "Processing...", true);

        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Log.d("Title", title);
                Log.d("Result", result);
                txtCNumber.setText("");
                txtAmount.setText("");

                // The extras are keyed "title" and "result"; title was set by onClick before
                // threadTask was called.
                Intent myIntent = new Intent(getApplication(), ResultScreen.class);
                myIntent.putExtra("title", title);
                myIntent.putExtra("result", result);
                onBackPressed();
                finish();
                startActivity(myIntent);
            }
        };

        callService = new Thread() {
            public void run() {
                try {
                    // result is written on the background thread before sendEmptyMessage queues
                    // the message, so handleMessage reads the updated value.
                    result = sendMessage(address);
                    handler.sendEmptyMessage(0);

                } catch (Exception e) {

                }
            }
        };

        callService.start();
    }

    /**
     * Performs a GET and returns the whole body with every line followed by "\n". For example, a
     * one-line body "OK" returns "OK\n". Any exception is caught and NoInternetError is returned,
     * so callers never see a throw from here.
     */
    private String sendMessage(final String address) {
        // the query carries the password, so only the path is logged
        Log.d("SV - Precharge", "URL - " + address.split("\\?")[0]);
        String sr = "";
        try {
            URL url = new URL(address);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("GET");

            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            // sr is reused as the line buffer and is null once the loop ends, which is why the
            // builder's contents are returned rather than sr.
            while ((sr = rd.readLine()) != null) {
                sb.append(sr + "\n");
            }
            Log.d("SB", sb.toString());
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            sr = NoInternetError;
        }
        return sr;
    }

    /**
     * Request code 1 handles a picked contact: it reads the phone number column of the returned
     * row, strips one leading prefix and fills both number fields.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode) {
            case (1):
                if (resCode == RESULT_OK && data != null) {
                    Uri contactData = data.getData();
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    c.moveToFirst();
                    String mobile = c
                            .getString(c
                                    .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // Only one prefix is removed, and "0" is tested first. For example,
                    // "09876543210" and "+919876543210" both become "9876543210", while a number
                    // with neither prefix is kept unchanged.
                    if (mobile.startsWith("0")){
                        mobile = mobile.substring(1, mobile.length());
                    } else if (mobile.startsWith("+91")) {
                        mobile = mobile.substring(3, mobile.length());
                    }
                    txtCNumber.setText(mobile);
                    txtRCNumber.setText(mobile);

                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Positions 5 and 6 each show their own radio group and hide the other; every other
        // position hides both. onClick relies on the matching group being visible.
        switch (position) {
            case 5: // Gas
                liService2.setVisibility(View.VISIBLE);
                liService.setVisibility(View.GONE);
                break;
            case 6: // electricity
                liService.setVisibility(View.VISIBLE);
                liService2.setVisibility(View.GONE);
                break;
            default:
                liService.setVisibility(View.GONE);
                liService2.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Builds every spinner row, both the collapsed view and the dropdown entries, from the same
     * custom layout, with a label from OPERATOR and an icon from operatorIcons.
     */
    public class MyAdapter extends ArrayAdapter {

        public MyAdapter(Context context, int resource, String[] operator) {
            super(context, resource, operator);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        /**
         * A new row is inflated on every call and convertView is ignored. Row 0 hides its icon and
         * underline and uses larger text, so the placeholder looks like a heading.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            // Passing parent with attach set to false gives the row the parent's layout params
            // without adding it, because the adapter's caller attaches it.
            View row = inflater.inflate(R.layout.row, parent, false);
            TextView label = (TextView) row.findViewById(R.id.operator_name);
            label.setText(OPERATOR[position]);

            ImageView icon = (ImageView) row.findViewById(R.id.operator_icon);
            View view = row.findViewById(R.id.underline);

            icon.setImageResource(operatorIcons[position]);
            if (position == 0) {
                icon.setVisibility(View.GONE);
                label.setTextSize(20);
                view.setVisibility(View.GONE);
            }
            return row;
        }
    }

}
