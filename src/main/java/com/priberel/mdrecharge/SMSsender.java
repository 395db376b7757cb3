/*
 * Sends one plain text message through the default SmsManager, without sent or delivery callbacks.
 */
package com.priberel.mdrecharge;

import android.telephony.SmsManager;

public class SMSsender {

	public static void sendSMS(String phnNo, String smsMsg)
	{
		
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(phnNo, null, smsMsg, null, null);
	}
}
