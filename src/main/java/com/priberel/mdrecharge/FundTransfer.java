/*
 * Lets a user send an amount to a receiver number that is typed twice or picked from contacts.
 * After Validate passes, "GPRS" mode sends a GET request on a worker thread, clears the form and
 * shows the reply on ResultScreen; any other mode sends an SMS command to the stored gateway
 * number through SMSsender on a worker thread. Both paths disable the transfer button on click and
 * re-enable it from a main-thread Handler, and credentials and mode come from the "mdrecharge"
 * preferences read in onCreate.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class FundTransfer extends AppCompatActivity implements View.OnClickListener {
	EditText txtAmount, txtRecvNumber, txtConfirmRecvNumber;
	TextView lblfundpassword;
	Button btnTransfer, btnCancel;
	ImageButton btnAddressbook, btnBack;

	ProgressDialog dialog;
	Thread callService, callMSG;
	PrechargeApplication app;
	String title = "", result = "", usernumber = "", password = "",receiverID = "", amount = "", address = "", servicetype = "",
			webservice = "",keyword="",gateway = "";
	private Context context;
	SharedPreferences prefs;

	public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
	
	/**
	 * If any inserted character is not a letter or digit, the whole insertion is dropped by
	 * returning ""; returning null keeps it, so pasting "98-76" inserts nothing.
	 */
	InputFilter alphaNumericFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
 
            for (int i = start; i < end; i++) {
 
                if (!Character.isLetterOrDigit(source.charAt(i))) {
 
                    return "";
                }
            }
 
            return null;
        }
    };
	/**
	 * Caps both receiver fields at 12 characters.
	 */
	int maxLengthReceiver = 12;
	InputFilter lengthFilter = new InputFilter.LengthFilter(maxLengthReceiver);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fund_transfer);
		context = FundTransfer.this;
		app = (PrechargeApplication) FundTransfer.this.getApplication();
		
		txtRecvNumber = (EditText) findViewById(R.id.txtRecvNumber);
		txtConfirmRecvNumber = (EditText) findViewById(R.id.txtConfirmRecvNum);
		txtAmount = (EditText) findViewById(R.id.txtTransferAmount);
		btnAddressbook = (ImageButton) findViewById(R.id.btnAddressbook);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		
		// A passed "number" fills both fields, so the match check in Validate passes for it.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("number")) {
				txtRecvNumber.setText(getIntent().getExtras().getString("number"));
				txtConfirmRecvNumber.setText(getIntent().getExtras().getString("number"));
			}
		}
		// Filters are set after the prefill above, so a prefilled number is not filtered, while
		// later setText calls such as the contact pick are.
		txtRecvNumber.setFilters(new InputFilter[]{ alphaNumericFilter,lengthFilter });
		txtConfirmRecvNumber.setFilters(new InputFilter[]{ alphaNumericFilter,lengthFilter });
		btnTransfer = (Button) findViewById(R.id.btnTransfer);
		btnCancel = (Button) findViewById(R.id.btnCancelTransfer);
		
		btnAddressbook.setOnClickListener(this);
		btnTransfer.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
		prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
		usernumber = prefs.getString("username", "");
		password = prefs.getString("password", "");
		servicetype = prefs.getString("servicetype", "");
		webservice = prefs.getString("webservice", "");
		keyword = prefs.getString("keyword", "");
		gateway = prefs.getString("gateway", "");
		
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnTransfer) {
			// Disabled while a request or SMS is pending; Validate failure or no network
			// re-enables it here, otherwise a Handler does.
			btnTransfer.setClickable(false);
			if (Validate()) {
				receiverID = txtRecvNumber.getText().toString();
				amount = txtAmount.getText().toString();
				if (webservice.equals("GPRS")) {
					if (app.isNetworkAvailable()) {
						// The payload is :amount:receiver:password with "&mob=" and the user
						// number appended, e.g. amount 100 to 9876543210 gives
						// ":100:9876543210:<password>&mob=<user>".
						address = app.generateGetUrl(Recharge_URLs.URL+"SWB/GprsWebLogin.ASPX?sms=gbal",":"+amount+":"+receiverID+":"+password+"&mob="+usernumber);
						title = "Fund Transfer";
						threadTask(address);
					} else {
						Toast.makeText(FundTransfer.this, NoInternetError,Toast.LENGTH_LONG).show();
						btnTransfer.setClickable(true);
					}
				} else {
					// SMS body is keyword, "102", amount, receiver, password and the current time
					// in milliseconds, separated by spaces, so each message text differs.
					String tid=keyword+" 102 "+amount+" "+receiverID+" "+password+" "+new Date().getTime();
					threadMsg(gateway, tid);
				}
			} else {

				btnTransfer.setClickable(true);
			}
			
		} else if (v == btnBack) {
			Intent i = new Intent(this, MenuScreen.class);
			onBackPressed();
			finish();
			startActivity(i);
		} else if (v == btnAddressbook) {
			// Request code 1 is matched in onActivityResult.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			startActivityForResult(intent, 1);
		} else if (v == btnCancel) {
			Intent i = new Intent(this, MenuScreen.class);
			onBackPressed();
			finish();
			startActivity(i);
		}
	}
	
	/**
	 * All comparisons trim spaces; the Retailer check comes last, so such users see field errors
	 * before the access message.
	 */
	private boolean Validate() {
		if (txtRecvNumber.getText().toString().trim().length() == 0) {
			Toast.makeText(FundTransfer.this,
					"Please enter receiver number",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (!txtRecvNumber.getText().toString().trim().equals(
				txtConfirmRecvNumber.getText().toString().trim())) {
			Toast.makeText(FundTransfer.this,
					"Re-enter Receiver Number Doesn't match",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (txtAmount.getText().toString().trim().length() == 0) {
			Toast.makeText(FundTransfer.this, "Please Enter Amount",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (servicetype.equals("Retailer")) {
			Toast.makeText(FundTransfer.this,
					"You are not authorized to access this featuer.",
					Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Blocking GET run only from the worker in threadTask; any exception yields the offline text
	 * as the result.
	 */
	private String sendMessage(String address) {
		// Only the part before the query is logged; the query carries the password.
		Log.d("SV", "URL - "+String.valueOf(address).split("\\?")[0]);
		String line = "";
		try {
			URL url = new URL(address);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder stringBuilder = new StringBuilder();
			
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			Log.d("SB", stringBuilder.toString());
			return stringBuilder.toString();
		} catch (Exception e){
			e.printStackTrace();
			return NoInternetError;
		}
	}

	/**
	 * Dismisses the dialog so it does not outlive the visible activity; the Handlers check for
	 * null before dismissing.
	 */
	protected void onPause() {
		super.onPause();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	private void threadTask(final String address) {
		dialog = ProgressDialog.show(FundTransfer.this, Recharge_URLs.appName,
				"Processing...", true);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				btnTransfer.setClickable(true);
				Log.d("Title", title);
				Log.d("Result", result);
				// The form is cleared only after a reply, so a failed request also empties it.
				txtAmount.setText("");
				txtConfirmRecvNumber.setText("");
				txtRecvNumber.setText("");
				Intent i = new Intent(FundTransfer.this, ResultScreen.class);
				i.putExtra("title", title);
				i.putExtra("result", result);
				startActivity(i);
				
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
	@Override
	protected void onActivityResult(int reqcode, int resultcode, Intent data) {
		super.onActivityResult(reqcode, resultcode, data);
		if (reqcode == 1) {
			if (resultcode == RESULT_OK) {
				if (data != null) {
					Cursor cursor = managedQuery(data.getData(), null, null,
							null, null);
					cursor.moveToFirst();
					int phoneNumberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
					String phoneNumber = cursor
							.getString(phoneNumberIndex);

					if (phoneNumber.startsWith("0")) {
						phoneNumber = phoneNumber.substring(1, phoneNumber.length());
					} else if (phoneNumber.startsWith("+91")) {
						phoneNumber = phoneNumber.substring(3,
								phoneNumber.length());
					}
					String finalphoneNumber = phoneNumber.replaceAll(" ", "")
							.replaceAll("\\(", "").replaceAll("\\)", "")
							.replaceAll("-", "");
					txtRecvNumber.setText(finalphoneNumber);
					txtConfirmRecvNumber.setText(finalphoneNumber);
				}
			}
		}
	}
	/**
	 * Waits two seconds after SMSsender returns before reporting success with what 0; an exception
	 * from sending posts what 1, which shows "Message not sent.".
	 */
	private void threadMsg(final String sender, final String msg) {
		dialog = ProgressDialog.show(FundTransfer.this, Recharge_URLs.appName,
				"Processing...", true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (msg.what == 1)
					Toast.makeText(FundTransfer.this, "Message not sent.", Toast.LENGTH_LONG).show();
				btnTransfer.setClickable(true);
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
					handler.sendEmptyMessage(1);
				}
			}
		};
		callMSG.start();
	}
}
