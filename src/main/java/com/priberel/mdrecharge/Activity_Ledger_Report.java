/*
 * Shows the ledger report for the day offset chosen in a spinner. Each selection builds a URL from
 * the stored password, the offset and the username, and fetches it with a GET on a worker thread.
 * A UI-thread handler then splits the reply into LedgerReport rows and shows them through a new
 * LedgerReportAdapter. The fields title and result are shared: title is set before the worker
 * starts, and result is written by the worker and read by the handler.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.priberel.mdrecharge.ModelClass.LedgerReport;
import com.priberel.mdrecharge.adapters.LedgerReportAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Activity_Ledger_Report extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
    PrechargeApplication app;
    private Spinner spDate;
    private ProgressDialog dialog;
    Thread callService;
    private String result;
    private ImageButton btnBack;
    private ListView lstLedgerReport;
    private ArrayList<LedgerReport> ARRAY_LEDGER;
    private LedgerReportAdapter adapter;
    private String title;
    private Context context;

    SharedPreferences prefs;
    private String usernumber = "";
    private String password = "";
    /**
     * Spinner position 0 sends "0" and position 1 sends "-1"; this value goes into the request
     * URL.
     */
    private String reportDay = "0";
    Thread callMSG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__ledger__report);
        context = this;
        title = "";
        result = "";
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        spDate = (Spinner) findViewById(R.id.spDate);
        lstLedgerReport = (ListView) findViewById(R.id.lstLedgerReport);
        app = (PrechargeApplication) this.getApplication();
        prefs = this.getSharedPreferences("mdrecharge", Context.MODE_PRIVATE);
        usernumber = prefs.getString("username", "");
        password = prefs.getString("password", "");

        // The spinner reports its initial selection through onItemSelected, so the first report
        // loads without a tap.
        spDate.setOnItemSelectedListener(this);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions other than 0 and 1 change nothing and send no request.
        switch (position) {
            case 0:
                reportDay = "0";
                callLedgerService();
                break;
            case 1:
                reportDay = "-1";
                callLedgerService();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Shows a progress dialog and fetches the address on a worker thread; the handler dismisses
     * the dialog and parses the result only when code is 1.
     */
    private void threadTask(final String address, final int code) {
        dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (dialog.isShowing() && dialog != null) {
                    dialog.dismiss();
                }
                if (code == 1) {
                    parseResult(result);
                }
            }
        };

        callService = new Thread() {
            public void run() {
                try {

                    result = sendMessage(address);
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                }
            }
        };
        callService.start();

    }

    /**
     * Returns the response body with a newline after each line when the status is 200; for any
     * other status the initial empty string is returned.
     */
    private String sendMessage(String address) {
        StringBuilder stringBuilder = null;
        String line = "";
        try {
            URL url = new URL(address);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET"); //set to GET
            int responseCode = conn.getResponseCode();

            Log.d("Response message", conn.getResponseMessage());

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                stringBuilder = new StringBuilder();

                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }

                Log.d("SB", stringBuilder.toString());
                line = stringBuilder.toString();
                // These rewrites apply only to the two titles checked here; for "Ledger Report"
                // the body is returned unchanged, keeping the commas that parseResult splits on.
                if (title.equals("Last 15 Transaction")) {
                    line = line.replace(',', '-');
                    line = line.replace(';', '\n');
                }

                if (title.equals("Helpdesk Status on IDNo basis")) {
                    line = line.replace(',', '-');
                    line = line.replace(';', '\n');
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            Intent registerIntent = new Intent(this, MainActivity.class);
            this.onBackPressed();
            finish();
            startActivity(registerIntent);
        }
    }

    private void parseResult(String result) {

        // Records are split at a closing brace, optionally preceded by opening braces and digits.
        // For example "d1,x{1}d2,y{2}" splits into "d1,x" and "d2,y"; the trailing empty piece is
        // dropped by split.
        List<String> items = Arrays.asList(result.split("\\s*\\{*[0-9]*\\}\\s*"));
        ARRAY_LEDGER = new ArrayList<LedgerReport>();
        for (int i = 0; i < items.size(); i++) {
            Log.d("Items", items.get(i));
            // Comma fields 0 to 6 map to the seven LedgerReport values in order; extra fields are
            // ignored and missing ones stay empty.
            List<String> itemData = Arrays.asList(items.get(i).split("\\s*,\\s*"));
            String lData = "";
            String lDate = "";
            String pData = "";
            String cData = "";
            String rData = "";
            String cbData = "";
            String mData = "";

            for (int j = 0; j < itemData.size(); j++) {
                if (j == 0) {
                    lDate = itemData.get(j);
                } else if (j == 1) {
                    lData = itemData.get(j);
                } else if (j == 2) {
                    pData = itemData.get(j);
                } else if (j == 3) {
                    cData = itemData.get(j);
                } else if (j == 4) {
                    rData = itemData.get(j);
                } else if (j == 5) {
                    cbData = itemData.get(j);
                } else if (j == 6) {
                    mData = itemData.get(j);
                }
            }
            Log.d("LedgerData", lDate + " " + lData + " " + pData + " " + cData + " " + rData + " " + cbData + " " + mData);
            // Records whose first field is blank, such as leftover whitespace around separators,
            // are not shown.
            if (lDate.trim().length() > 0)
                ARRAY_LEDGER.add(new LedgerReport(lDate, lData, pData, cData, rData, cbData, mData));
        }

        // A new adapter replaces the list contents on every selection.
        adapter = new LedgerReportAdapter(ARRAY_LEDGER, context);
        lstLedgerReport.setAdapter(adapter);
    }

    private void callLedgerService() {
        if (app.isNetworkAvailable()) {
            String server = Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=LDR";
            // The query tail is ":" + password + ":" + day + "&mob=" + username; for example
            // password "p", day "-1" and user "u" give ":p:-1&mob=u".
            String urlString = app.generateGetUrl(server, ":" + password + ":" + reportDay + "&mob=" + usernumber);
            Log.d("Ledger Report", server);
            // Set before the worker starts, because sendMessage reads title to decide whether to
            // rewrite the body.
            title = "Ledger Report";
            threadTask(urlString, 1);
        } else
            Toast.makeText(context, NoInternetError, Toast.LENGTH_LONG).show();
    }
}
