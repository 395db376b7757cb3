/*
 * Shows a list of recharge transactions kept in the application object and refreshes it from the
 * recharge web service. A submitted search, a number picked from the address book, or an action on
 * a row each builds a GET URL with app.generateGetUrl and passes it to threadTask along with a
 * request code. threadTask fetches the reply on a worker thread into the shared result field. A
 * Handler then acts on that code on the main thread: 1 re-parses the report and rebuilds the list,
 * 5 shows a complaint reply and reloads, and 6 shows a status alert. The title field is shared as
 * well, because sendMessage reshapes the reply according to it.
 */
package com.priberel.mdrecharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RechargeReportResult extends Activity implements View.OnClickListener
{
	RechargeAdapter adapter;
	private ListView lstRecharge;
	public static final String	NoInternetError	= "You are not connected to Internet, please check your internet connection.";
	private TextView tvTitle;
	private LinearLayout layoutSearch;
	/**
	 * Set to this activity in onCreate and used for toasts, dialogs, the inflater and the contact
	 * picker.
	 */
	private Context context;
    private ImageButton btnBack,btnAddressbook;
    PrechargeApplication app;
    private ProgressDialog dialog;
    Thread callService,callMSG;
    SearchView searchNumber;
    private SharedPreferences prefs;
    /**
     * Login and mode settings copied from the "mdrecharge" preferences in onCreate; each defaults
     * to an empty string when it was never saved.
     */
    String username = "";
    String password = "";
    String amount ="";
    String address = "";
    String webservice = "";
    String keyword = "";
    String gateway = "";
    String msg = "";
    /**
     * result holds the latest server reply, written by the worker thread and read by the handler;
     * title is what sendMessage checks to reshape that reply.
     */
    String result ="",title="";
	/**
	 * Taken from the launching intent; it picks the back-button target and which row layout
	 * RechargeAdapter uses (1 or 2); the default 0 matches neither layout branch.
	 */
	int code =0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_report_result);
		context = this;
		app = (PrechargeApplication) getApplication();
		prefs = getSharedPreferences("mdrecharge", Context.MODE_PRIVATE);
		username=prefs.getString("username", "");
		password=prefs.getString("password", "");
		webservice=prefs.getString("webservice", "");
		keyword=prefs.getString("keyword", "");
		gateway=prefs.getString("gateway","");

		btnBack = (ImageButton)findViewById(R.id.btnBack);
		lstRecharge=(ListView)findViewById(R.id.lstRecharge);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		searchNumber = (SearchView)findViewById(R.id.searchNumber);
		layoutSearch=(LinearLayout)findViewById(R.id.layoutSearch);
		btnAddressbook = (ImageButton) findViewById(R.id.btnAddressbook);

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		code = intent.getIntExtra("code", 0);

		tvTitle.setText(title);
		// An adapter is attached only when a non-empty report is already held, so otherwise the
		// list stays empty until a search result arrives.
		if(app.rechargeReport != null)
		{
			if (app.rechargeReport.size() > 0)
			{
				adapter = new RechargeAdapter();
				lstRecharge.setAdapter(adapter);
			}
		}

		btnBack.setOnClickListener(this);
		btnAddressbook.setOnClickListener(this);
		searchNumber.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
		{
			
			@Override
			public boolean onQueryTextSubmit(String query) 
			{
				// Only the "GPRS" mode contacts the server, and a submitted number must be exactly
				// 10 characters.
				if (webservice.equals("GPRS")) 
				{
					if (query.length()!=10) 
					{
						Toast.makeText(context, "Invalid mobile number", Toast.LENGTH_LONG).show();
					}
					else
					{
						if (app.isNetworkAvailable())
						{
							// The parameter string is colon, password, "&mob=", username, "|" and
							// the number; for password "p1", user "u1" and query "9876543210" it
							// is ":p1&mob=u1|9876543210".
							String address = app.generateGetUrl(Recharge_URLs.URL+"SWB/GprsWebLogin.ASPX?SMS=RECH",":"+password+"&mob="+username+"|"+query);
							title ="Search result";
							threadTask(address,1);
						}
						else 
						{
							Toast.makeText(context,NoInternetError, Toast.LENGTH_LONG).show();
						}
					}

				}
				else
				{
					String smsText=keyword+" "+"105";
				}
							
			
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String query) 
			{
				
				// Caps the box at 10 characters by rewriting the query to its first 10 without
				// submitting it.
				if (query.length()>10) 
				{
					searchNumber.setQuery(query.substring(0, 10), false);
				}
				// Clearing the box reloads the unfiltered report, sending "NA" where a number
				// would go.
				if(query.trim().equals(""))
				{
					if (webservice.equals("GPRS")) 
					{
						if (app.isNetworkAvailable())
						{
							String address = app.generateGetUrl(Recharge_URLs.URL+"SWB/GprsWebLogin.ASPX?SMS=RECH",":"+password+"&mob="+username+"|"+"NA");
							title ="Search Result";
							threadTask(address,1);
						}
						else 
						{
							Toast.makeText(context,NoInternetError, Toast.LENGTH_LONG).show();
						}
					}
					else 
					{
						String smsText=keyword+" "+"105";
					}
					
				}
					
				return true;
			}
		});
		
	}


	@Override
	public void onClick(View v) 
	{
		if (v == btnBack) 
		{
			// A code of 2 returns to MainActivity and any other code to MenuScreen; this screen is
			// closed before the next one starts.
			if (code == 2) 
			{
				Intent i = new Intent(context, MainActivity.class);
				onBackPressed();
				finish();
				startActivity(i);
			}
			else
			{
				Intent i = new Intent(context, MenuScreen.class);
				onBackPressed();
				finish();
				startActivity(i);
			}
		}
		else if(v == btnAddressbook)
		{
			// Opens the system contact picker; request code 5 is the one matched in
			// onActivityResult.
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
			contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

			startActivityForResult(contactPickerIntent, 5);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
			case (5):
			// A null intent is ignored, so nothing happens when no contact comes back.
			if (intent != null)
			{
				Uri contactData = intent.getData();
				Cursor cursor = managedQuery(contactData, null, null, null, null);
				if (cursor.moveToFirst())
				{
					// The Phone column names match the contact row's _id and has-phone columns, so
					// these read the picked contact's id and its phone flag.
					String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
					String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
					if (hasPhone.equalsIgnoreCase("1"))
					{
						// Queries the phone rows for that contact id and uses only the first
						// number.
						Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
						phones.moveToFirst();
						String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						phones.close();
						// Strip trunk or country prefix
						if (number.startsWith("0"))
						{
							number = number.substring(1, number.length());
						} else if (number.startsWith("+91"))
						{
							number = number.substring(3, number.length());
						}
						// Drops formatting characters; for example "+91 (98765) 43210" loses "+91"
						// above and becomes "9876543210" here.
						number = number.replace(" ", "");
						number = number.replace("(", "");
						number = number.replace(")", "");
						number = number.replace("-", "");
						searchNumber.setQuery(number, false);
						// Numbers shorter than 10 digits are rejected, but longer ones are still
						// sent, unlike a submit from the search box.
						if (number.length() < 10)
						{
							Toast.makeText(context, "Invalid mobile number", Toast.LENGTH_LONG).show();
						} else if (webservice.equals("GPRS"))
						{
							if (app.isNetworkAvailable())
							{
								String address = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=RECH", ":" + password + "&mob=" + username + "|" + number);
								// This title makes sendMessage turn semicolons in the reply into
								// line breaks.
								title = "Last 15 Transaction";
								threadTask(address, 1);
							} else
							{
								Toast.makeText(context, NoInternetError, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * The code parameter hides the field of the same name and decides what the handler does with
	 * the reply.
	 */
	private void threadTask(final String address, final int code)
	{
		// Shows a modal progress dialog that cannot be cancelled; the handler dismisses it when
		// the reply arrives.
		dialog = ProgressDialog.show(RechargeReportResult.this, Recharge_URLs.appName, "Processing...", true);

		// The Handler is created on the calling UI thread, so handleMessage runs there and may
		// update views.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (dialog.isShowing() && dialog !=null)
				{
					dialog.dismiss();
				}
				// Code 5 is a sent complaint: the reply is shown as a toast, then the whole report
				// is requested again with code 1.
				if (code == 5)
				{
					Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
					if (webservice.equals("GPRS")) {
						if (app.isNetworkAvailable()) {
							String address = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?SMS=RECH", ":" + password + "&mob=" + username);
							title = "Recharge Report";
							threadTask(address, 1);
						} else {
							Toast.makeText(context, NoInternetError, Toast.LENGTH_LONG).show();
						}
					}
				}
				if (code == 6)
				{
					// The status reply is split on commas, with surrounding spaces trimmed, and
					// only the first four fields are kept.
					List<String> items = Arrays.asList(result.split("\\s*,\\s*"));
					String res = "";
					String res1 = "";
					String res2 = "";
					String res3 = "";

					for(int i = 0;i<items.size();i++)
					{
						if (i == 0)
						{
							res = items.get(i);
							Log.d("status",res);
						}
						else if (i == 1)
						{
							res1 = items.get(i);
						}
						else if (i== 2)
						{
							res2 = items.get(i);
						}
						else if (i== 3)
						{
							res3 = items.get(i);
						}
					}
					Log.d("res",res+" "+res1+" "+res2+" "+res3);
					// When a second field exists, the fourth field is shown; otherwise the first
					// is. For example "OK, 12, x, Pending" shows "Pending", and a lone "Failed"
					// shows "Failed".
					if(!res1.equals(""))
					{
						SV_AlertDialogManager dailog = new SV_AlertDialogManager();
						dailog.showAlertDialog(context, Recharge_URLs.appName, res3, false);
					}
					else
					{
						SV_AlertDialogManager dailog = new SV_AlertDialogManager();
						dailog.showAlertDialog(context, Recharge_URLs.appName, res, false);
					}

				}
				if (code == 1)
				{
					// Parsing replaces app.rechargeReport, and a fresh adapter is attached; when
					// nothing parses, the list is cleared.
					parseRechargeReport(result);
					if(app.rechargeReport != null)
					{
						if (app.rechargeReport.size() > 0)
						{
							adapter = new RechargeAdapter();
							lstRecharge.setAdapter(adapter);
						} else
						{
							lstRecharge.setAdapter(null);
						}
					}
					// Hides the keyboard and drops the search focus once results are shown.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchNumber.getWindowToken(), 0);
					searchNumber.clearFocus();
				}


			}
		};

		// Does the blocking HTTP call off the UI thread; result is assigned before the empty
		// message is posted, so the handler sees the new reply.
		callService = new Thread()
		{
			public void run()
			{
				try
				{
					result = sendMessage(address);
					handler.sendEmptyMessage(0);
				}
				catch(Exception ex)
				{

				}
			}
		};
		callService.start();

	}
	/**
	 * Sends a GET request and returns the body with each line ending in a newline; when the status
	 * is not 200, or the connection fails before any reading, it returns an empty string.
	 */
	private String sendMessage(String address)
	{

		String str = "";
		try
		{
			URL url = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			int responseCode=conn.getResponseCode();
			String Message=conn.getResponseMessage();
			Log.d("Response message",Message);
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				while ((str = in.readLine()) != null)
				{
					sb.append(str + "\n");
				}
				Log.d("SB",sb.toString());
				str=sb.toString();
				// The reply is reshaped by title: semicolons become line breaks, and for the
				// helpdesk title commas also become hyphens.
				if (title.equals("Last 15 Transaction"))
				{
					str=str.replace(';','\n');
				}
				if(title.equals("Helpdesk Status on IDNo basis"))
				{
					str=str.replace(',','-');
					str=str.replace(';','\n');
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		return str;
	}

	/**
	 * Rebuilds app.rechargeReport from a reply of bracketed records, each with up to 11
	 * comma-separated fields in a fixed order.
	 */
	private void parseRechargeReport(String data)
	{
		// The split happens at each "]" and any surrounding spaces, but a record's leading "["
		// remains; "[11,T1,...][12,T2,...]" yields "[11,T1,..." and "[12,T2,...".
		List<String> items = Arrays.asList(data.split("\\s*\\[*]*\\]\\s*"));
		app.rechargeReport = new ArrayList<RechargeReport>();
		for (int i = 0; i < items.size(); i++)
		{
			Log.d("items", items.get(i));
			List<String> records = Arrays.asList(items.get(i).split("\\s*,\\s*"));
			String rechargeId = "";
			String transId = "";
			String dateTime = "";
			String operator = "";
			String amt = "";
			String commission = "";
			String result = "";
			String via = "";
			String mobile = "";
			String status = "";
			String compStatus = "";

			for (int j = 0; j < records.size(); j++) {

				if (j == 0) {
					rechargeId = records.get(j);
					// Removes the "[" that the record split leaves in front of the first field.
					rechargeId = rechargeId.replaceAll("\\[","");
				} else if (j == 1) {
					transId = records.get(j);
				} else if (j == 2) {
					dateTime = records.get(j);
				} else if (j == 3) {
					operator = records.get(j);
				} else if (j == 4) {
					amt = records.get(j);
				} else if (j == 5) {
					commission = records.get(j);
				} else if (j == 6) {
					result = records.get(j);
				} else if (j == 7) {
					via = records.get(j);
				} else if (j == 8) {
					mobile = records.get(j);
				} else if (j == 9) {
					status = records.get(j);
				} else if (j == 10) {
					compStatus = records.get(j);
				}
			}
			Log.d("Data", rechargeId + " " + transId + " " + dateTime+operator +"  "+ amt +" "+commission+" "+result+" "+via+" "+mobile+" "+status+" "+compStatus);
			// Records whose first field is blank, such as text after the last "]", are skipped.
			if (rechargeId.trim().length() > 0) {
				app.rechargeReport.add(new RechargeReport(rechargeId.trim(), transId.trim(), dateTime.trim(), operator.trim(), amt.trim(), commission.trim(), result.trim(), via.trim(), mobile.trim(), status.trim(), compStatus.trim()));
			}
		}

	}

	private void parseResult(String data)
	{
		// Splits at "]" together with any "[" and digits before it, then splits each piece on
		// commas; the fields are only logged and nothing is stored.
		List<String> items = Arrays.asList(data.split("\\s*\\[*[0-9]*\\]\\s*"));

		for(int i = 0;i<items.size();i++)
		{
			String rechargeId="";
			String transId="";
			String dateTime="";
			String operator="";
			String amt="";
			String commision="";
			Log.d("Items",items.get(i));
			List<String> records = Arrays.asList((items.get(i)).split("\\s*,\\s*"));


			for (int j = 0; j< records.size(); j++)
			{

				if(j==0)
				{
					rechargeId = records.get(j);
				}
				else if (j==1)
				{
					transId = records.get(j);
				}
				else if (j==2)
				{
					dateTime = records.get(j);
				}
				else if (j==3)
				{
					operator = records.get(j);
				}
				else if (j==4)
				{
					amt = records.get(j);
				}
				else if (j==5)
				{
					commision = records.get(j);
				}

			}
			Log.d("search", rechargeId+" "+transId+" "+dateTime+" "+operator+" "+amt+" "+commision);



		}

	}

	/**
	 * Reads app.rechargeReport directly on every call, so the list reflects whatever the last
	 * parse stored there.
	 */
	private class RechargeAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return app.rechargeReport.size();
		}

		@Override
		public Object getItem(int position)
		{
			return app.rechargeReport.get(position);

		}

		@Override
		public long getItemId(int position)
		{

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			convertView = inflater.inflate(R.layout.recharge_report_row, parent, false);
			final RechargeReport r = app.rechargeReport.get(position);
			TextView tvRechId=(TextView)convertView.findViewById(R.id.tvRechId);
			TextView tvTransId=(TextView)convertView.findViewById(R.id.tvTransId);
			TextView tvdateTime=(TextView)convertView.findViewById(R.id.tvdateTime);
			TextView tvOperator=(TextView)convertView.findViewById(R.id.tvOperator);
			TextView tvAmt=(TextView)convertView.findViewById(R.id.tvAmt);
			TextView tvCommision=(TextView)convertView.findViewById(R.id.tvCommision);
			TextView tvResult=(TextView)convertView.findViewById(R.id.tvResult);
			TextView tvVia=(TextView)convertView.findViewById(R.id.tvVia);
			TextView tvMobile=(TextView)convertView.findViewById(R.id.tvMobile);
			TextView lblRechId=(TextView)convertView.findViewById(R.id.lblRechId);
			TextView lblVia=(TextView)convertView.findViewById(R.id.lblVia);
			TextView lblResult=(TextView)convertView.findViewById(R.id.lblResult);
			TextView lblCommision=(TextView)convertView.findViewById(R.id.lblCommision);
			TextView lblAmt=(TextView)convertView.findViewById(R.id.lblAmt);
			TextView lblOperator=(TextView)convertView.findViewById(R.id.lblOperator);
			TextView lbldateTime=(TextView)convertView.findViewById(R.id.lbldateTime);
			TextView lblTransId=(TextView)convertView.findViewById(R.id.lblTransId);
			TextView lblMobile=(TextView)convertView.findViewById(R.id.lblMobile);
			final Button btnRemark = (Button) convertView.findViewById(R.id.btnRemark);
			final Button btnComplainStatus = (Button) convertView.findViewById(R.id.btnComplainStatus);

			// A record with a blank second field is treated as a plain message row: its first
			// field is shown in the transaction-id slot, everything else is hidden, and the search
			// bar is hidden too.
			if(r.getTransId().trim().equals(""))
			{
				tvTransId.setText(r.getRechId());
				layoutSearch.setVisibility(View.GONE);
				tvdateTime.setVisibility(View.GONE);
				tvOperator.setVisibility(View.GONE);
				tvAmt.setVisibility(View.GONE);
				tvCommision.setVisibility(View.GONE);
				tvResult.setVisibility(View.GONE);
				tvVia.setVisibility(View.GONE);
				tvRechId.setVisibility(View.GONE);
				btnRemark.setVisibility(View.GONE);
				btnComplainStatus.setVisibility(View.GONE);
				lblRechId.setVisibility(View.GONE);
				lbldateTime.setVisibility(View.GONE);
				lblOperator.setVisibility(View.GONE);
				lblCommision.setVisibility(View.GONE);
				lblResult.setVisibility(View.GONE);
				lblVia.setVisibility(View.GONE);
				lblAmt.setVisibility(View.GONE);
				lblTransId.setVisibility(View.GONE);
				lblMobile.setVisibility(View.GONE);

			}
			else
			{
				// Layout 1 shows every field, and shows the complaint-status button only when the
				// eleventh field is "2".
				if (code == 1)
				{
					lblRechId.setVisibility(View.GONE);
					tvRechId.setVisibility(View.GONE);
					tvTransId.setText(r.getTransId());
					tvdateTime.setText(r.getDateTime());
					tvOperator.setText(r.getOperator());
					tvMobile.setText(r.getMobile());
					tvAmt.setText(r.getAmt());
					tvRechId.setText(r.getTransId());
					tvCommision.setText(r.getComission());
					tvResult.setText(r.getRes());
					tvVia.setText(r.getVia());
					if (r.getCompStatus().equals("2")) {
						btnComplainStatus.setVisibility(View.VISIBLE);
					}
				}
				else if(code == 2)
				{
					lblTransId.setVisibility(View.GONE);
					tvTransId.setText(r.getRechId());
					lbldateTime.setVisibility(View.GONE);
					tvdateTime.setText(r.getDateTime());
					lblOperator.setVisibility(View.GONE);
					tvOperator.setText(r.getOperator());
					lblMobile.setVisibility(View.GONE);
					tvMobile.setText(r.getAmt());
					lblAmt.setVisibility(View.GONE);
					tvAmt.setText(r.getTransId());
					lblRechId.setVisibility(View.GONE);
					tvRechId.setText(r.getComission());
					lblCommision.setVisibility(View.GONE);
					tvCommision.setVisibility(View.GONE);
					lblResult.setVisibility(View.GONE);
					tvResult.setVisibility(View.GONE);
					lblVia.setVisibility(View.GONE);
					btnRemark.setVisibility(View.GONE);
					btnComplainStatus.setVisibility(View.GONE);
					layoutSearch.setVisibility(View.GONE);
				}
			}

			// Asks for complaint text and sends it with request code 5; this handler's reply also
			// triggers a report reload.
			btnRemark.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);
					final EditText txtRemark = new EditText(context);
					txtRemark.setHint("Complain");
					txtRemark.setSingleLine(true);
					layout.addView(txtRemark);
					alert.setMessage("Add Complain");
					alert.setView(layout);
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// This local result is the typed complaint text, not the field that
							// holds server replies.
							String result = txtRemark.getText().toString().trim();
							{
								if(result.equals(""))
								{
									Toast.makeText(context,"Please enter complain.",Toast.LENGTH_LONG).show();
								}
								else
								{
									String tid = r.getRechId();
									if (app.isNetworkAvailable())
									{
										// The "RCC" request joins password, the row's first field
										// and the complaint text with colons before "&mob=" and
										// the username.
										String address = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?sms=RCC", ":" + password +":"+tid+ ":" + result+":&mob=" + username);
										title = "Recharge Report";
										threadTask(address, 5);
									} else {
										Toast.makeText(context, NoInternetError, Toast.LENGTH_LONG).show();
									}
								}

							}
						}

					});
					alert.show();
				}
			});

			btnComplainStatus.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Asks for the complaint status of this row's first field; the reply is shown
					// by the code-6 branch.
					String tid = r.getRechId();
					if (app.isNetworkAvailable())
					{
						String address = app.generateGetUrl(Recharge_URLs.URL + "SWB/GprsWebLogin.ASPX?sms=RSTATUS", ":" + password +  ":" + tid + "&mob=" + username);
						title = "Recharge Report";
						threadTask(address, 6);
					} else
					{
						Toast.makeText(context, NoInternetError, Toast.LENGTH_LONG).show();
					}
				}
			});

			return convertView;
		}
	
	}
}
