/*
 * Screen for an insurance payment: the user picks an operator, enters a customer number and an
 * amount, and presses send. Input that passes validation goes one of two ways. When the stored
 * "webservice" preference is "GPRS" it is sent as a GET request to GprsWebLogin; otherwise it is
 * sent as an SMS to the stored gateway number. Both sends run on a background thread, and a
 * Handler on the UI thread then dismisses the progress dialog. On the HTTP path that Handler also
 * opens ResultScreen with the title and the response.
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
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class InsuranceRechargeScreen extends AppCompatActivity implements
		OnClickListener {

	/**
	 * Shown as a toast when no network is found, and also returned by sendMessage as the result
	 * text when the request fails.
	 */
	public static final String NoInternetError="You are not connected to Internet, please check your internet connection.";
	LinearLayout liService;
	ImageButton btnBackmenu;
	Button btnReSend, btnSend;
	RadioGroup rbgService;
	EditText txtCNumber, txtRCNumber, txtAmount;
	Spinner spinnerIns;
	SharedPreferences prefs;
	ProgressDialog dialog;
	Thread callService, callMSG;

	/**
	 * title and result are written on the background thread and read by the handler; result is set
	 * before the handler message is sent.
	 */
	String opcode = "", title = "", result = "", nORs = "", servicetype = "",
			username = "", password = "", webservice = "", keyword = "",
			gateway = "";

	/**
	 * The three arrays are indexed by the same spinner position: position 2 gives "ICICI
	 * PRUDENTIAL LIFE INSURANCE", code "45" and the icici icon. Position 0 is the prompt, with no
	 * icon and an empty code.
	 */
	int[] operatorIcons={0,R.drawable.tata_ins_md, R.drawable.icici_ins_md};
	String OPERATOR[] = { "Select Operator", "TATA AIG LIFE INSURANCE",
            "ICICI PRUDENTIAL LIFE INSURANCE"}, OPERATOR_CODE[] = {
			"", "44", "45"};
	PrechargeApplication app;
	/**
	 * Caps the input length of both number fields through the filter, and is also the upper bound
	 * checked in Validate.
	 */
	int maxLengthIns		= 15;
	InputFilter[] fArrayIns = new InputFilter[1];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_insurance_recharge_screen);
		app = (PrechargeApplication) this.getApplication();

		liService = (LinearLayout) findViewById(R.id.liService);

		txtCNumber = (EditText) findViewById(R.id.txtCNumber);
		txtRCNumber = (EditText) findViewById(R.id.txtRCNumber);
		txtAmount = (EditText) findViewById(R.id.txtAmount);
		fArrayIns[0] = new InputFilter.LengthFilter(maxLengthIns);
		txtCNumber.setFilters(fArrayIns);
		txtRCNumber.setFilters(fArrayIns);

		liService.setVisibility(View.GONE);

		btnBackmenu = (ImageButton) findViewById(R.id.btnBackmenu);
		btnSend = (Button) findViewById(R.id.btnSend);

		rbgService = (RadioGroup) findViewById(R.id.rbgService);

		btnSend.setOnClickListener(this);
		btnBackmenu.setOnClickListener(this);

		prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		webservice = prefs.getString("webservice", "");
		keyword = prefs.getString("keyword", "");
		gateway = prefs.getString("gateway", "");

		if (webservice.equals("SMS") && btnReSend != null)
			btnReSend.setEnabled(false);

		spinnerIns = (Spinner) findViewById(R.id.spinnerIns);
		spinnerIns.setAdapter(new MyAdapter(
				InsuranceRechargeScreen.this,
				android.R.layout.simple_spinner_dropdown_item, OPERATOR));

	}

	/**
	 * Renders both the closed spinner and its dropdown rows through getCustomView, so each row
	 * shows an operator name beside its icon.
	 */
	public class MyAdapter extends ArrayAdapter {
		public MyAdapter(Context ctx, int txtViewResourceId, String[] objects) {
			super(ctx, txtViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomView(position, cnvtView, prnt);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View mySpinner = inflater
					.inflate(R.layout.row, parent, false);

			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.operator_name);
			main_text.setText(OPERATOR[position]);

			ImageView left_icon = (ImageView) mySpinner
					.findViewById(R.id.operator_icon);
			View v=mySpinner.findViewById(R.id.underline);
			left_icon.setImageResource(operatorIcons[position]);
			// The prompt row hides its icon and underline and uses larger text, so it looks like a
			// header instead of an operator.
			if(position==0){
				left_icon.setVisibility(View.GONE);
				main_text.setTextSize(20);
				v.setVisibility(View.GONE);
			}
			return mySpinner;
		}
	}

	@Override
	public void onClick(View v) {
		
		if (v == btnSend) {
			
			if (Validate()) {
				
				String mobilenumber = prefs.getString("username", "");
				password = prefs.getString("password", "");
				// Validate has already rejected position 0, so opcode is never the empty prompt
				// code here.
				opcode 			= OPERATOR_CODE[spinnerIns.getSelectedItemPosition()];
				nORs 			= "N";
				servicetype 	= "4";
				String amount 	= txtAmount.getText().toString().trim();
				String custonumber = txtCNumber.getText().toString().trim();
				long ref1 		= System.currentTimeMillis();

				// The fields are cleared before the send starts, so the entered values survive
				// only in the local variables.
				txtCNumber.setText("");
				txtRCNumber.setText("");
				txtAmount.setText("");

				if (webservice.equals("GPRS")) {
					
					if(app.isNetworkAvailable()){
		
						// Fields are colon-joined in a fixed order. For code 44, amount 500 and
						// customer 123456 the query reads
						// 44:500:123456:N:4:<ref1>:<password>&mob=<username>.
						String urlmessage = app.generateGetUrl(
								Recharge_URLs.URL + "swb/GprsWebLogin.aspx?",
								opcode + ":" + amount + ":" + custonumber + ":" + nORs
										+ ":" + servicetype + ":" + ref1 + ":"
										+ password + "&mob=" + mobilenumber);
		
						title 		= "INSURANCE";
						threadTask(urlmessage);
					} else {
		
						Toast.makeText(this, NoInternetError,
								Toast.LENGTH_LONG).show();
					}
					
				} else {
					
					// Space-separated SMS text, e.g. "<keyword> 44 500 123456 N 4 <millis>",
					// stamped with a fresh timestamp rather than ref1.
					String message 		= keyword + " " + opcode + " " + amount + " " + custonumber
									+ " " + nORs + " " + servicetype + " " + new Date().getTime();
					threadMsg(gateway, message);
				}
	
			}
		} else if (v == btnBackmenu) {
			Intent in = new Intent(this, MenuScreen.class);
			// Leaves this screen and then starts MenuScreen as a new activity.
			onBackPressed();
			finish();
			startActivity(in);
		}
	}

	/**
	 * Checks run in order and the first failure shows its toast. Length is counted on the
	 * untrimmed text, but the leading-zero test uses the trimmed text. For example, "012345" has
	 * length 6 and passes the first check, then fails the second. The amount is checked only for
	 * being non-empty.
	 */
	private boolean Validate() {
		
		if (txtCNumber.getText().toString().length() < 6 || txtCNumber.getText().toString().length() > maxLengthIns) {
			
			Toast.makeText(this, "Invalid Customer Number",
					Toast.LENGTH_LONG).show();
			return false;
		} else if(txtCNumber.getText().toString().trim().startsWith("0")) {
			
			Toast.makeText(this, "Invalid Customer Number",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (spinnerIns.getSelectedItemPosition() == 0) {
			
			Toast.makeText(this, "Please Select Operator",
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (txtAmount.getText().toString().length() == 0) {
			
			Toast.makeText(this, "Please Enter Amount",
					Toast.LENGTH_LONG).show();
			return false;
		} else
			return true;
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Setting the field to null makes the handlers skip their own dismiss after the activity
		// has paused.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
	}

	/**
	 * Sends the SMS off the UI thread. Message 0 only closes the dialog, while message 1 means
	 * sendSMS threw and shows a failure toast.
	 */
	private void threadMsg(final String gateway, final String msg) {
		dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (msg.what == 1)
					Toast.makeText(InsuranceRechargeScreen.this, "Message not sent.", Toast.LENGTH_LONG).show();
			}
		};
		callMSG = new Thread() {
			public void run() {
				try {
					SMSsender.sendSMS(gateway, msg);
					try {
						// Keeps the progress dialog up for two more seconds after sendSMS returns.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
				}
			};
		};
		callMSG.start();
	}

	/**
	 * Runs sendMessage on a worker thread, stores its text in result, and then signals the handler
	 * to show it.
	 */
	private void threadTask(final String address) {
		
		dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
				Log.d("Title", title);
				Log.d("Result", result);

				txtCNumber.setText("");
				txtAmount.setText("");
				txtRCNumber.setText("");

				// Finishes this screen and hands title and result to ResultScreen.
				Intent intent = new Intent(getApplication(), ResultScreen.class);
				finish();
				onBackPressed();
				intent.putExtra("title", title);
				intent.putExtra("result", result);
				startActivity(intent);
			}
		};
		callService = new Thread() {
			public void run() {
				try {
					// sendMessage catches its own exceptions, so result is always either the
					// response body or NoInternetError.
					result = sendMessage(address);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
				}
			};
		};
		callService.start();
	}

	private String sendMessage(String address) {
		// Logs only the part before the first '?', which keeps the query string out of the log.
		Log.d("SV - Precharge", "URL - " + address.split("\\?", 2)[0]);

		java.net.HttpURLConnection con;
		StringBuilder sb = null;
		String line = "";

		try {
			URL url = new URL(address);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			 sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				// Every line, including the last one, ends with '\n' in the returned text.
				sb.append(line + '\n');
			}

			Log.d("SB", sb.toString());
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is reported with the no-internet text, including failures that are not
			// network errors.
			line = NoInternetError;
		}
	
		// Reached only after an exception, so the caller receives NoInternetError.
		return line;
	}
}
