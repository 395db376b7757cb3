/*
 * Fragment for DTH recharges: the user picks an operator from an icon spinner, enters a DTH number
 * and an amount, and either looks up customer info, browses plans, or submits the recharge. The
 * spinner position indexes three parallel arrays: names, icons and operator codes. A recharge goes
 * out as an HTTP GET when the stored webservice preference is "GPRS", and otherwise as a
 * space-separated SMS to the stored gateway. Worker threads report back through Handlers that
 * close the progress dialog, and the HTTP path then opens ResultScreen. Customer info goes through
 * RequestApiController with service code 1001, and the JSON reply arrives in onTaskCompleted.
 */
package com.priberel.mdrecharge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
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
import android.view.Window;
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

import com.priberel.mdrecharge.Model.DthCustomerPlanModel;
import com.priberel.mdrecharge.Utils.Appconstant;
import com.priberel.mdrecharge.Utils.RequestApiController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener (send button), touch listener (spinner) and API callback
 * (customer info lookup).
 */
@SuppressWarnings("ALL")
public class DTHRecharge extends Fragment implements View.OnClickListener,View.OnTouchListener,RequestApiController.AsyncTaskCompleteListener{
	RadioGroup rbgService;
	RadioButton rbSelectedService;
	EditText txtCNumber;
	EditText txtAmount;
	Spinner spinner; 
	EditText txtRCNumber;
	Button btnSend;
	Button btnPendingReq;
	ProgressDialog dialog;
	/**
	 * Each send replaces these threads, so only the latest worker is referenced.
	 */
	Thread callService;
	Thread callMSG;
	String rtype = "";
	String opcode = "";
	String title = "";
	/**
	 * Written by the HTTP worker thread and read by the Handler on the main thread, which runs
	 * only after the worker has set it.
	 */
	String result = "";
	ImageButton btnAddressbook;
	String resend = "";
	String nORs = "";
	String servicetype = "";
	LinearLayout liService;
	SharedPreferences prefs;
	String username = "";
	String password = "";
	String Transpwd = "";
	String customerid = "";
	String amount = "";
	String address = "";
	String todaydate="";
	PrechargeApplication app;
	ArrayAdapter<String> adapter = null;
	String webservice = "";
	String gateway;
	String keyword;
	TextView viewpaln,roofer;
	View underline;
    /**
     * Index-aligned with OPERATOR and OPERATOR_CODE; slot 0 is the "Select Operator" placeholder
     * and has no icon.
     */
    int[] operatorIcons = {
			0,
            R.drawable.airtel_dth_md,
            R.drawable.videocon_dth_md,
            R.drawable.big_dth_md,
			R.drawable.dish_dth_md,
			R.drawable.sun_dth_md,
			R.drawable.tatasky_dth_md
    };
    String[] OPERATOR = {
            "Select Operator",
             "Airtel DTH",
            "Videocon DTH",
			"BigTv DTH",
            "DishTv DTH",
            "SunDirect DTH",
            "TataSky DTH",
    };

