/*
 * Shows the balances of downstream accounts, fetched from a SOAP web service, and opens a fund
 * transfer for the mobile number of a tapped row. onCreate wires the buttons and the list, then
 * starts one fetch straight away. The submit button runs the fetch again, using the mobile number
 * field as the search text. Picking a contact fills that field with a normalised number.
 * GetDownStremBalance reads the saved credentials and calls the service off the main thread, then
 * on the main thread refills the shared list llist that the adapter shows, managing the shared
 * dialog pd around the call.
 */
package com.priberel.mdrecharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.priberel.mdrecharge.Model.DownStremBalance;
import com.priberel.mdrecharge.Utils.L;
import com.priberel.mdrecharge.adapters.DownStreamAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DownStremBalanceActivity extends Activity {
	/**
	 * Each fetch makes a new dialog in onPreExecute and stores it here, and onPostExecute
	 * dismisses the one stored here.
	 */
	ProgressDialog pd;
	ListView listView;

	DownStreamAdapter ladapter;
	/**
	 * The adapter is built on this same list instance, so it must be changed in place and followed
	 * by notifyDataSetChanged, never reassigned.
	 */
	ArrayList<DownStremBalance> llist = new ArrayList<>();
	ImageButton btnAddressbook, btnBack;
	EditText mobileno;
	Button submit;
	SharedPreferences prefs;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downstreambalance);
		prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
		btnAddressbook = (ImageButton) findViewById(R.id.btnAddressbook);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DownStremBalanceActivity.this, MenuScreen.class);
				// CLEAR_TOP reuses a MenuScreen already in the back stack and removes the
				// activities above it; finish also removes this one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
		btnAddressbook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				// Request code 1 is the value onActivityResult checks for.
				startActivityForResult(i, 1);
			}
		});
		listView = (ListView) findViewById(R.id.listview);
		ladapter = new DownStreamAdapter(this, llist);
		listView.setAdapter(ladapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent k = new Intent(DownStremBalanceActivity.this, FundTransfer.class);
				// Position i indexes llist directly, which holds because the adapter was built on
				// that list.
				k.putExtra("number", llist.get(i).Mobile);
				startActivity(k);
			}
		});
		submit = (Button) findViewById(R.id.submit);
		mobileno = (EditText) findViewById(R.id.mobileno);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetDownStremBalance task = new GetDownStremBalance();
				task.execute();
			}
		});
		// The first fetch runs with an empty search field.
		GetDownStremBalance task = new GetDownStremBalance();
		task.execute();
	}

	public DownStremBalanceActivity getActivity() {
		return this;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				Cursor c = managedQuery(contactData, null, null, null, null);
				c.moveToFirst();
				String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// For example, "+91 98765 43210" becomes "+919876543210" here and then
				// "9876543210"; "09876543210" becomes "9876543210".
				number = number.replace(" ", "");
				// drop a leading trunk "0" or the "+91" country code
				if (number.startsWith("0")) {
					number = number.substring(1, number.length());
				} else if (number.startsWith("+91")) {
					number = number.substring(3, number.length());
				}
				mobileno.setText(number);
			}
		}
	}

	private class GetDownStremBalance  extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			pd = new ProgressDialog(DownStremBalanceActivity.this);
			pd.setTitle("Please Wait");
			pd.setMessage("Loading...");
			pd.setIndeterminate(false);
			pd.show();

		}
		@Override
		protected String doInBackground(String... params) {
			String response = "";
			try {
				String NAMESPACE = "http://service.example/";
				String MOBILE_METHOD_CUSTREGI = "GetDownStremBalance";
				String URL = "https://service.example/MddeviceService.asmx";
				String SOAP_ACTION = "http://service.example/" + MOBILE_METHOD_CUSTREGI;
				SoapObject Request = new SoapObject(NAMESPACE, MOBILE_METHOD_CUSTREGI);
				L.v("username " + prefs.getString("username", ""));
				Request.addProperty("username", prefs.getString("username", ""));
				Request.addProperty("password", prefs.getString("password", ""));
				// The search is the current text of the mobile number field, or an empty string
				// when the field is blank.
				Request.addProperty("Search", "" + mobileno.getText().toString());
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// dotNet set to true encodes the request the way an ASP.NET .asmx service expects.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(Request);
				// The timeout is 60000 ms, that is 60 seconds.
				HttpTransportSE se = new HttpTransportSE(URL, 60000);
				se.debug = true;
				se.call(SOAP_ACTION, envelope);
				// On any failure response stays empty. onPostExecute then fails to parse it and the
				// list stays cleared.
				response = envelope.getResponse().toString();
				Log.d("", "response data: " + response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return  response;
		}

		@Override
		protected void onPostExecute(String response) {
			Log.d("Re__",response);
			try {
				// The list is cleared first, so old rows disappear even when the new response
				// fails to parse.
				llist.clear();
				ladapter.notifyDataSetChanged();
				// Expects a JSON array of objects with the keys UserName, Balance, Mobile and
				// Userlevel; a missing key throws and ends the loop through the catch.
				JSONArray array=new JSONArray(response);
				for (int i=0;i<array.length();i++){
					JSONObject object = array.getJSONObject(i);
					DownStremBalance item=new DownStremBalance();
					item.UserName=object.getString("UserName");
					item.Balance=object.getString("Balance");
					item.Mobile=object.getString("Mobile");
					item.Userlevel=object.getString("Userlevel");
					llist.add(item);
				}
				ladapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Dismissed outside the try, so the dialog also closes when parsing fails.
			pd.dismiss();
		}

	}

	private boolean isValid() {
		return true;
	}
}
