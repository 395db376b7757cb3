/*
 * Runs a mobile recharge screen: the user picks an operator from a spinner, enters a 10-digit
 * customer number and an amount, then submits. Submission goes either as an HTTP GET through the
 * application object or as an SMS to a gateway, depending on the "webservice" preference read in
 * onCreateView. Offer lookups go through RequestApiController and come back in onTaskCompleted,
 * which fills a dialog whose rows call setprice to fill the amount. Results from other screens
 * (plan picker, contact picker, call log) arrive in onActivityResult and fill the amount or number
 * fields. Background work runs on plain threads and reports back to the UI through Handlers.
 */
package com.priberel.mdrecharge;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.mdrecharge.Model.OfferModel;
import com.priberel.mdrecharge.Utils.Appconstant;
import com.priberel.mdrecharge.Utils.L;
import com.priberel.mdrecharge.Utils.RequestApiController;
import com.priberel.mdrecharge.adapters.OfferAdapter;
import com.priberel.mdrecharge.listner.offerlistner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileRecharge extends Fragment implements offerlistner, RequestApiController.AsyncTaskCompleteListener, View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {
    PrechargeApplication app;
    Button btnSend;
    String opcode = "";
    /**
     * title and result are written by the background thread or the click handlers and read later
     * by the Handler in threadTask, so they carry state between the two threads.
     */
    String web, title = "", result = "";
    /**
     * nORs and servicetype are always set as a pair in onClick: "S"/"1" for the Special service,
     * "N"/"0" otherwise.
     */
    String nORs = "";
    String servicetype = "";
    Thread callService,callMSG;
    ImageButton btnAddressbook;
    ProgressDialog dialog;
    EditText txtCNumber, txtAmount;
    TextView call_log;
    String username = "", password = "", amount = "", address = "", webservice = "";
    String keyword, gateway;
    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
    SharedPreferences prefs;
    Spinner spinner;
    LinearLayout liService;
    RadioGroup rbgService;
    RadioButton rbSelectedService;
    Button btnPendingReq;

    /**
     * operatorIcons, OPERATOR and OPERATOR_CODE are parallel arrays of 20 entries indexed by
     * spinner position; index 0 is the "Select Operator" placeholder, so adding an operator means
     * adding to all three at the same index.
     */
    int[] operatorIcons = {0, R.drawable.vodafone_md, R.drawable.idea_md,
            R.drawable.airtel_md, R.drawable.jio_icon, R.drawable.jio_lite_icon, R.drawable.bsnl_md,
            R.drawable.reliance_md, R.drawable.reliance_md, R.drawable.docomo_md,
            R.drawable.telenor_md, R.drawable.indicom_md, R.drawable.mts_md,
            R.drawable.mtnl_md, R.drawable.s_tel_dth_md, R.drawable.aircel_md,
            R.drawable.videocon_md, R.drawable.virgin_mobile_md,
            R.drawable.spice_md, R.drawable.loop_md,
    };
    String[] OPERATOR = {"Select Operator", "Vodafone", "Idea", "Airtel", "jio",
            "Jio Lite", "BSNL", "Relince GSM", "Relince CDMA", "Docomo",
            "Telenor", "Tata Indicom", "MTS", "MTNL", "S Tel", "Aircel",
            "Videocon", "Virgin", "Spice", "Loop"};
    /**
     * The code at a spinner position becomes opcode in the request; position 0 maps to "" but
     * Validate blocks that position before it is read.
     */
    String[] OPERATOR_CODE = {"", "3", "11", "1", "208", "209", "4", "7", "6",
            "8", "9", "10", "20", "25", "13", "2", "5", "23", "24", "12"};

    /**
     * Applied as a LengthFilter to the number field, so input is capped at 10 characters and
     * Validate only has to reject shorter entries.
     */
    int maxLengthMob = 10;
    InputFilter[] fArrayMob = new InputFilter[1];

    String ErrorMsg = "This provider is not available at this time.";
    TextView viewpaln;
    Dialog m_dialog;
    TextView roofer;

    /**
     * Display.getSize needs API 13, hence the annotation; the returned width is in pixels and is
     * used to size the offer dialog.
     */
    @TargetApi(13)
    public static int getScreenWidth(Activity c) {
        Point size = new Point();
        c.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * Holds the offers parsed from the last lookup; it is cleared before each parse and is the
     * list the dialog adapter reads.
     */
    ArrayList<OfferModel> offerlist = new ArrayList<>();

    /**
     * Rewrites one specific spinner label to a longer form expected by the offer lookup and the
     * plan screen; every other label is returned unchanged.
     */
    public String roffername(String s) {
        if (s.equals("Docomo")) {
            return "Tata Docomo";
        } else {
            return s;
        }
    }

    /**
     * Inflates the layout, wires the listeners and loads the saved login and routing preferences
     * once; later changes to those preferences are not seen until the view is created again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dashboard, container, false);
        liService = (LinearLayout) v.findViewById(R.id.liService);
        v.findViewById(R.id.contact).setVisibility(View.GONE);
        app = (PrechargeApplication) getActivity().getApplication();
        txtCNumber = (EditText) v.findViewById(R.id.txtCNumber);
        txtAmount = (EditText) v.findViewById(R.id.txtAmount);

        call_log = (TextView) v.findViewById(R.id.call_log);
        btnAddressbook = (ImageButton) v.findViewById(R.id.btnAddressbook);
        fArrayMob[0] = new InputFilter.LengthFilter(maxLengthMob);
        txtCNumber.setFilters(fArrayMob);

        btnAddressbook.setOnClickListener(this);
        call_log.setOnClickListener(this);
        liService.setVisibility(View.GONE);
        btnSend = (Button) v.findViewById(R.id.btnSend);
        btnPendingReq = (Button) v.findViewById(R.id.btnPendingReq);
        viewpaln = (TextView) v.findViewById(R.id.viewpaln);
        roofer = (TextView) v.findViewById(R.id.roofer);
        rbgService = (RadioGroup) v.findViewById(R.id.rbgService);
        btnSend.setOnClickListener(this);
        btnPendingReq.setOnClickListener(this);
        // webservice decides the submit path ("GPRS" means HTTP, anything else SMS), while keyword
        // and gateway are only used on the SMS path.
        prefs = getActivity().getSharedPreferences("mdrecharge", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        webservice = prefs.getString("webservice", "");
        keyword = prefs.getString("keyword", "");
        gateway = prefs.getString("gateway", "");
        spinner = (Spinner) v.findViewById(R.id.spinner);


        // The custom adapter draws each row with an icon from operatorIcons, using the same
        // position as OPERATOR.
        MyAdapter adapter = new MyAdapter(this.getActivity(),
                android.R.layout.simple_spinner_dropdown_item, OPERATOR);
        spinner.setAdapter(adapter);


        spinner.setOnItemSelectedListener(this);
        // Touching the spinner hides the soft keyboard before the drop-down opens.
        spinner.setOnTouchListener(this);
        roofer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The offer lookup needs both an operator and a full 10-character number; the plan
                // screen below needs only the operator.
                if (spinner.getSelectedItemPosition() == 0) {
                    Appconstant.Showtoast(getActivity(), "Please Select Operator");
                } else {
                    if (txtCNumber.getText().toString().length() != 10) {
                        Appconstant.Showtoast(getActivity(), "Invalid Customer Number");
                    } else {
                        gettoken();
                    }
                }
            }
        });

        viewpaln.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (spinner.getSelectedItemPosition() == 0) {
                    Appconstant.Showtoast(getActivity(), "Please Select Operator");
                } else {

                    // The amount is cleared first so that a price returned under request code 121
                    // is the only value shown afterwards.
                    txtAmount.setText("");
                    Intent intent = new Intent(getActivity(), SimpleOfferActivity.class);
                    intent.putExtra("mb", txtCNumber.getText().toString());
                    intent.putExtra("opratorname", roffername(spinner.getSelectedItem().toString()));
                    getActivity().startActivityForResult(intent, 121);
                }

            }
        });


        return v;
    }

    /**
     * Sends the offer lookup; the request code 1001 is what routes the reply to the matching case
     * in onTaskCompleted, and the listener passed is this fragment.
     */
    private void gettoken() {
        Map<String, Object> map = new HashMap<>();
        map.put("url", Appconstant.GetROffers);
        map.put("apitype", "1");
        map.put("operators", roffername(spinner.getSelectedItem().toString()));
        map.put("mobile", txtCNumber.getText().toString());
        map.put("offer", "roffer");
        map.put("Cricle", "Gujarat");

        new RequestApiController(getActivity(), map, true, 1001, "post", this);

    }

    /**
     * Returning false leaves the touch unconsumed, so the spinner still opens after the keyboard
     * is hidden.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return false;
    }


    /**
     * AsyncCallBack
     * Param 1:- Result
     * Param 2:- Error result
     * Param 3:- FromRequest Number
     * Param 4:- FromParam
     *
     * @param result
     * @param isError
     * @param FromRequest
     * @param FromParam
     */

    @Override
    public void onTaskCompleted(String result, boolean isError, int FromRequest, int FromParam) {
        // Only request code 1001 (the offer lookup) is handled; replies with any other code are
        // ignored.
        switch (FromRequest) {
            case 1001:
                L.e(result);
                try {
                    JSONObject response = new JSONObject(result);
                    // A "Code" of 0 means success; any other value shows the server's "Message"
                    // string as a toast.
                    if (response.getInt("Code") == 0) {

                        JSONArray listArray;
                        // Cleared here so a repeated lookup replaces the old offers rather than
                        // adding to them.
                        offerlist.clear();

                        // "Message" is read first as an object: an object carries a "desc" text to
                        // show, while an array carries the offers themselves, each with "desc" and
                        // "rs".
                        JSONObject jmessage = response.optJSONObject("Message");

                        if (jmessage == null) {
                            listArray = response.optJSONArray("Message");


                            for (int i = 0; i < listArray.length(); i++) {
                                JSONObject jb = listArray.getJSONObject(i);
                                OfferModel offerModel = new OfferModel();
                                offerModel.desc = jb.getString("desc");
                                offerModel.rs = jb.getString("rs");
                                offerModel.type = "";
                                offerlist.add(offerModel);
                            }
                        } else {

                            Appconstant.Showtoast(getActivity(), jmessage.getString("desc"));

                        }


                        // The dialog opens only when at least one offer was parsed, so an empty
                        // array shows nothing.
                        if (offerlist.size() > 0) {
                            showdialog();
                        }


                    } else {
                        Appconstant.Showtoast(getActivity(), response.getString("Message"));
                    }
                } catch (Exception e) {
                    // Any parse failure, including a missing key or a reply that is not JSON,
                    // shows the raw reply text as the toast.
                    Appconstant.Showtoast(getActivity(), result);
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Builds a new dialog on every call and stores it in m_dialog, which setprice later hides; the
     * adapter gets this fragment as its offerlistner so row taps come back to setprice.
     */
    public void showdialog() {

        m_dialog = new Dialog(getActivity());
        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_dialog.setTitle("View plan");
        m_dialog.setContentView(R.layout.offerview);
        // Width is 95 percent of the screen; for a 1080-pixel-wide display the cast gives 1026
        // pixels, and the height fills the parent.
        m_dialog.getWindow().setLayout((int) (getScreenWidth(getActivity()) * .95), ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView iv = (ImageView) m_dialog.findViewById(R.id.close);

        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                m_dialog.dismiss();
            }
        });


        ListView listvies = (ListView) m_dialog.findViewById(R.id.listview);
        listvies.setAdapter(new OfferAdapter(getActivity(), offerlist, this));

        m_dialog.show();

    }


    /**
     * Called by OfferAdapter when an offer is picked; it relies on showdialog having set m_dialog
     * first, then hides the dialog and puts the price into the amount field.
     */
    @Override
    public void setprice(String s) {
        m_dialog.hide();
        txtAmount.setText("" + s);
    }

    @Override
    public void onClick(View view) {

        // Submit path: validate, resolve the operator code and service type, read the fields,
        // clear them, then send by HTTP or SMS.
        if (view == btnSend) {
            if (Validate()) {
                String user = prefs.getString("username", "");
                password = prefs.getString("password", "");
                int pos = spinner.getSelectedItemPosition();
                opcode = OPERATOR_CODE[pos];
                String test;
                // The checked radio button is looked up through the activity's view tree and its
                // label decides the service type, so the button text "Special" must match exactly.
                int selectedId = rbgService.getCheckedRadioButtonId();
                rbSelectedService = (RadioButton) getActivity().findViewById(selectedId);

                test = rbSelectedService.getText().toString();
                if (test.equals("Special")) {
                    nORs = "S";
                    servicetype = "1";
                } else {
                    nORs = "N";
                    servicetype = "0";
                }

                String rechargeNo = txtCNumber.getText().toString();
                String rechargeAmt = txtAmount.getText().toString();
                // The current time in milliseconds serves as the request id placed in the HTTP
                // message.
                long requestId = System.currentTimeMillis();
                // The fields are cleared before sending; the values already copied into rechargeNo
                // and rechargeAmt are what get sent.
                txtCNumber.setText("");
                txtAmount.setText("");

                String msg = "";
                if (webservice.equals("GPRS")) {
                    if (app.isNetworkAvailable()) {
                        // The message is colon separated in the order
                        // opcode:amount:number:nORs:servicetype:requestId:password, followed by
                        // "&mob=" and the user; for example opcode "3", amount "100", number
                        // "9876543210" and normal service give
                        // "3:100:9876543210:N:0:<millis>:<password>&mob=<user>". Code 0 makes
                        // threadTask open ResultScreen.
                        msg = app.generateGetUrl(Recharge_URLs.URL + "swb/GprsWebLogin.aspx?", opcode + ":" + rechargeAmt + ":" + rechargeNo + ":" + nORs + ":" + servicetype + ":" + requestId + ":" + password + "&mob=" + user);
                        title = "Mobile Recharge";
                        threadTask(msg, 0);
                    } else
                        Toast.makeText(getActivity(), NoInternetError, Toast.LENGTH_LONG).show();
                } else {
                    // The SMS form is space separated and starts with the configured keyword, with
                    // the current time as the last field instead of the password.
                    msg = keyword + " " + opcode + " " + rechargeAmt + " " + rechargeNo + " " + nORs + " " + servicetype + " "
                            + (new Date()).getTime();
                    Log.d("RECHarge", msg);
                    threadMsg(gateway, msg);
                }
            }
        } else if (view == btnAddressbook) {
            // Opens a phone-number picker; request code 1 is matched in onActivityResult to fill
            // the number field.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            getActivity().startActivityForResult(i, 1);
        } else if (view == btnPendingReq) {
            pendingRequestList();
        } else if (view == call_log) {
            // Request code 10 is matched in onActivityResult, which reads the chosen number from
            // Recharge_URLs.call_log_num.
            getActivity().startActivityForResult(new Intent(getActivity(), Call_Log.class), 10);
        }
    }

    /**
     * Shows a blocking progress dialog, sends the SMS on a worker thread, and uses a Handler to
     * dismiss the dialog on the thread that created it.
     */
    private void threadMsg(final String gatewayAddress, final String msg) {
        dialog = ProgressDialog.show(getActivity(), Recharge_URLs.appName, "Processing...", true);
        // A Handler built with no Looper binds to the calling thread; this method runs from click
        // handlers, so handleMessage runs on the UI thread and may touch views. A message with
        // what 1 means the send threw.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (msg.what == 1)
                    Toast.makeText(getActivity(), "Message not sent.", Toast.LENGTH_LONG).show();
            }
        };

        callMSG = new Thread() {

            public void run() {
                try {
                    SMSsender.sendSMS(gateway, msg);
                    try {
                        // Keeps the progress dialog up for two seconds after the send call
                        // returns, before the Handler is told to dismiss it.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(0);

                } catch (final Exception ex) {
                    mHandler.sendEmptyMessage(1);
                }
            }
        };
        callMSG.start();
    }

    /**
     * Fetches a URL on a worker thread, stores the body in result, then lets the Handler pick the
     * next screen: code 0 opens ResultScreen, code 5 parses the body as a recharge report and
     * opens RechargeReportResult.
     */
    private void threadTask(final String address, final int code) {
        dialog = ProgressDialog.show(getActivity(), Recharge_URLs.appName, "Processing...", true);
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The fragment may be detached by the time the reply arrives; with no activity
                // there is nothing to start an Intent from, so the Handler returns after
                // dismissing the dialog.
                if (getActivity() == null) return;
                if (code == 0) {
                    Log.d("Title", title);
                    Log.d("Result", result);
                    txtCNumber.setText("");
                    txtAmount.setText("");
                    Intent i = new Intent(getActivity(), ResultScreen.class);
                    i.putExtra("title", title);
                    i.putExtra("result", result);
                    startActivity(i);
                }
                // The parsed rows go into app.rechargeReport rather than the Intent, so
                // RechargeReportResult is expected to read them from the application object; the
                // extra "code" 2 is passed through unchanged.
                if (code == 5) {
                    parseRechargeReport(result);
                    Intent i = new Intent(getActivity(), RechargeReportResult.class);
                    i.putExtra("title", "Last 5 Requests");
                    i.putExtra("code", 2);
                    startActivity(i);
                }
            }
        };

        callService = new Thread() {

            public void run() {
                try {
                    // result is written on the worker thread and read only after the Handler
                    // message is posted, which orders the write before the UI read.
                    result = sendMessage(address);
                    mHandler.sendEmptyMessage(0);

                } catch (final Exception ex) {

                }
            }
        };
        callService.start();
    }

    /**
     * Performs a GET and returns the whole body with each line ending in a newline; on any
     * exception it returns NoInternetError, so callers show that text as if it were the server
     * reply.
     */
    private String sendMessage(String msg) {
        String line = "";
        try {
            URL url = new URL(msg);
            // Only protocol, authority and path are logged, so the query string holding the
            // message is left out of this log line.
            Log.d("SV - Precharge", "URL - " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sv = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                sv.append(line + "\n");
            }
            Log.d("SB", sv.toString());
            return sv.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return NoInternetError;
        }
    }

    /**
     * Checks in order number length (exactly 10 characters), a non-empty amount, then an operator
     * other than the placeholder, showing a toast and stopping at the first failure.
     */
    private boolean Validate() {
        if (txtCNumber.getText().toString().length() != 10) {
            Toast.makeText(getActivity(), "Invalid Customer Number", Toast.LENGTH_LONG).show();
            return false;
        }
        if (txtAmount.getText().toString().length() == 0) {
            Toast.makeText(getActivity(), "Please Enter Amount", Toast.LENGTH_LONG).show();
            return false;
        }
        if (spinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), "Please Select Operator", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Dispatches on request code: 121 is the plan screen's chosen price, 1 the contact picker, 10
     * the call log screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 121) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();
                // The plan screen returns the chosen amount under the "price" extra.
                txtAmount.setText("" + bundle.getString("price"));
            }
        }

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && intent != null) {

                Uri uri = intent.getData();
                // The picked contact row is read through managedQuery and the first row's phone
                // number column is taken.
                Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);
                cursor.moveToFirst();
                int phoneIdx = cursor
                        .getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER);
                String cNumber = cursor.getString(phoneIdx);
                // One leading "0" or "+91" prefix is removed before the separators, so "+91
                // 98765-43210" becomes " 98765-43210", then loses the space and hyphen to give
                // "9876543210".
                if (cNumber.startsWith("0")) {
                    cNumber = cNumber.substring(1, cNumber.length());
                } else if (cNumber.startsWith("+91")) {
                    cNumber = cNumber.substring(3, cNumber.length());
                }
                cNumber = cNumber.replace(" ", "");
                cNumber = cNumber.replace("(", "");
                cNumber = cNumber.replace(")", "");
                cNumber = cNumber.replace("-", "");
                txtCNumber.setText(cNumber);
            }
        }
        // The call log screen leaves its choice in the static Recharge_URLs.call_log_num; the same
        // prefix rules apply here, but only spaces are removed afterwards.
        if (requestCode == 10) {
            String r = Recharge_URLs.call_log_num;
            if (r.startsWith("0")) {
                r = r.substring(1, r.length());
            } else if (r.startsWith("+91")) {
                r = r.substring(3, r.length());
            }
            r = r.replace(" ", "");
            txtCNumber.setText(r);
        }

    }

    /**
     * Shows the Normal/Special service group only for spinner positions 5, 7, 8, 9, 11, 14, 15 and
     * 16 (indexes into OPERATOR) and hides it for every other position, including the placeholder.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        switch (position) {
            case 5:
                liService.setVisibility(View.VISIBLE);
                break;
            case 7:
                liService.setVisibility(View.VISIBLE);
                break;
            case 8:
                liService.setVisibility(View.VISIBLE);
                break;
            case 9:
                liService.setVisibility(View.VISIBLE);
                break;
            case 11:
                liService.setVisibility(View.VISIBLE);
                break;
            case 14:
                liService.setVisibility(View.VISIBLE);
                break;
            case 15:
                liService.setVisibility(View.VISIBLE);
                break;
            case 16:
                liService.setVisibility(View.VISIBLE);
                break;
            default:
                liService.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Requests the last recharge report; the HTTP path uses code 5 so threadTask parses the reply
     * and opens the report screen, while the SMS path sends the keyword with a fixed command
     * number and shows no report.
     */
    private void pendingRequestList() {
        String msg;
        if (webservice.equals("GPRS")) {
            if (app.isNetworkAvailable()) {
                if (app.isNetworkAvailable()) {
                    // The message here starts with ":" and carries only the password, followed by
                    // "&mob=" and the stored username.
                    msg = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=LTR", ":" + password + "&mob=" + username);
                    title = "Recharge Report";
                    threadTask(msg, 5);
                } else
                    Toast.makeText(getActivity(), NoInternetError, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getActivity(), NoInternetError, Toast.LENGTH_LONG).show();
        } else {
            msg = keyword + " 105";
            threadMsg(gateway, msg);
        }
    }

    /**
     * Turns a report body into RechargeReport rows and replaces app.rechargeReport with a new list
     * on every call.
     */
    private void parseRechargeReport(String resp) {
        // Splits on a bracketed number and its surrounding whitespace; for "[1] a,b [2] c,d" this
        // gives "", "a,b" and "c,d", and the empty first item is dropped later because its
        // RequestId is blank.
        List<String> items = Arrays.asList(resp.split("\\s*\\[*[0-9]*\\]\\s*"));
        app.rechargeReport = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Log.d("items", items.get(i));
            // Each record is comma separated and read by position: request id, date-time, user,
            // mobile, amount, N/S flag, status and operator id; extra fields are ignored and
            // missing ones stay "".
            List<String> data = Arrays.asList(items.get(i).split("\\s*,\\s*"));
            String RequestId = "", DateTime = "", UserName = "", MobileNo = "", Amount = "", Nors = "", Status = "", OprId = "";
            for (int j = 0; j < data.size(); j++) {
                if (j == 0)
                    RequestId = data.get(j).replaceAll("\\[", "");

                else if (j == 1)
                    DateTime = data.get(j);

                else if (j == 2)
                    UserName = data.get(j);

                else if (j == 3)
                    MobileNo = data.get(j);

                else if (j == 4)
                    Amount = data.get(j);

                else if (j == 5)
                    Nors = data.get(j);

                else if (j == 6)
                    Status = data.get(j);

                else if (j == 7)
                    OprId = data.get(j);
            }
            Log.d("Data", RequestId + " " + DateTime + " " + UserName + " " + MobileNo + " " + Amount + " " + Nors + " " + Status + " " + OprId);
            // Only rows with a non-blank request id are kept, and every field is trimmed before
            // the row is built.
            if (RequestId.trim().length() > 0)
                app.rechargeReport.add(new RechargeReport(RequestId.trim(), DateTime.trim(), UserName.trim(), MobileNo.trim(), Amount.trim(), Nors.trim(), Status.trim(), OprId.trim()));
        }
    }

    /**
     * Uses the same record split as parseRechargeReport but reads five fields (id, status, mobile,
     * amount, date-time) into app.lastTrxList; the values are stored untrimmed and only the id is
     * checked for blank.
     */
    private void parseResult(String resp) {
        List<String> items = Arrays.asList(resp.split("\\s*\\[*[0-9]*\\]\\s*"));
        app.lastTrxList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Log.d("Items", items.get(i));
            String RequestID = "", Status = "", MobileNumber = "", Amount = "", DateTime = "";
            List<String> data = Arrays.asList(items.get(i).split("\\s*,\\s*"));
            for (int j = 0; j < data.size(); j++) {
                if (j == 0)
                    RequestID = data.get(j);
                else if (j == 1)
                    Status = data.get(j);
                else if (j == 2)
                    MobileNumber = data.get(j);
                else if (j == 3)
                    Amount = data.get(j);
                else if (j == 4)
                    DateTime = data.get(j);
            }
            Log.d("Data", RequestID + " " + Status + " " + MobileNumber + " " + Amount + " " + DateTime);
            if (RequestID.trim().length() > 0)
                app.lastTrxList.add(new SV_Last15Transaction(RequestID, Status, MobileNumber, Amount, DateTime));
        }
    }

    /**
     * Spinner adapter that draws each operator row with its icon; getView and getDropDownView
     * share getCustomView so the closed spinner and the drop-down look the same.
     */
    public class MyAdapter extends ArrayAdapter {
        public MyAdapter(Context context, int texViewResourceId, String[] objects) {
            super(context, texViewResourceId, objects);
        }

        /**
         * A new row is inflated on every call rather than reusing convertView; the label and icon
         * come from OPERATOR and operatorIcons at the same position, so both arrays must stay the
         * same length as the adapter's items.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View row = getActivity().getLayoutInflater().inflate(R.layout.row, parent, false);
            TextView label = (TextView) row.findViewById(R.id.operator_name);
            label.setText(OPERATOR[position]);
            ImageView icon = (ImageView) row.findViewById(R.id.operator_icon);
            View view = row.findViewById(R.id.underline);
            icon.setImageResource(operatorIcons[position]);

            // The placeholder row has no icon or underline and larger text, marking it as a prompt
            // rather than an operator.
            if (position == 0) {
                icon.setVisibility(View.GONE);
                label.setTextSize(20);
                view.setVisibility(View.GONE);

            }

            return row;

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

    }

}
