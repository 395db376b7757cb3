/*
 * Collects a money-transfer request from a form, sends it as one HTTP GET and shows the server's
 * reply on ResultScreen. onCreate reads the stored credentials and service mode from shared
 * preferences, and the two spinners record account type and transfer type into ACT and BTY as the
 * user picks them. On send, Validate checks the fields in form order, then onClick joins
 * everything with colons into a URL built by app.generateGetUrl. threadTask runs sendMessage on a
 * worker thread, which writes the shared result field, and a main-thread Handler then opens
 * ResultScreen. btnSend's clickable flag keeps a second request from starting while one is
 * pending.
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

import com.priberel.mdrecharge.utilsgcm.InputValidations;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("ALL")
public class MoneyRemittance extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {

	/**
	 * Holds the activity itself, used for toasts and for building the spinner adapters.
	 */
	private Context context;
	Button btnSend;
	ImageButton btnBack;
	PrechargeApplication app;

	ProgressDialog dialog;
	Thread callService, callMSG;

	Spinner spinner1, spinner2;
	EditText editcusname, editcusmobile, editamount, editbnfname, editbnfmobile, editbnfbankname, editbnfbranch, editbnfbaccno, editifsccode, editremark;


	SharedPreferences prefs;

	/**
	 * The worker thread in threadTask writes result, and the main-thread handler reads it after
	 * the empty message arrives.
	 */
	String opcode = "", title = "", result = "";
	String username = "", password = "";
	String amount = "", address = "";
	String webservice = "";
	String msg = "";
	String keyword, gateway;

	/**
	 * sendMessage also returns this text for any request failure, so ResultScreen shows it as the
	 * server result in that case too.
	 */
	public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";

	/**
	 * ACT and BTY are set only by onItemSelected; the other fields are copied from the edit texts
	 * each time send is pressed.
	 */
	String CN = "", CMO = "", AMT = "", BN = "", BMO = "", BNBN = "", BNB = "", ACT = "", BTY = "", BACCNO = "", IFSC = "", REM = "";
	/**
	 * Index 0 is a prompt, not a choice: Validate rejects a spinner left at position 0, so ACT is
	 * always set before a request is built.
	 */
	String[] Acctype = {"Select Account Type", "Saving Account", "Current Account"};

	/**
	 * Same layout as Acctype: position 0 is the prompt, and positions 1 and 2 map to BTY in
	 * onItemSelected.
	 */
	String[] Banktype = {"Select Bank Type", "IMPS", "NEFT"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money_remittance);
		context = this;
		app = (PrechargeApplication) getApplication();

		btnSend = (Button) findViewById(R.id.btnSend);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnSend.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		editcusname = (EditText) findViewById(R.id.editcusname);
		editcusmobile = (EditText) findViewById(R.id.editcusmobile);
		editamount = (EditText) findViewById(R.id.editamount);
		editbnfname = (EditText) findViewById(R.id.editbnfname);
		editbnfmobile = (EditText) findViewById(R.id.editbnfmobile);
		editbnfbankname = (EditText) findViewById(R.id.editbnfbankname);
		editbnfbranch = (EditText) findViewById(R.id.editbnfbranch);
		editbnfbaccno = (EditText) findViewById(R.id.editbnfbaccno);
		editifsccode = (EditText) findViewById(R.id.editifsccode);
		editremark = (EditText) findViewById(R.id.editremark);

		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner2 = (Spinner) findViewById(R.id.spinner2);

		// Each missing preference defaults to an empty string; webservice must equal "GPRS" for
		// send to make any request.
		prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		webservice = prefs.getString("webservice", "");
		keyword = prefs.getString("keyword", "");
		gateway = prefs.getString("gateway", "");

		spinner1.setAdapter(new MyAdapter(context, android.R.layout.simple_spinner_dropdown_item, Acctype));
		spinner1.setOnItemSelectedListener(this);
		spinner1.setOnTouchListener(this);

		spinner2.setAdapter(new MyAdapter2(context, android.R.layout.simple_spinner_dropdown_item, Banktype));
		spinner2.setOnItemSelectedListener(this);
		spinner2.setOnTouchListener(this);

	}

	/**
	 * Draws every account-type entry with R.layout.row, with the icon and underline hidden.
	 * getView and getDropDownView both go through getCustomView, so the closed spinner and its
	 * drop-down look the same.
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

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// A new row is inflated on every call and convertView is not reused.
			View mySpinner = inflater.inflate(R.layout.row, parent, false);
			TextView main_text = (TextView) mySpinner.findViewById(R.id.operator_name);
			ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.operator_icon);
			left_icon.setVisibility(View.GONE);
			// The text comes from Acctype by position rather than from the adapter's items;
			// onCreate passes this same array, so the two agree.
			main_text.setText(Acctype[position]);
			View underline = mySpinner.findViewById(R.id.underline);
			underline.setVisibility(View.GONE);
			// The prompt row at position 0 is drawn at 20sp to set it apart from the real choices.
			if (position == 0) {
				main_text.setTextSize(20.0f);
				underline.setVisibility(View.GONE);
			}
			return mySpinner;
		}
	}

	/**
	 * Same rendering as MyAdapter, except the text is read from Banktype.
	 */
	public class MyAdapter2 extends ArrayAdapter {

		public MyAdapter2(Context ctx, int txtViewResourceId, String[] objects) {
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

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View mySpinner = inflater.inflate(R.layout.row, parent, false);
			TextView main_text = (TextView) mySpinner.findViewById(R.id.operator_name);
			ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.operator_icon);
			left_icon.setVisibility(View.GONE);
			main_text.setText(Banktype[position]);
			View underline = mySpinner.findViewById(R.id.underline);
			underline.setVisibility(View.GONE);
			if (position == 0) {
				main_text.setTextSize(20.0f);
				underline.setVisibility(View.GONE);
			}
			return mySpinner;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			// The button is disabled before validation so repeated taps cannot start a second
			// request. Every path that starts no thread re-enables it here, and the handler in
			// threadTask re-enables it once the reply arrives.
			btnSend.setClickable(false);
			if (Validate()) {
				// Credentials are read from preferences again at send time, so a change made after
				// onCreate is still picked up.
				String mob = prefs.getString("username", "");
				password = prefs.getString("password", "");
				opcode = "MT";
				CN = editcusname.getText().toString();
				CMO = editcusmobile.getText().toString();
				AMT = editamount.getText().toString();
				BN = editbnfname.getText().toString();
				BMO = editbnfmobile.getText().toString();
				BNBN = editbnfbankname.getText().toString();
				BNB = editbnfbranch.getText().toString();
				REM = editremark.getText().toString();
				IFSC = editifsccode.getText().toString();
				BACCNO = editbnfbaccno.getText().toString();
				if (webservice.equals("GPRS")) {
					if (app.isNetworkAvailable()) {
						// The fields are joined in a fixed order that the server parses by
						// position. For example, an amount of 500 with IMPS to a saving account
						// gives
						// "MT:<name>:<mobile>:500:...:Saving:IMPS:<acc>:<ifsc>:<remark>:<password>",
						// followed by "&mob=" and the stored username.
						String url = app.generateGetUrl(Recharge_URLs.URL + "swb/GprsMoneyRimitLogin.aspx?", opcode + ":" + CN + ":" + CMO + ":" + AMT + ":" + BN + ":" + BMO + ":" + BNBN + ":" + BNB + ":" + ACT + ":" + BTY + ":" + BACCNO + ":" + IFSC + ":" + REM + ":" + password + "&mob=" + mob);
						title = "Money Remittance";
						threadTask(url);
					} else {
						Toast.makeText(MoneyRemittance.this, NoInternetError, Toast.LENGTH_LONG).show();
						btnSend.setClickable(true);
					}
				} else {
					// For any webservice value other than "GPRS", nothing is sent and the button
					// is simply re-enabled.
					btnSend.setClickable(true);
				}
			} else {
				btnSend.setClickable(true);
			}
		} else if (v == btnBack) {
			Intent intent = new Intent(MoneyRemittance.this, MenuScreen.class);
			onBackPressed();
			finish();
			startActivity(intent);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 leaves ACT or BTY as they were. If the user picks "Saving" and then the
		// prompt, ACT stays "Saving", but Validate still blocks sending because it checks the
		// selected position.
		if (parent == spinner1) {
			switch (position) {
				case 0:

					break;
				case 1:
					ACT = "Saving";
					break;
				case 2:
					ACT = "Current";
					break;
				default:
					break;
			}
		}
		if (parent == spinner2) {
			switch (position) {
				case 0:
					break;
				case 1:
					BTY = "IMPS";
					break;
				case 2:
					BTY = "NEFT";
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Hides the keyboard whenever a spinner is touched. Returning false lets the spinner still
	 * handle the touch and open its list.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return false;
	}

	private void threadTask(final String address) {
		// An indeterminate dialog is shown until the handler dismisses it or onPause does.
		dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);
		// The handler is created on the main thread, because threadTask is called from onClick.
		// handleMessage therefore runs there, where it can touch btnSend and start ResultScreen.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				btnSend.setClickable(true);
				Intent intent = new Intent(getApplication(), ResultScreen.class);
				intent.putExtra("title", title);
				intent.putExtra("result", result);
				startActivity(intent);
			}
		};
		callService = new Thread() {
			public void run() {
				try {
					// result is assigned before the message is sent, so the handler reads this
					// request's reply. sendMessage turns its own failures into NoInternetError, so
					// the handler is still reached.
					result = sendMessage(address);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
				}
			}
		};
		callService.start();
	}

	/**
	 * Performs a blocking GET and returns the body with each line followed by "\n", so a one-line
	 * reply "OK" comes back as "OK\n". Any exception, whether from a malformed URL, the connection
	 * or the read, returns NoInternetError instead.
	 */
	private String sendMessage(String address) {
		// Log without the query string, which carries the password
		int query = address == null ? -1 : address.indexOf('?');
		Log.d("SV - Precharge", "URL - " + (query < 0 ? address : address.substring(0, query)));
		String response = "";
		String line = "";
		try {
			URL url = new URL(address);
			HttpURLConnection client = (HttpURLConnection) url.openConnection();
			client.setRequestMethod("GET");
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			StringBuilder sb = new StringBuilder();
			while ((line = in.readLine()) != null) {
				sb.append(line + "\n");
			}
			response = sb.toString();
			Log.d("SB", response);
		} catch (Exception e) {
			e.printStackTrace();
			response = NoInternetError;
		}
		return response;
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	private void threadMsg(final String number, final String msg) {
		dialog = ProgressDialog.show(this, Recharge_URLs.appName, "Processing...", true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		};
		callMSG = new Thread() {
			public void run() {
				try {
					SMSsender.sendSMS(gateway, msg);
					try {
						sleep(2000);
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
	 * Checks the fields in on-screen order and stops at the first failure. It shows a toast,
	 * clears the offending text field and returns false; spinner failures clear nothing.
	 */
	private boolean Validate() {

		if (editcusname.getText().toString().trim().length() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Enter Customer Name", Toast.LENGTH_LONG).show();
			editcusname.setText("");
			return false;
		}else if (!InputValidations.validateName(editcusname.getText().toString().trim())) {
			Toast.makeText(context, "Enter valid customer name", Toast.LENGTH_LONG).show();
			editcusname.setText("");
			return false;
		} else if (editcusmobile.getText().toString().trim().length() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Enter Customer Mobile No", Toast.LENGTH_LONG).show();
			editcusmobile.setText("");
			return false;
		}else if (editcusmobile.getText().toString().trim().length() != 10) {
			Toast.makeText(context, "Please enter valid mobile number", Toast.LENGTH_LONG).show();
			editcusmobile.setText("");
			return false;
		} else if (editamount.getText().toString().trim().length() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Enter Amount", Toast.LENGTH_LONG).show();
			editamount.setText("");
			return false;
		} else if (editbnfname.getText().toString().trim().length() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Enter Baneficiary Name", Toast.LENGTH_LONG).show();
			editbnfname.setText("");
			return false;
		}else if (!InputValidations.validateName(editbnfname.getText().toString().trim())) {
			Toast.makeText(context, "Enter valid beneficiary name", Toast.LENGTH_LONG).show();
			editbnfname.setText("");
			return false;
		} else if (editbnfmobile.getText().toString().trim().length() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Enter Baneficiary Mobile No ", Toast.LENGTH_LONG).show();
			editbnfmobile.setText("");
			return false;
		} else if (editbnfbankname.getText().toString().trim().length() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Enter Baneficiary Bank Name", Toast.LENGTH_LONG).show();
			editbnfbankname.setText("");
			return false;
		}else if (!InputValidations.validateName(editbnfbankname.getText().toString().trim())){
			Toast.makeText(context, "Please enter valid beneficiary bank name", Toast.LENGTH_LONG).show();
			editbnfbankname.setText("");
			return false;
		}else if (editbnfbranch.getText().toString().trim().length() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Enter Baneficiary Branch", Toast.LENGTH_LONG).show();
			editbnfbranch.setText("");
			return false;
		}else if (!InputValidations.validateName(editbnfbranch.getText().toString().trim())){
			Toast.makeText(context,"Please enter valid beneficiary branch name",Toast.LENGTH_LONG).show();
			editbnfbranch.setText("");
			return false;
		} else if (spinner1.getSelectedItemPosition() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Select Account Type", Toast.LENGTH_SHORT).show();
			return false;
		} else if (spinner2.getSelectedItemPosition() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Select Bank Type", Toast.LENGTH_SHORT).show();
			return false;
		} else if (editbnfbaccno.getText().toString().length() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Enter Baneficiary Account No", Toast.LENGTH_LONG).show();
			editbnfbaccno.setText("");
			return false;
		} else if (editifsccode.getText().toString().trim().length() == 0) {
			Toast.makeText(MoneyRemittance.this, "Please Enter IFSC Code", Toast.LENGTH_LONG).show();
			editifsccode.setText("");
			return false;
		}else if (!InputValidations.validateAlphaNumeric(editifsccode.getText().toString().trim())){
			Toast.makeText(context, "Please enter valid ifsc code", Toast.LENGTH_LONG).show();
			editifsccode.setText("");
			return false;
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (btnSend.hasFocus()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btnSend.getWindowToken(), 0);
		}
	}

}
