/*
 * Fragment screen that takes a 10-digit customer number, an amount, an operator from a spinner and
 * a service choice, then submits a postpaid recharge as an HTTP GET or as an SMS, chosen by the
 * stored "webservice" preference. onCreateView binds the views and loads credentials and gateway
 * settings from the "mdrecharge" preferences. onClick validates the input, builds the request and
 * hands it to threadTask or threadMsg. Those two do the network or SMS work on a background thread
 * and report back through a Handler on the UI thread. The HTTP reply goes through the shared
 * result field to ResultScreen, and a contact picker fills the number field through
 * onActivityResult.
 */
package com.priberel.mdrecharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class PostPaidRecharge extends Fragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * nORs becomes "S" or "N" from the checked service button; result is written by the background
	 * thread in threadTask and read afterwards by its handler.
	 */
	String opcode = "", title = "", result = "", nORs = "", servicetype = "";
	EditText txtCNumber, txtAmount;
	Button btnSend, btnPendingReq;
	RadioGroup rbgService;
	RadioButton rbSelectedService;
	PrechargeApplication app;
	/**
	 * webservice picks the transport ("GPRS" means HTTP, any other value means SMS); keyword and
	 * gateway are used only on the SMS path.
	 */
	String username = "", password = "", webservice = "", keyword, gateway, amount = "", address = "";
	String todaydate = "", rtype = "";
	SharedPreferences prefs;
	ProgressDialog dialog;
	Thread callService, callMSG;
	public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
	ImageButton btnAddressbook;
	Spinner spinner;
	LinearLayout liService;

	/**
	 * iconIds, OPERATOR and OPERATOR_CODE are parallel arrays indexed by spinner position; index 0
	 * is the "Select Operator" prompt with no icon and an empty code, which Validate rejects.
	 */
	int iconIds[] = { 0, R.drawable.airtel_md, R.drawable.vodafone_md,
			R.drawable.idea_md, R.drawable.jio_lite_icon,
			R.drawable.reliance_md, R.drawable.docomo_md, R.drawable.mts_md,
			R.drawable.loop_md, R.drawable.cellone_md };

	String[] OPERATOR = { "Select Operator", "Airtel", "Vodafone", "Idea",
			"Jio Lite", "Reliance", "Docomo", "MTS", "Loop", "Cellone" };
	String[] OPERATOR_CODE = { "", "34", "31", "29", "209", "33", "26", "30",
			"27", "28" };
	int maxLengthMob = 10;
	/**
	 * Caps the customer-number field at 10 characters, the exact length Validate demands.
	 */
	InputFilter[] fArrayMob = new InputFilter[1];
	String web, ErrorMsg = "This provider is not available at this time.";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dashboard, container, false);

		liService = (LinearLayout) v.findViewById(R.id.liService);
		v.findViewById(R.id.contact).setVisibility(View.GONE);

		app = (PrechargeApplication) getActivity().getApplication();

		txtCNumber = (EditText) v.findViewById(R.id.txtCNumber);
		txtAmount = (EditText) v.findViewById(R.id.txtAmount);
		v.findViewById(R.id.planviewlayout).setVisibility(View.GONE);

		fArrayMob[0] = new InputFilter.LengthFilter(maxLengthMob);
		txtCNumber.setFilters(fArrayMob);

		btnAddressbook = (ImageButton) v.findViewById(R.id.btnAddressbook);
		btnAddressbook.setOnClickListener(this);
		liService.setVisibility(View.GONE);

		btnSend = (Button) v.findViewById(R.id.btnSend);
		btnPendingReq = (Button) v.findViewById(R.id.btnPendingReq);
		rbgService = (RadioGroup) v.findViewById(R.id.rbgService);

		btnSend.setOnClickListener(this);
		btnPendingReq.setOnClickListener(this);
		btnPendingReq.setVisibility(View.GONE);

		// webservice, keyword and gateway are read only here, while onClick rereads username and
		// password each time it sends.
		prefs = getActivity().getSharedPreferences("mdrecharge",
				Context.MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		webservice = prefs.getString("webservice", "");
		keyword = prefs.getString("keyword", "");
		gateway = prefs.getString("gateway", "");

		spinner = (Spinner) v.findViewById(R.id.spinner);
		MyAdapter adapter = new MyAdapter(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, OPERATOR);
		spinner.setAdapter(adapter);
		// Touching the spinner hides the soft keyboard first; onTouch returns false so the spinner
		// still opens normally.
		spinner.setOnTouchListener(this);

		return v;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return false;
	}

	/**
	 * Renders both the closed spinner and its dropdown rows from the row layout, pairing
	 * OPERATOR[position] with iconIds[position].
	 */
	public class MyAdapter extends ArrayAdapter {

		public MyAdapter(Context context, int textViewResourceId, String[] ID) {
			super(context, textViewResourceId, ID);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// A fresh row is inflated on every call and convertView is ignored, so no recycled row
			// keeps an earlier position's styling.
			View row = inflater.inflate(R.layout.row, parent, false);
			TextView label = (TextView) row.findViewById(R.id.operator_name);
			label.setText(OPERATOR[position]);
			ImageView icon = (ImageView) row.findViewById(R.id.operator_icon);
			View line = row.findViewById(R.id.underline);
			icon.setImageResource(iconIds[position]);
			// The prompt row is styled apart: no icon, no underline, larger text.
			if (position == 0) {
				icon.setVisibility(View.GONE);
				label.setTextSize(20f);
				line.setVisibility(View.GONE);
			}
			return row;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			// Validate runs first, so the spinner position is at least 1 and the OPERATOR_CODE
			// lookup gives a real code.
			if (Validate()) {
				String mobile = prefs.getString("username", "");
				password = prefs.getString("password", "");
				opcode = OPERATOR_CODE[spinner.getSelectedItemPosition()];
				int selectedId = rbgService.getCheckedRadioButtonId();
				rbSelectedService = (RadioButton) getActivity().findViewById(
						selectedId);
				nORs = rbSelectedService.getText().toString();
				// A "Special" label maps to "S" and any other label to "N"; servicetype is "2" on
				// both branches.
				if (nORs.equals("Special")) {
					nORs = "S";
					servicetype = "2";
				} else {
					nORs = "N";
					servicetype = "2";
				}
				String amt = txtAmount.getText().toString(), custNo = txtCNumber
						.getText().toString(), mpin = password;
				// The input fields are cleared next, so their values must be captured in the
				// locals above before that happens.
				long dt = System.currentTimeMillis();
				txtCNumber.setText("");
				txtAmount.setText("");
				if (webservice.equals("GPRS")) {
					if (app.isNetworkAvailable()) {
						// The payload is colon-joined as
						// opcode:amount:number:S/N:servicetype:millis:mpin, e.g. operator index 1
						// with 100 and 9000012345 gives "34:100:9000012345:N:2:<millis>:<mpin>",
						// followed by "&mob=" and the stored username.
						String url = app.generateGetUrl(Recharge_URLs.URL
								+ "swb/GprsWebLogin.aspx?", opcode + ":"
								+ amt + ":" + custNo + ":" + nORs + ":"
								+ servicetype + ":" + dt + ":" + mpin
								+ "&mob=" + mobile);
						title = "PostPaid Recharge";
						threadTask(url);
					} else {
						Toast.makeText(getActivity(), NoInternetError,
								Toast.LENGTH_LONG).show();
					}
				} else {
					// The SMS body is space-separated: keyword, opcode, amount, number, S/N,
					// servicetype and the current time in milliseconds.
					String sms = keyword + " " + opcode + " " + amt + " "
							+ custNo + " " + nORs + " " + servicetype + " "
							+ new Date().getTime();
					threadMsg(gateway, sms);
				}
			}
		} else if (v == btnAddressbook) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			// This is launched through the activity, so the request code 2 result reaches this
			// fragment's onActivityResult only if the host activity passes it on.
			getActivity().startActivityForResult(intent, 2);
		}

	}

	/**
	 * Shows a modal progress dialog and sends the SMS on a new thread. After a 2-second pause the
	 * thread posts 0; if the send throws, it posts 1 instead. The handler then dismisses the
	 * dialog and shows a toast only for 1.
	 */
	private void threadMsg(final String gateway, final String msg) {
		dialog = ProgressDialog.show(getActivity(), Recharge_URLs.appName,
				"Processing...", true);
		// The Handler is built on the calling UI thread, so handleMessage runs there and can
		// dismiss the dialog and show toasts.
		final Handler handler = new Handler() {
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
			@Override
			public void run() {
				try {
					SMSsender.sendSMS(gateway, msg);
					try {
						Thread.sleep(2000);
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

	/**
	 * Shows a progress dialog, fetches the URL on a new thread and saves the reply in result. The
	 * handler then dismisses the dialog, clears the fields and opens ResultScreen with title and
	 * result as extras.
	 */
	private void threadTask(final String address) {
		dialog = ProgressDialog.show(getActivity(), Recharge_URLs.appName,
				"Processing...", true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The fragment may be detached while the request runs; getActivity() would then be
				// null and the Intent below could not be built.
				if (getActivity() == null) return;
				Log.d("Title", title);
				Log.d("Result", result);
				txtCNumber.setText("");
				txtAmount.setText("");
				Intent intent = new Intent(getActivity(), ResultScreen.class);
				intent.putExtra("title", title);
				intent.putExtra("result", result);
				startActivity(intent);
			}
		};
		callService = new Thread() {
			@Override
			public void run() {
				try {
					// result is assigned before the message is posted, so the handler always reads
					// this request's reply.
					result = sendMessage(address);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
				}
			}
		};
		callService.start();
	}

	/**
	 * Sends a GET and returns the whole body with "\n" after each line; an empty body gives "".
	 * Any exception returns NoInternetError instead, so callers never get null.
	 */
	private String sendMessage(String address) {
		StringBuilder sb = null;
		String line = "";
		try {
			URL url = new URL(address);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			BufferedReader br = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			sb = new StringBuilder();
			// The loop leaves line null; it is reassigned from the builder below.
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			Log.d("SB", sb.toString());
			if (sb.toString() != null) {
				line = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			line = NoInternetError;
		}
		return line;
	}

	/**
	 * Checks in order and reports only the first failure: the number length must be exactly 10,
	 * the amount must be non-empty (its digits are not checked), and an operator past the prompt
	 * must be chosen.
	 */
	private boolean Validate() {
		if (txtCNumber.getText().toString().length() != 10) {
			Toast.makeText(getActivity(), "Invalid Customer Number",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (txtAmount.getText().toString().length() == 0) {
			Toast.makeText(getActivity(), "Please Enter Amount",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (spinner.getSelectedItemPosition() == 0) {
			Toast.makeText(getActivity(), "Please Select Operator",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case (2):
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri contactData = data.getData();
				// Reads the NUMBER column from the first row of the picked contact.
				Cursor c = getActivity().managedQuery(contactData, null, null,
						null, null);
				c.moveToFirst();
				String no = c
						.getString(c
								.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

				// Only one prefix is stripped, and a leading 0 is checked first; e.g. "+91
				// 90000-12345" loses "+91", then its spaces and dash, giving "9000012345".
				if (no.startsWith("0")) {
					no = no.substring(1, no.length());
				} else if (no.startsWith("+91")) {
					no = no.substring(3, no.length());
				}
				no = no.replace(" ", "");
				no = no.replace("(", "");
				no = no.replace(")", "");
				no = no.replace("-", "");
				txtCNumber.setText(no);
			}
			break;
		}
	}
}
