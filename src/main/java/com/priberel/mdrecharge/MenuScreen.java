/*
 * Shows the main menu, reads the signed-in user's number, password, user type and transport
 * settings from the "mdrecharge" preferences in onCreate, and routes every button tap through
 * onClick. Most buttons open another screen. Balance, last-transaction and recharge-report
 * requests either fetch a response over HTTP on a worker thread (threadTask calling sendMessage)
 * or text a keyword to the gateway (threadMsg), depending on the stored "webservice" value. The
 * HTTP body lands in the shared result field, and a Handler then closes the progress dialog on the
 * main thread. For list reports, parseResult or parseRechargeReport fills lists on
 * PrechargeApplication before the result screen starts, and the title set in onClick steers how
 * sendMessage reformats the text.
 */
package com.priberel.mdrecharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.mdrecharge.Notification.NotificationStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuScreen extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shown in a toast whenever a GPRS-mode request is tried while app.isNetworkAvailable()
     * returns false.
     */
    public static final String
    NoInternetError = "You are not connected to Internet, please check your internet connection.";
    private ImageButton btnInsurance, btnBillPayment, btnUtilityPayment
    , btnLastTrans, btnFundTransfer, btnCheckBal, btnHelpDesk, btnchangepassword, btncomplainbox;
    private ImageButton btnLogout, btnBack, downstreambaloance, btnCreateRetailer, btnMoneyRemittance
    , btnNotificationStore,btnFundRequest,btnRechargeReport,btnLedgerReport;
    private Context context;
    /**
     * Each request creates a new thread and overwrites these references; nothing here joins or
     * interrupts them.
     */
    Thread callService, callMSG;
    /**
     * result is written on the callService thread and read in the Handler only after
     * sendEmptyMessage, so the response is complete when read. title is set in onClick before
     * threadTask starts, so sendMessage sees it on the worker thread.
     */
    private String usernumber = "", password = "", result = "", title = "", usertype = ""
            ,webservice = "", keyword="", gateway="";
    ProgressDialog dialog;
    int maxLengthMobile = 12;
    InputFilter lengthFilter = new InputFilter.LengthFilter(maxLengthMobile);
    SharedPreferences prefs;
    TextView call;
    /**
     * Supplies isNetworkAvailable, generateGetUrl and the lastTrxList and rechargeReport lists
     * that this activity fills for later screens.
     */
    PrechargeApplication app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_screen);
        context = this;
        // Preferences are read only here, so settings written after this activity is created are
        // not seen until it is created again. Missing keys become empty strings.
        prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
        usernumber = prefs.getString("username", "");
        password = prefs.getString("password", "");
        usertype = prefs.getString("usertype", "");
        webservice = prefs.getString("webservice", "");
        keyword = prefs.getString("keyword", "");
        gateway = prefs.getString("gateway", "");
        app = (PrechargeApplication) getApplication();

        call = ((TextView) findViewById(R.id.call));
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is used.
        call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:5550000000"));
                startActivity(intent);
            }
        });
        downstreambaloance=(ImageButton) findViewById(R.id.downstreambaloance);
        btnInsurance = (ImageButton) findViewById(R.id.btnInsurance);
        btnBillPayment = (ImageButton) findViewById(R.id.btnBillPayment);
        btnUtilityPayment = (ImageButton) findViewById(R.id.btnUtilityPayment);
        btnLastTrans = (ImageButton) findViewById(R.id.btnLastTrans);
        btnFundTransfer = (ImageButton) findViewById(R.id.btnFundTransfer);
        btnCheckBal = (ImageButton) findViewById(R.id.btnCheckBal);
        btnHelpDesk = (ImageButton) findViewById(R.id.btnHelpDesk);
        btnchangepassword = (ImageButton) findViewById(R.id.btnchangepassword);
        btncomplainbox = (ImageButton) findViewById(R.id.btncomplainbox);
        btnLogout = (ImageButton) findViewById(R.id.btnLogout);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnCreateRetailer = (ImageButton) findViewById(R.id.btnCreateRetailer);
        btnMoneyRemittance = (ImageButton) findViewById(R.id.btnMoneyRemittance);
        btnNotificationStore= (ImageButton) findViewById(R.id.btnNotificationStore);
        btnFundRequest= (ImageButton) findViewById(R.id.btnFundRequest);
        btnRechargeReport = (ImageButton) findViewById(R.id.btnRechargeReport);
        btnLedgerReport = (ImageButton) findViewById(R.id.btnLedgerReport);

        // Every button shares this activity as its listener, and onClick tells them apart by
        // comparing view references.
        downstreambaloance.setOnClickListener(this);
        btnInsurance.setOnClickListener(this);
        btnNotificationStore.setOnClickListener(this);
        btnMoneyRemittance.setOnClickListener(this);
        btnCreateRetailer.setOnClickListener(this);
        btnBillPayment.setOnClickListener(this);
        btnUtilityPayment.setOnClickListener(this);
        btnLastTrans.setOnClickListener(this);
        btnFundTransfer.setOnClickListener(this);
        btnCheckBal.setOnClickListener(this);
        btnHelpDesk.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnchangepassword.setOnClickListener(this);
        btncomplainbox.setOnClickListener(this);
        btnFundRequest.setOnClickListener(this);
        btnRechargeReport.setOnClickListener(this);
        btnLedgerReport.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Most branches call onBackPressed() and finish() before startActivity(), so this menu is
        // not left under the new screen.
        if(v == btnInsurance)
        {
            Intent i = new Intent(this, InsuranceRechargeScreen.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
        else if (v == downstreambaloance){
            // Only user type "R" is refused here and in the fund transfer and create retailer
            // branches; any other value, including the empty default, is let through.
            if (usertype.equals("R"))
            {
                SV_AlertDialogManager dialog = new SV_AlertDialogManager();
                dialog.showAlertDialog(MenuScreen.this, Recharge_URLs.appName, "You are not authorized to access this feature.", false);
            }else {
                Intent intent = new Intent(this, DownStremBalanceActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears the screens above an existing
                // DownStremBalanceActivity. Unlike most branches, this one does not finish the
                // menu, so back returns here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        else if (v == btnBillPayment)
        {
            Intent i = new Intent(this, BillRechargeScreen.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
        else if (v == btnLastTrans)
        {
            // The comparison is case-sensitive; any other value, including the empty default,
            // takes the SMS path.
            if(webservice.equals("GPRS")) {
                if(app.isNetworkAvailable()) {
                    // The number and password are appended to the base address, and
                    // generateGetUrl's result is what sendMessage fetches. Code 1 makes the
                    // Handler parse the rows into lastTrxList and open LastTraxResult.
                    String address = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=LTR",
                            ":" + password + "&mob=" + usernumber);
                    // Must match the text checked in sendMessage exactly, or the semicolons in the
                    // response are not turned into line breaks.
                    title = "Last 15 Transaction";
                    threadTask(address, 1);
                }else{
                    Toast.makeText(this, NoInternetError, Toast.LENGTH_LONG).show();
                }
            }else{
                // In SMS mode the stored keyword plus a fixed code is texted to the stored
                // gateway. No reply is read here, and the dialog simply closes after the send.
                String msg = keyword+" 105";
                threadMsg(gateway, msg);
            }
        }
        else if (v == btnCheckBal)
        {
            if(webservice.equals("GPRS")) {
                if(app.isNetworkAvailable()) {
                    String address = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=BAL",
                            ":" + password + "&mob=" + usernumber);
                    title = "Check Balance";
                    // Code 0 reaches the Handler's default branch, which hands the title and raw
                    // result text to ResultScreen.
                    threadTask(address, 0);
                }else{
                    Toast.makeText(this, NoInternetError, Toast.LENGTH_LONG).show();
                }
            }else{
                String msg = keyword+" 101";
                threadMsg(gateway, msg);
            }
        }
        else if (v == btnchangepassword) {
            Intent i = new Intent(this, ChangePassword.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
        else if (v == btncomplainbox)
        {
            Intent i = new Intent(this, ComplainBox.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
        else if (v == btnMoneyRemittance)
        {
            Intent i = new Intent(this, MoneyRemittance.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
        else if (v == btnFundRequest)
        {
            Intent i = new Intent(this, FundRequest.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
        else if (v == btnFundTransfer)
        {
            if (usertype.equals("R"))
            {
                SV_AlertDialogManager dialog = new SV_AlertDialogManager();
                dialog.showAlertDialog(MenuScreen.this, Recharge_URLs.appName, "You are not authorized to access this feature.", false);
            }else {
                Intent i = new Intent(this, FundTransfer.class);
                onBackPressed();
                finish();
                startActivity(i);
            }
        }
        else if (v == btnCreateRetailer)
        {
            if (usertype.equals("R"))
            {
                SV_AlertDialogManager dialog = new SV_AlertDialogManager();
                dialog.showAlertDialog(MenuScreen.this, Recharge_URLs.appName, "You are not authorized to access this feature.", false);
            }else {
                Intent i = new Intent(this, CreateRetailer.class);
                onBackPressed();
                finish();
                startActivity(i);
            }
        }
        else if (v == btnUtilityPayment)
        {
            // Shows only a notice; no screen is opened and no request is made.
            Toast.makeText(context, "This service will be with you shortly." , Toast.LENGTH_LONG).show();
        }
        else if (v == btnHelpDesk)
        {
            Toast.makeText(context, "This service will be with you shortly." , Toast.LENGTH_LONG).show();
        }
        else if (v == btnNotificationStore)
        {
            Intent i = new Intent(MenuScreen.this, NotificationStore.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
        else if (v == btnRechargeReport){
            // This button has no SMS branch, so when webservice is not "GPRS" the tap does
            // nothing.
            if(webservice.equals("GPRS")) {
                if(app.isNetworkAvailable()) {
                    String address = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=RECH",
                            ":" + password + "&mob=" + usernumber);
                    title = "Recharge Report";
                    // Code 5 makes the Handler parse the body into app.rechargeReport and open
                    // RechargeReportResult.
                    threadTask(address, 5);
                }else{
                    Toast.makeText(this, NoInternetError, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (v == btnLogout) {
            Intent i = new Intent(this, Login_Activity.class);
            onBackPressed();
            finish();
            // NEW_TASK with CLEAR_TASK starts Login_Activity as the root of a fresh task, removing
            // every screen of the current one, so back from login cannot return to the menu.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        else if (v == btnBack)
        {
            Intent i = new Intent(this, MainActivity.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
        else if (v == btnLedgerReport){
            // The ledger report opens without finishing the menu, so back returns here.
            Intent ledge = new Intent(context,Activity_Ledger_Report.class);
            startActivity(ledge);
        }
    }

    /**
     * Shows a modal progress dialog, runs sendMessage on a new thread, and signals a Handler so
     * that navigation happens on the main thread. code selects the outcome: 1 means last
     * transactions, 5 means recharge report, and any other value opens the generic result screen.
     */
    private void threadTask(final String address, final int code){
        dialog = ProgressDialog.show(MenuScreen.this, Recharge_URLs.appName, "Processing...", true);
        // The Handler is created in onClick on the main thread, so handleMessage runs there and
        // may dismiss the dialog and start activities.
        final Handler  uiHandler = new Handler (){
            @Override
            public void handleMessage(final Message msg){
                if(dialog.isShowing()&& dialog != null){
                    dialog.dismiss();
                }
                if(code == 1){
                    // The parsed rows are kept on the application object; the intent for
                    // LastTraxResult carries no extras.
                    parseResult(result);
                    Intent i = new Intent(MenuScreen.this, LastTraxResult.class);
                    onBackPressed();
                    finish();
                    startActivity(i);
                } else if(code == 5){
                    parseRechargeReport(result);
                    Intent i = new Intent(MenuScreen.this, RechargeReportResult.class);
                    onBackPressed();
                    finish();
                    // A fixed title and code 1 go as extras, while the rows themselves travel
                    // through app.rechargeReport.
                    i.putExtra("title", "Recharge report");
                    i.putExtra("code", 1);
                    startActivity(i);
                } else{
                    // Used for code 0 and any other value not handled above. The raw text goes in
                    // the "result" extra.
                    Intent i = new Intent(MenuScreen.this, ResultScreen.class);
                    onBackPressed();
                    finish();
                    i.putExtra("title", title);
                    i.putExtra("result", result);
                    startActivity(i);
                }
            }
        };

        callService = new Thread() {
            public void run() {
                try{
                    // result is assigned before the message is sent, so the Handler always reads
                    // the finished response.
                    result = sendMessage(address);
                    uiHandler.sendEmptyMessage(0);

                }catch (Exception e){

                }
            }
        };
        callService.start();
    }
    /**
     * Issues a GET and returns the whole body with "\n" after each line. Any status other than 200
     * returns the empty string. On an exception it returns whatever response held at that moment,
     * which is empty if the failure came before any line was read.
     */
    private String sendMessage(String address){
        String res = "";
        String response = "";
        try {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            Log.d("Response message", conn.getResponseMessage());
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in=new BufferedReader(new
                        InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while((response=in.readLine())!=null)
                {
                    sb.append(response+"\n");
                }
                Log.d("SB", sb.toString());
                response = sb.toString();
                // Reformatting depends on the caller's title. For "Last 15 Transaction", "a;b"
                // becomes "a\nb".
                if (title.equals("Last 15 Transaction"))
                {
                    response = response.replace(';', '\n');
                }
                if (title.equals("Helpdesk Status on IDNo basis"))
                {
                    // Under this title commas become dashes and then semicolons become line
                    // breaks, so "a,b;c" becomes "a-b\nc".
                    response = response.replace(',', '-');
                    response = response.replace(';', '\n');
                }
                res = response;
            }

        }catch (Exception e){
            e.printStackTrace();
            res = response;
        }
        return res;
    }
    /**
     * Sends the text on a worker thread, waits two seconds, then signals the Handler to close the
     * dialog. No screen is opened afterwards.
     */
    private void threadMsg(String phone, final String message){
        dialog = ProgressDialog.show(MenuScreen.this, Recharge_URLs.appName, "Processing...", true);
        final Handler  msgHandler = new Handler (){
            @Override
            public void handleMessage(final Message msg){
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        };

        callMSG = new Thread() {
            public void run() {
                try{
                    // The destination is the gateway field, not the phone argument.
                    SMSsender.sendSMS(gateway, message);
                    try {
                        // Keeps the progress dialog up for at least two seconds after sendSMS
                        // returns. An interrupt only cuts the wait short.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    msgHandler.sendEmptyMessage(0);

                }catch (Exception e){

                }
            }
        };
        callMSG.start();
    }
    /**
     * Splits the body into records at markers made of optional spaces, any '[' characters,
     * optional digits, a required ']' and trailing spaces. Each record is then split on commas.
     * For example, "[1]A,10,OK,T1,50 [2]B,20,FAIL,T2,30" yields the records "A,10,OK,T1,50" and
     * "B,20,FAIL,T2,30".
     */
    private void parseResult(String input){
        String pattern = "\\s*\\[*[0-9]*\\]\\s*";
        List<String> items = Arrays.asList(input.split(pattern));
        // The list is replaced on every call, so rows from an earlier request are dropped, not
        // added to.
        app.lastTrxList = new ArrayList<>();
        for(int i = 0; i < items.size(); i++){
            Log.d("Items", items.get(i));
            String split = "\\s*,\\s*";
            List<String> data = Arrays.asList(items.get(i).split(split));
            String mtn ="", amt = "", status = "", trxn = "", bal = "";
            // Fields are taken by position: the first five fill mtn, amt, status, trxn and bal,
            // and extras are ignored. A short record such as "A,10,OK" leaves trxn and bal empty.
            for(int j = 0; j < data.size(); j++){
                if(j == 0){
                    mtn = data.get(j);
                }else if(j == 1){
                    amt = data.get(j);
                }else if(j == 2){
                    status = data.get(j);
                }else if(j == 3){
                    trxn = data.get(j);
                }else if(j == 4){
                    bal = data.get(j);
                }
            }
            Log.d("Data", mtn+" "+amt+" "+status+" "+trxn+" "+bal);
            // Skips blank records, such as an empty piece before the first marker or the
            // whitespace left after the last one.
            if(mtn.trim().length() > 0){
                app.lastTrxList.add(new SV_Last15Transaction(mtn, amt, status, trxn, bal));
            }

        }
    }
    /**
     * Splits at a ']' that may be preceded by '[' or ']' characters and surrounded by spaces. The
     * '[' opening each record therefore stays attached to it, which is why the first field has '['
     * removed below. For example, "[N,9,10] [M,8,20]" gives "[N,9,10" and "[M,8,20".
     */
    private void parseRechargeReport(String input){
        List<String> items = Arrays.asList(input.split("\\s*\\[*]*\\]\\s*"));
        // The list is replaced on every call, so only the latest report is kept.
        app.rechargeReport = new ArrayList<>();
        for(int i = 0; i < items.size(); i++){
            Log.d("items", items.get(i));
            String split = "\\s*,\\s*";
            List<String> data = Arrays.asList(items.get(i).split(split));
            String name = "", mtn= "", amt="", status="", trxn="", bal = "", remark ="", retailer = "", fundMode = ""
                    ,date = "", trxnMode ="";
            // Eleven positional fields are read, and any beyond the eleventh are ignored. Missing
            // trailing fields stay empty, so "[N,9" gives name "N", mtn "9" and everything else
            // "".
            for (int j =0; j < data.size(); j++){
                if(j == 0){
                    name = data.get(j).replaceAll("\\[", "");
                }else if (j == 1){
                    mtn = data.get(j);
                }else if (j == 2){
                    amt = data.get(j);
                }else if (j == 3){
                    status = data.get(j);
                }else if (j == 4){
                    trxn = data.get(j);
                }else if (j == 5){
                    bal = data.get(j);
                }else if (j == 6){
                    remark = data.get(j);
                }else if (j == 7){
                    retailer = data.get(j);
                }else if (j == 8){
                    fundMode = data.get(j);
                }else if (j == 9){
                    date = data.get(j);
                }else if (j == 10){
                    trxnMode = data.get(j);
                }
            }
            Log.d("Data", name+" "+mtn+" "+amt+status+"  "+trxn+" "+bal+" "+remark+" "+retailer+" "+fundMode+" "+date+" "+trxnMode);
            // Every field is trimmed, and records whose name is blank after the '[' is removed are
            // skipped.
            if(name.trim().length() > 0) {
                app.rechargeReport.add(new RechargeReport(name.trim(), mtn.trim(), amt.trim(), status.trim(), trxn.trim(),
                        bal.trim(), remark.trim(), retailer.trim(), fundMode.trim(), date.trim(), trxnMode.trim()));
            }
        }
    }
}