	/**
	 * The code at index i belongs to OPERATOR[i], so "Airtel DTH" at position 1 sends "15"; index
	 * 0 is empty because validation blocks the placeholder.
	 */
	String[] OPERATOR_CODE = { "",
			"15", "17", "19", "16", "18", "14"};
	String web;
	public static final String NoInternetError = "You are not connected to Internet, please check your internet connection.";
	/**
	 * Applied to the DTH number field through a LengthFilter, so input stops at 15 characters.
	 */
	int maxLengthBill = 15;
	InputFilter[] fArrayBill = new InputFilter[1];
	String ErrorMsg = "This provider is not available at this time.";
	Dialog m_dialog;
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The shared dashboard layout is inflated, and the parts that do not apply to DTH (service
		// group, pending-request and address-book buttons) are hidden below.
		View view = inflater.inflate(R.layout.dashboard, container, false);
		liService = view.findViewById(R.id.liService);
		app = (PrechargeApplication) getActivity().getApplication();

		viewpaln=view.findViewById(R.id.viewpaln);
		roofer=view.findViewById(R.id.roofer);
		roofer.setText("Customer Info");
		view.findViewById(R.id.contact).setVisibility(View.VISIBLE);
		txtCNumber = view.findViewById(R.id.txtCNumber);
		txtAmount = view.findViewById(R.id.txtAmount);
		fArrayBill[0] = new InputFilter.LengthFilter(maxLengthBill);
		txtCNumber.setFilters(fArrayBill);
		txtCNumber.setHint("DTH Number");	
		liService.setVisibility(View.GONE);

		btnSend = view.findViewById(R.id.btnSend);
		btnPendingReq =  view.findViewById(R.id.btnPendingReq);
		btnPendingReq.setVisibility(View.GONE);

		btnAddressbook = view.findViewById(R.id.btnAddressbook);
		btnAddressbook.setVisibility(View.GONE);

		rbgService = view.findViewById(R.id.rbgService);
		btnSend.setOnClickListener(this);

		// Credentials, transport mode, SMS keyword and gateway are read once here; onClick reads
		// username and password again at send time.
		prefs = getActivity().getSharedPreferences("mdrecharge", Context.MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		webservice = prefs.getString("webservice", "");
		keyword = prefs.getString("keyword", "");
		gateway = prefs.getString("gateway", "");

		spinner = view.findViewById(R.id.spinner); 
		spinner.setAdapter(new MyAdapter(getActivity(),
		android.R.layout.simple_spinner_dropdown_item,
		OPERATOR));
		
		// Touching the spinner hides the soft keyboard; see onTouch.
		spinner.setOnTouchListener(this);
		viewpaln.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (spinner.getSelectedItemPosition() == 0) {
					Toast.makeText(getActivity(),"Please Select Operator",Toast.LENGTH_SHORT).show();
				} else {
					// The amount is cleared before the plan screen opens, so it is left empty
					// unless a plan is chosen; the 122 branch of onActivityResult fills in the
					// returned price.
					txtAmount.setText("");
					Intent intent = new Intent(getActivity(), DthOfferActivity.class);
					// The plan screen needs the display form of the name from roffername, not the
					// spinner label.
					intent.putExtra("opratorname", roffername(spinner.getSelectedItem().toString()));
					getActivity().startActivityForResult(intent, 122);
				}
			}
		});

		roofer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (spinner.getSelectedItemPosition() == 0) {
					Toast.makeText(getActivity(),"Please Select Operator",Toast.LENGTH_SHORT).show();
				} else if (txtCNumber.getText().toString().length() == 0) {
					Toast.makeText(getActivity(),"Please Enter DTH Number",Toast.LENGTH_LONG).show();
				} else {
					// Only runs once an operator is chosen and a DTH number is entered; the reply
					// comes back in onTaskCompleted.
					customeranAPI();
				}
			}
		});

		return view;
	}

	/**
	 * Builds the POST parameters for the customer-info lookup, using the API form of the operator
	 * name from getdthoperator and the DTH number as "mobile".
	 */
	private void customeranAPI() {
		Map<String, Object> jsonParams = new HashMap<String, Object>();
		jsonParams.put("url", Appconstant.GetROffers);
		jsonParams.put("apitype", "4");
		jsonParams.put("operators", getdthoperator(spinner.getSelectedItem().toString()));
		jsonParams.put("mobile", txtCNumber.getText().toString());
		jsonParams.put("offer", "roffer");
		jsonParams.put("Cricle","NA");
		// Service code 1001 is the one onTaskCompleted checks, so its reply is routed there.
		new RequestApiController(getActivity(), jsonParams, true,1001, "post", DTHRecharge.this);
	}

	/**
	 * Opens a title-less popup that fills six fields from the model, and the close icon dismisses
	 * it.
	 */
	public void showdialog(DthCustomerPlanModel model) {
		m_dialog = new Dialog(getActivity());
		m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dialog.setTitle("View plan");
		m_dialog.setContentView(R.layout.customerrview);
		// The popup takes 95% of the screen width, so 1080 px gives 1026 px; its height fills the
		// parent.
		int width = (int) (getScreenWidth(getActivity()) * 0.95);
		m_dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
		ImageView closepopup = m_dialog.findViewById(R.id.close);

		closepopup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_dialog.dismiss();
			}
		});
		TextView customername = m_dialog.findViewById(R.id.customername);
		TextView monthlyplan = m_dialog.findViewById(R.id.monthlyplan);
		TextView Balance = m_dialog.findViewById(R.id.Balance);
		TextView Status = m_dialog.findViewById(R.id.Status);
		TextView MonthlyPlanDetail = m_dialog.findViewById(R.id.MonthlyPlanDetail);
		TextView NextRechargeDate = m_dialog.findViewById(R.id.NextRechargeDate);

		// A field whose value is the text "null" is shown as "-"; the same rule holds for every
		// field below.
		if (model.customerName.equals("null")) {
			customername.setText("-");
		} else {
			customername.setText(model.customerName);
		}
		if (model.MonthlyRecharge.equals("null")) {
			monthlyplan.setText("-");
		} else {
			monthlyplan.setText(model.MonthlyRecharge);
		}
		if (model.Balance.equals("null")) {
			Balance.setText("-");
		} else {
			Balance.setText(model.Balance);
		}
		if (model.status.equals("null")) {
			Status.setText("-");
		} else {
			Status.setText(model.status);
		}
		if (model.NextRechargeDate.equals("null")) {
			NextRechargeDate.setText("-");
		} else {
			NextRechargeDate.setText(model.NextRechargeDate);
		}
		if (model.planname.equals("null")) {
			MonthlyPlanDetail.setText("-");
		} else {
			MonthlyPlanDetail.setText(model.planname);
		}
		m_dialog.show();
	}

	@SuppressLint("NewApi")
	public static int getScreenWidth(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	public class MyAdapter extends ArrayAdapter {

		public MyAdapter(Context ctx, int resource, String[] objects) {

			super(ctx, resource, objects);
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomView(position, cnvtView, prnt);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt);
		}

		/**
		 * A new row is inflated on every call, for both the closed spinner and the dropdown, so
		 * convertView is never reused.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View mySpinner = inflater.inflate(R.layout.row, parent, false);

			TextView main_text = mySpinner.findViewById(R.id.operator_name);
			main_text.setText(OPERATOR[position]);

			ImageView left_icon = mySpinner.findViewById(R.id.operator_icon);
			View underline = mySpinner.findViewById(R.id.underline);
			left_icon.setImageResource(operatorIcons[position]);
			// The placeholder row hides its icon (its resource id is 0) and its underline, and
			// uses larger text so it reads as a prompt.
			if(position == 0)
			{
				left_icon.setVisibility(View.GONE);
				main_text.setTextSize(20);
				underline.setVisibility(View.GONE);
			}

			return mySpinner;
		}
	}

	/**
	 * Maps spinner labels to the operator names the customer-info API expects; any other label,
	 * such as "BigTv DTH", is returned unchanged.
	 */
	public String getdthoperator(String operator) {
		if (operator.equals("Videocon DTH")) {
			operator = "Videocon";
		} else if (operator.equals("Airtel DTH")) {
			operator = "Airteldth";
		} else if (operator.equals("DishTv DTH")) {
			operator = "Dishtv";
		} else if (operator.equals("SunDirect DTH")) {
			operator = "Sundirect";
		} else if (operator.equals("TataSky DTH")) {
			operator = "TataSky";
		}
		return operator;
	}

	/**
	 * Maps spinner labels to the names passed to DthOfferActivity; these differ from
	 * getdthoperator's (for example "Dish TV" against "Dishtv"), and unmatched labels pass through
	 * unchanged.
	 */
	public String roffername(String operator)
	{
		String rtype="";
		if(operator.equals("Videocon DTH"))
		{
			rtype="Videocon";
		}
		else if(operator.equals("Airtel DTH"))
		{
			rtype="Airtel dth";
		}
		else if(operator.equals("DishTv DTH"))
		{
			rtype="Dish TV";
		}
		else if(operator.equals("SunDirect DTH"))
		{
			rtype="Sun Direct";
		}
		else if(operator.equals("TataSky DTH"))
		{
			rtype="Tata Sky";
		}
		else{
			rtype=operator;
		}
		return rtype;
	}

	@Override
	public void onTaskCompleted(String response, boolean error, int serviceCode, int responsecode) {
		if (serviceCode == 1001) {
			try {
				JSONObject object = new JSONObject(response);
				if (object.getInt("Code") == 0) {
					JSONArray arr = object.getJSONArray("Message");
					JSONObject jsonObject = arr.getJSONObject(0);
					DthCustomerPlanModel model = new DthCustomerPlanModel();
					model.MonthlyRecharge = jsonObject.getString("MonthlyRecharge");
					model.Balance = jsonObject.getString("Balance");
					// The customer name is accepted under either key casing; if neither is
					// present, getString throws and the catch below runs.
					if (jsonObject.has("customerName")) {
						model.customerName = jsonObject.getString("customerName");
					} else      {
						model.customerName = jsonObject.getString("CustomerName");
					}
					model.NextRechargeDate = jsonObject.getString("NextRechargeDate");
					model.status = jsonObject.getString("status");
					model.planname = jsonObject.getString("planname");
					showdialog(model);
				} else {
					Appconstant.Showtoast(getActivity(), object.getString("Message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override 
	public boolean onTouch(View v, MotionEvent event) 
	{ 
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0); 
		return false; 
	} 
 
	/**
	 * Only the send button is given this listener in onCreateView; the address-book branch covers
	 * a picker whose result is handled under request code 1.
	 */
	public void onClick(View view) 
	{
		if (view == btnSend) 
		{
			if (this.Validate()) 
			{	
				// Credentials are read again from preferences at send time rather than taken from
				// onCreateView.
				String loginUser = prefs.getString("username", "");
				password = prefs.getString("password", "");
				opcode = OPERATOR_CODE[spinner.getSelectedItemPosition()];
				nORs = "N";
				servicetype = "3";
				String dthNumber = txtCNumber.getText().toString();
				String rechargeAmount = txtAmount.getEditableText().toString();
				// The timestamp is the last field of the GPRS message, which gives each request a
				// distinct value.
				long ts = System.currentTimeMillis();
				// The input fields are cleared as soon as the values are captured, before either
				// transport starts.
				txtCNumber.setText("");
				txtAmount.setText("");
				if (webservice.equals("GPRS"))
				{
			    // Colon-separated fields, for example
			    // "15:100:1234567890:N:3:<ts>:<password>&mob=<user>" for Airtel, amount 100, with
			    // nORs fixed at "N" and servicetype at "3".
			    String message = opcode+":"+rechargeAmount+":"+dthNumber+":"+nORs+":"+servicetype+":"+ts;
					message += ":"+password;

					message += "&mob="+loginUser;
			    String loginUrl = Recharge_URLs.URL+"swb/GprsWebLogin.aspx?";
				// Without a network, nothing is sent and the captured inputs stay cleared.
				if (app.isNetworkAvailable()) 
				{
					String requestUrl = app.generateGetUrl(loginUrl,message);
				    title = "DTH Recharge";
				    this.threadTask(requestUrl);
				}
				else
				{
					Toast.makeText(getActivity(), NoInternetError, Toast.LENGTH_LONG).show();
				}
					
				}
				else
				{
					// Any webservice value other than "GPRS", including the empty default, takes
					// the SMS path: keyword then fields separated by spaces, without password or
					// username.
					Date date =  new Date();
					long ts1 =  date.getTime();
			    String smsText = keyword+" "+opcode+" "+rechargeAmount+" "+dthNumber+" "+nORs+" "+servicetype+" "+ts1;
			    this.threadMsg(gateway, smsText);
				}

			}
			
		} 
		else if (view == btnAddressbook) 
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			startActivityForResult(intent, 1);		
		}		

	} 
	
	/**
	 * Shows a progress dialog, sends the SMS on a worker thread and reports through the Handler:
	 * what 0 means sent, what 1 means failure and shows a toast. The SMS always goes to the
	 * gateway field.
	 */
	private void threadMsg(String number,final String msg) {
		      
		        dialog = ProgressDialog.show(getActivity(), Recharge_URLs.appName,"Processing...", true);
		       
		        final Handler handler = new Handler(){
		            @Override    
		            public void handleMessage(Message msg) {
		                // process incoming messages here
		            	if (dialog != null && dialog.isShowing()) {
		    				dialog.dismiss();
		    		    }
		            	if (msg.what == 1)
		            		Toast.makeText(getActivity(), "Message not sent.", Toast.LENGTH_LONG).show();
		            }
		        };
		         
		        callMSG = new Thread(){
		        	
		            public void run() {
		            	
		            try {
		            			SMSsender.sendSMS(gateway, msg);
		    					try {
		    						// The success signal waits two seconds after sendSMS returns,
		    						// which keeps the progress dialog up for that time.
		    						Thread.sleep(2*1000);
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
	 * Runs the GET on a worker thread, stores the reply in result and lets the Handler on the main
	 * thread open ResultScreen with title and result.
	 */
	private void threadTask(final String address) {
		      
		        dialog = ProgressDialog.show(getActivity(), Recharge_URLs.appName,"Processing...", true);
		        final Handler handler = new Handler(){
		            @Override    
		            public void handleMessage(Message msg) {
		                // process incoming messages here
		            	if (dialog != null && dialog.isShowing()) {
		    				dialog.dismiss();
		    		    }
		            	// If the fragment has been detached by the time the reply arrives, the
		            	// dialog is still dismissed but no screen is opened.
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
		        callService = new Thread(){
		        	
		            public void run() {
		            	
		            try {
		                // result must be set before the message is sent, because the Handler reads
		                // the field and does not get it in the Message.
		                result = sendMessage(address);
		            	handler.sendEmptyMessage(0);
		            	} catch (Exception e) {
		    			}
		            }
		        };
		        callService.start();
		    }
		    
		    /**
		     * Returns the whole response body with each line ending in "\n", or NoInternetError if
		     * any step throws, so callers always get a string to display.
		     */
		    private String sendMessage(String serviceUrl)
			{
				// the URL carries the password, so it is not logged
				Log.d("SV - Precharge", "Sending request");
				
				
				String sr = "";
				try
				{
					URL obj = new URL(serviceUrl);
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();

					// optional default is GET

					con.setRequestMethod("GET");

					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					StringBuilder response = new StringBuilder();

					while ((sr = in.readLine()) != null)
					{
						response.append(sr+"\n");
					}

					//print result
					Log.d("SB", "" + response.toString());

					return response.toString();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					sr = NoInternetError;
				}

				return sr;
			}

	
	/**
	 * Checks number, then amount, then operator, and stops at the first failure so only one toast
	 * is shown.
	 */
	private boolean Validate()
	{
		boolean result = true;
		if (txtCNumber.getText().toString().length() == 0) 
		{
			result = false;
			Toast.makeText(getActivity(), "Please Enter DTH Number", Toast.LENGTH_LONG).show();
		}
		else if (txtAmount.getText().toString().length() == 0) 
		{
			result = false;
			Toast.makeText(getActivity(), "Please Enter Amount", Toast.LENGTH_LONG).show();
		}
		else if (spinner.getSelectedItemPosition() == 0) 
		{
			result = false;
			Toast.makeText(getActivity(), "Please Select Operator", Toast.LENGTH_SHORT).show();
		} 
		return result;
	}
	
	/**
	 * Request 122 brings back a plan price from DthOfferActivity; request 1 brings back a picked
	 * contact whose number is normalised into the DTH field.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 122){
			if(resultCode == Activity.RESULT_OK){
				// Concatenating with "" turns a missing price into the text "null" rather than
				// failing.
				txtAmount.setText(""+data.getExtras().getString("price"));
			}
          }
		else if (requestCode == 1) 
		{
		
			          // check whether the result is ok
			          if (resultCode == Activity.RESULT_OK) {
			              // Check for the freshly picked contact
			              if (data != null) {
			                  // get the contact details
			                  Uri uri = data.getData();
			                  String[] projection = null;
			                  String selection = null;
			                  String[] selectionArgs = null;
			                  String sortOrder = null;
			                  // Only the first row of the contact query is read.
			                  Cursor cursor = getActivity().managedQuery(uri, projection, selection, selectionArgs,sortOrder);
			                  cursor.moveToFirst();
			                  // column index of the phone number
			                  int numberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
			                  String number = cursor.getString(numberIndex);
			                  // Only one prefix is removed: a leading "0", or else "+91".
			                  if (number.startsWith("0"))
			                  {
			                  	number = number.substring(1,number.length());
			                  } 
			                  else if (number.startsWith("+91"))
			                  {
			                	number = number.substring(3,number.length());
			                  } 
			                  // Spaces, brackets and dashes are then removed, so "+91 (12)
			                  // 345-678" becomes "12345678".
			                  number = number.replace(" ", "");
			                  number = number.replace("(", "");
			                  number = number.replace(")", "");
			                  number = number.replace("-", "");
			                  txtCNumber.setText(number);
			              }
			          } 
			      }
		
	
	}
}
