/*
 * Shows a title and a result string passed in through intent extras, and routes the close button
 * back into the app. Closing when the title is "Change Password" opens the login screen. Any other
 * title closes this screen and opens MainActivity.
 */
package com.priberel.mdrecharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class ResultScreen extends Activity implements View.OnClickListener
{
	TextView lblResult,lblTitle;
	ImageButton btnBack;
	String result,title;
	int changePwd = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resultscreen);
		lblTitle = (TextView)findViewById(R.id.lblTitle);
		lblResult = (TextView)findViewById(R.id.lblResult);
		title = getIntent().getStringExtra("title");
		result = getIntent().getStringExtra("result");
		changePwd = getIntent().getIntExtra("changePwd", 0);
		Log.d(Recharge_URLs.appName, title);
		Log.d(Recharge_URLs.appName, result);
		
		lblTitle.setText(title);
		// A mask of 0 turns off auto-linking, so numbers and addresses in the reply stay plain
		// text.
		lblResult.setAutoLinkMask(0);
		lblResult.setText(result);
		
		btnBack = (ImageButton)findViewById(R.id.btnclose);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		if (v == btnBack)
		{
			// For this title the login screen is started on top, and this screen is not finished.
			if (title.equals("Change Password")) 
			{
				Intent intent = new Intent(ResultScreen.this, Login_Activity.class);
				startActivity(intent);
			}
			else
			{
				Intent i = new Intent(ResultScreen.this, MainActivity.class);
				onBackPressed();
				finish();
				startActivity(i);
			}
		}
	}

}
