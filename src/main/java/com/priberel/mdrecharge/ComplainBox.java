/*
 * Sends a complaint with a subject, a message and a priority to the remote GPRS login endpoint and
 * shows the server's reply on ResultScreen. A spinner backed by MyAdapter offers the priorities,
 * and onItemSelected turns the chosen position into the lowercase priority text. Touching the
 * spinner hides the soft keyboard. A Send click runs Validate, builds the request with the stored
 * login through the application's generateGetUrl and passes it to threadTask. threadTask fetches
 * the reply with sendMessage on a background thread, then a main-thread Handler dismisses the
 * progress dialog and opens ResultScreen. Nothing is sent unless the stored mode is "GPRS" and the
 * network is available.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ComplainBox extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnTouchListener {

    Button btnSend;
    Spinner spinner;
    String opcode = "", title = "", result = ""; // for inserting result from service to show in result screen
    String username = "", password = "", Transpwd = "", customerid = "", amount = "", address = "", todaydate = "", webservice = ""; // Preferences values
    String keyword, gateway; // Preferences values for msg sending
    /**
     * sub and msg hold the input text copied at send time; priority is set only by onItemSelected.
     */
    String sub = "", msg = "", priority = "";
    EditText Editsubject, Editmessage;
    ImageButton btnBack;
    SharedPreferences prefs;
    ProgressDialog dialog;
    PrechargeApplication app;
    Thread callService, callMSG;
    private Context context;
    public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
    /**
     * Index 0 is a placeholder that Validate rejects. Indices 1 to 3 map to "low", "medium" and
     * "high" in onItemSelected, and MyAdapter reads its row text from this array by position, so
     * the order here and in the switch must agree.
     */
    String Priority[] = {"Select Priority", "Low", "Medium", "High"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_box);
        context = this;
        app = (PrechargeApplication) getApplication();
        btnSend = (Button) findViewById(R.id.btnSend);
        spinner = (Spinner) findViewById(R.id.spinner);
        Editsubject = (EditText) findViewById(R.id.Editsubject);
        Editmessage = (EditText) findViewById(R.id.Editmessage);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        webservice = prefs.getString("webservice", "");
        keyword = prefs.getString("keyword", "");
        gateway = prefs.getString("gateway", "");
        // The adapter's item list and the Priority array it reads text from must stay the same
        // length, or getCustomView indexes past the array.
        ArrayAdapter<String> adapter = new MyAdapter(ComplainBox.this, android.R.layout.simple_spinner_dropdown_item, Priority);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        spinner.setOnTouchListener(this);
        btnSend.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    /**
     * Both the closed spinner and its dropdown go through getCustomView, so they look the same.
     * Each call inflates a fresh row from R.layout.row and ignores convertView. It hides the icon
     * and underline and sets the text from Priority by position.
     */
    public class MyAdapter extends ArrayAdapter {

        public MyAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.row, parent, false);
            TextView textView = ((TextView) row.findViewById(R.id.operator_name));
            ImageView icon = (ImageView) row.findViewById(R.id.operator_icon);
            icon.setVisibility(View.GONE);
            textView.setText(Priority[position]);
            View underline = row.findViewById(R.id.underline);
            underline.setVisibility(View.GONE);
            // The placeholder row gets text size 20 so it stands apart from the three real
            // choices.
            if (position == 0) {
                textView.setTextSize(20);
                underline.setVisibility(View.GONE);
            }
            return row;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The default branch covers position 0 too, so the initial selection sets "low", but
        // Validate blocks a send while the placeholder is selected.
        switch (position) {
            case 1:
                priority = "low";

                break;
            case 2:
                priority = "medium";

                break;
            case 3:
                priority = "high";

                break;
            default:
                priority = "low";
                break;
        }
    }

    /**
     * Leaves priority as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        if (v == btnSend) {
            if (Validate()) {
                String user = prefs.getString("username", "");
                password = prefs.getString("password", "");
                opcode = "CB";
                sub = Editsubject.getText().toString();
                msg = Editmessage.getText().toString();
                if (webservice.equals("GPRS")) {
                    if (app.isNetworkAvailable()) {
                        // The payload format is "CB:password:subject:priority:message&mob=user",
                        // e.g. "CB:pw:Late:high:No credit&mob=9876543210". Subject and message are
                        // sent untrimmed.
                        String path = app.generateGetUrl(Recharge_URLs.URL + "swb/GprsWebLogin.aspx?", opcode + ":" + password + ":" + sub + ":" + priority + ":" + msg + "&mob=" + user);
                        title = "Complain Box";
                        threadTask(path);
                    } else {
                        Toast.makeText(this, NoInternetError, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (v == btnBack) {
            Intent i = new Intent(this, MenuScreen.class);
            onBackPressed();
            finish();
            startActivity(i);
        }
    }

    /**
     * Returns false so the spinner still gets the touch and opens its dropdown after the keyboard
     * is hidden.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return false;
    }

    /**
     * Works the same as the change-password flow: the Handler is bound to the UI thread, the
     * network call runs on callService, and the reply in result goes to ResultScreen with the
     * title "Complain Box".
     */
    private void threadTask(final String path) {/*Result through Web Service*/
        dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // A null dialog means onPause already dismissed it; the result screen still opens.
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
     * Dismisses and clears the dialog so the Handler's null check skips it when a reply arrives
     * after the screen was left.
     */
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Sends msgtext to the stored gateway by SMS on a background thread and waits two seconds
     * before the Handler dismisses the dialog.
     */
    private void threadMsg(final String number, final String msgtext) { /*Result through Message*/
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
     * Checks subject, then message, then priority. A blank or whitespace-only subject or message
     * is cleared and rejected. The placeholder priority is rejected without changing the spinner.
     */
    private boolean Validate() {
        if (Editsubject.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Please Enter Subject", Toast.LENGTH_LONG).show();
            Editsubject.setText("");
            return false;
        } else if (Editmessage.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Please Enter Message", Toast.LENGTH_LONG).show();
            Editmessage.setText("");
            return false;
        } else if (spinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please Select Priority", Toast.LENGTH_SHORT).show();
            return false;
        } else
            return true;
    }


    /**
     * Issues a GET and returns the body with '\n' after every line; any exception returns
     * NoInternetError, which ResultScreen then shows as the reply.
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
}
