/*
 * Collects a fund request (bank, branch, amount, payment mode, transaction id, date, time, remark)
 * and, when the stored "webservice" preference is "GPRS" and the network is up, sends it as one
 * colon-joined GET request, then shows the server reply on ResultScreen. Spinner callbacks and
 * picker callbacks write codes into the BN, PM and DATE fields, while the send click copies the
 * other fields from the EditTexts; Validate must pass before anything is built. The request runs
 * on a worker thread that stores the reply in result and posts to a main-thread Handler, which
 * dismisses the progress dialog, re-enables the send button and opens the result screen.
 */
package com.priberel.mdrecharge;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class FundRequest extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener, View.OnTouchListener,View.OnFocusChangeListener{
	/**
	 * spinner1 lists Banktype and drives BN; spinner2 lists paymenttype and drives PM and the
	 * transaction id field's visibility.
	 */
	Spinner spinner1,spinner2;
	EditText editTrid,editdate,edittime,editbranch,editamount,editremark;
	Button btnSend;
	ImageButton btnBack;
	ProgressDialog dialog;
	Thread callService,callMSG;
	PrechargeApplication app;
	/**
	 * result is written by the worker thread in threadTask and read by its Handler on the main
	 * thread.
	 */
	String opcode = "",title = "",result = "",username = "",password = "",Transpwd = "",customerid = "",amount = "",address = "",
			todaydate = "", webservice = "",sub = "",msg = "",priority = "";
	/**
	 * Request parts: BN and PM come from onItemSelected and DATE from the date picker, the rest
	 * are copied in onClick; none is cleared after a send, so each keeps its last value.
	 */
	String BN="",BRN="",AMT="",PM="",TID="",DATE="",TIME="",REM="";
	/**
	 * Both ids are passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_PICKER_ID = 1111;
	static final int TIME_PICKER_ID = 2222;
	/**
	 * Seed the pickers; since showDialog keeps a dialog once created, these values only matter the
	 * first time each picker is built.
	 */
	private int year, month, day,hour,min;

	SharedPreferences prefs;
	private Context context;
	
	String keyword,gateway;
	/**
	 * Shown as a toast when offline and also returned by sendMessage on any failure, so
	 * ResultScreen then displays this text as the result.
	 */
	public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
	/**
	 * Index 0 is a prompt that Validate rejects; indices 1 to 6 become BN "1" to "6".
	 */
	String[] Banktype = {"Select BankName","State Bank of India", "HDFC Bank","ICICI Bank","Bank Of Baroda","Punjab Bank","Dena Bank"};
	/**
	 * Index 0 is a prompt; indices 1 to 4 become PM "0" to "3".
	 */
	String[] paymenttype = {"Select Payment Mode","Cash","Cheque","Demand Draft","Online Transaction"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fund_request);
		context = this;
		
		final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        
        hour = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
		
		app = (PrechargeApplication) FundRequest.this.getApplication();
	    btnSend = (Button)findViewById(R.id.btnSend);
	    btnBack = (ImageButton)findViewById(R.id.btnBack);
	    editdate = (EditText)findViewById(R.id.editdate);
	    edittime = (EditText)findViewById(R.id.edittime);
	    editbranch = (EditText)findViewById(R.id.editbranch);
	    editamount = (EditText)findViewById(R.id.editamount);
	    editremark = (EditText)findViewById(R.id.editremark);
	    editTrid = (EditText)findViewById(R.id.editTrid);
	    btnSend.setOnClickListener(this);
	    btnBack.setOnClickListener(this);
	    // The first tap on the field gives it focus, which onFocusChange handles; later taps while
	    // it is focused arrive here, so both paths open the same picker.
	    editdate.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                showDialog(DATE_PICKER_ID);
            }
        });
	    editdate.setOnFocusChangeListener(this);
		
	    edittime.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                showDialog(TIME_PICKER_ID);
            }
        });
	    edittime.setOnFocusChangeListener(this);
	    spinner1 = (Spinner)findViewById(R.id.spinner1);
	    spinner2 = (Spinner)findViewById(R.id.spinner2);
	    
	    // Credentials and mode are read once here; a change to these preferences is only seen by a
	    // new instance of this screen.
	    prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		webservice = prefs.getString("webservice", "");
		keyword = prefs.getString("keyword", "");
		gateway = prefs.getString("gateway", "");
		spinner1.setAdapter(new MyAdapter(context,android.R.layout.simple_spinner_dropdown_item,Banktype));
		spinner1.setOnItemSelectedListener(this);
		// onTouch hides the soft keyboard and returns false, so the spinner still opens its list.
		spinner1.setOnTouchListener(this);
		spinner2.setAdapter(new MyAdapter2(context,android.R.layout.simple_spinner_dropdown_item,paymenttype));
		spinner2.setOnItemSelectedListener(this);
		spinner2.setOnTouchListener(this);
		
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than the two pickers yield null, so no dialog is shown.
        switch (id) {
        case DATE_PICKER_ID:
            return new DatePickerDialog(this, pickerListener, year, month,day);
        case TIME_PICKER_ID:
            return new TimePickerDialog(this, timepicker, hour, min, DateFormat.is24HourFormat(this));
        }
        return null;
    }
	public boolean onTouch(View v, MotionEvent motionEvent) {
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return false;
	}
	@SuppressWarnings("deprecation")
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == editdate) {
	        if (hasFocus) {
	            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            showDialog(DATE_PICKER_ID);
	        }
	    } else if (v == edittime) {
	        if (hasFocus) {
	        	InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            showDialog(TIME_PICKER_ID);
	        }
	    }
		
	}
	@Override
	public void onClick(View v) {
		// Disabled to block a second request while one is pending; every branch below re-enables
		// it, or the Handler in threadTask does after the reply.
		if (v == btnSend) {
			btnSend.setClickable(false);
			if (Validate()) {
				opcode = "FT";
				BRN = editbranch.getText().toString();
				AMT = editamount.getText().toString();
				TID = editTrid.getText().toString();
				TIME = edittime.getText().toString();
				REM = editremark.getText().toString();
				// Only the "GPRS" mode sends anything; in every other mode the click just
				// re-enables the button.
				if (webservice.equals("GPRS")) {
					if (app.isNetworkAvailable()) {
						// The payload is opcode:BN:BRN:AMT:PM:TID:DATE:TIME:REM:password with
						// "&mob=" and the username appended, and an empty field keeps its slot,
						// e.g. bank 2, branch "Main", amount 500, Cash, no remark gives
						// "FT:2:Main:500:0::<DATE>:<TIME>::<password>&mob=<username>". TID is read
						// even when the field is hidden, so text typed before switching to Cash is
						// still sent.
						address = app.generateGetUrl(Recharge_URLs.URL+"swb/GprsMoneyRimitLogin.aspx?","" + opcode + ":"+ BN+":"+BRN+":"+AMT+":"+PM + ":"+TID +  ":"+DATE+":"+TIME+":"+REM+":" + password +"&mob="+ username);

						title = "Fund Request";
						threadTask(address);

					} else {
						Toast.makeText(FundRequest.this, NoInternetError, Toast.LENGTH_LONG).show();
						btnSend.setClickable(true);
					}
				} else {
					btnSend.setClickable(true);
				}
				
			} else {
				btnSend.setClickable(true);
			}
		} else if (v == btnBack) {
			// Leaves this screen and starts MenuScreen.
			Intent i = new Intent(this, MenuScreen.class);
			onBackPressed();
			finish();
			startActivity(i);
		}
	}
	/**
	 * Blocking GET that Android forbids on the main thread, so it is only called from the worker
	 * in threadTask; each body line is returned with "\n" appended.
	 */
	private String sendMessage(String address) {
		// Only the part before the query is logged; the query carries the password.
		Log.d("SV - Precharge", "URL - "+String.valueOf(address).split("\\?")[0]);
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
			// Any failure (bad URL, connect error, non-2xx stream) returns the offline text
			// instead of throwing.
			return NoInternetError;
		}
	}

	private void threadTask(final String address) {
		// Shown on the main thread before the worker starts; onPause may dismiss and null it,
		// which the Handler's null check allows for.
		dialog = ProgressDialog.show(FundRequest.this, Recharge_URLs.appName,
				"Processing...", true);

		// Built inside onClick, so it is bound to the main looper and may touch views and start
		// activities.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				btnSend.setClickable(true);

				Intent i = new Intent(getApplication(), ResultScreen.class);
				i.putExtra("title", title);
				i.putExtra("result", result);
				startActivity(i);
			}
		};

		callService = new Thread() {
			public void run() {
				try {
					// result is assigned before the message is posted, so handleMessage reads this
					// reply.
					result = sendMessage(address);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
				}
			}
		};
		callService.start();
	}
	/**
	 * Dismissing here keeps the dialog from outliving the visible activity; a reply that arrives
	 * later still starts ResultScreen.
	 */
	protected void onPause() {
		super.onPause();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	/**
	 * Sends msg to the gateway number via SMSsender, waits two seconds, then dismisses the
	 * progress dialog; the button state is not touched here.
	 */
	private void threadMsg(final String sender, final String msg) {
		dialog = ProgressDialog.show(FundRequest.this, Recharge_URLs.appName,
				"Processing...", true);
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

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == spinner1) {
			// Position 0 leaves BN unchanged, but Validate refuses to send while position 0 is
			// selected.
			switch (position) {
			case 0:
				break;
			case 1:
				BN="1";
				break;
			case 2:
				BN="2";
				break;
			case 3:
				BN="3";
				break;
			case 4:
				BN="4";
				break;
			case 5:
				BN="5";
				break;
			case 6:
				BN="6";
		}
		}
		if (parent == spinner2) {
			// Cash (PM "0") hides the transaction id field; the other modes show it, and Validate
			// then requires it.
			switch (position) {
			case 0:
				break;
			case 1:
				PM="0";
				editTrid.setVisibility(View.GONE);
				break;
			case 2:
				PM="1";
				editTrid.setVisibility(View.VISIBLE);
				break;
			case 3:
				PM="2";
				editTrid.setVisibility(View.VISIBLE);
				break;
			case 4:
				PM="3";
				editTrid.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Checks run in a fixed order and only the first failure is toasted; the transaction id rule
	 * reads PM, so it depends on onItemSelected having run for spinner2.
	 */
	private boolean Validate() {
		if (spinner1.getSelectedItemPosition() == 0) {
			Toast.makeText(FundRequest.this,"Please Select Bank Name", Toast.LENGTH_SHORT).show();
			return false;
		} else if (editbranch.getText().toString().length() == 0) {
			Toast.makeText(FundRequest.this,"Please Enter Branch Name", Toast.LENGTH_LONG).show();
			return false;
		} else if (editamount.getText().toString().length() == 0) {
			Toast.makeText(FundRequest.this, "Please Enter Amount",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (spinner2.getSelectedItemPosition() == 0) {
			Toast.makeText(FundRequest.this,"Please Select Payment Type", Toast.LENGTH_SHORT).show();
			return false;
		} else if (!PM.equals("0") && editTrid.getText().toString().length() == 0) {
			Toast.makeText(FundRequest.this, "Please Enter Transaction ID",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (editdate.getText().toString().length() == 0) {
			Toast.makeText(FundRequest.this, "Please Select Date",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (edittime.getText().toString().length() == 0) {
			Toast.makeText(FundRequest.this, "Please select Time",
					Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	/**
	 * sec never changes, so the text is always hour-minute-59 without zero padding, e.g. 9:05
	 * gives "9-5-59"; onClick sends this text as TIME.
	 */
	private TimePickerDialog.OnTimeSetListener timepicker = new TimePickerDialog.OnTimeSetListener() {
	    private int sec = 59;
		@Override
	    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
	    	hour = selectedHour;
	        min = selectedMinute;
	        edittime.setText(hour + "-" + min + "-"+ sec + "");
	    }
	};
	/**
	 * month is zero-based, hence the +1; for day 7 and month index 2 the field shows "7-3-Y" while
	 * DATE becomes "Y-3-7", the form sent in the request.
	 */
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            editdate.setText(day + "-" + (month + 1)+ "-" + year + "");
            DATE = year + "-" + (month + 1)+ "-" + day + "";
        	
        }
    };
	/**
	 * Both the closed spinner and its drop-down use getCustomView, which inflates a fresh row on
	 * each call without reusing convertView.
	 */
	public class MyAdapter extends ArrayAdapter{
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
		View mySpinner = getLayoutInflater().inflate(R.layout.row, parent, false);
		TextView main_text = (TextView) mySpinner.findViewById(R.id.operator_name);
		ImageView imageView = (ImageView) mySpinner.findViewById(R.id.operator_icon);
		imageView.setVisibility(View.GONE);
		// Text comes from Banktype by position rather than from the adapter's own items, so the
		// array given to the constructor must match it in order and length.
		main_text.setText(Banktype[position]);
		View secondView = mySpinner.findViewById(R.id.underline);
		secondView.setVisibility(View.GONE);
		// The prompt row at position 0 gets a text size of 20; the underline is already hidden for
		// every row.
		if (position == 0) {

			main_text.setTextSize(20);
			secondView.setVisibility(View.GONE);
		}
		return mySpinner;
		}
	}
	/**
	 * Same row rendering as MyAdapter, but labels come from paymenttype.
	 */
	public class MyAdapter2 extends ArrayAdapter{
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
				View mySpinner = getLayoutInflater().inflate(R.layout.row, parent, false);
				TextView main_text = (TextView) mySpinner.findViewById(R.id.operator_name);
				ImageView imageView = (ImageView) mySpinner.findViewById(R.id.operator_icon);
				imageView.setVisibility(View.GONE);
				main_text.setText(paymenttype[position]);
				View secondView = mySpinner.findViewById(R.id.underline);
				secondView.setVisibility(View.GONE);
				if (position == 0) {

					main_text.setTextSize(20);
					secondView.setVisibility(View.GONE);
				}
				return mySpinner;
				}
			}

}
