/*
 * Shared constants: a broadcast action name, the extra key for the message, a sender id and a log
 * tag.
 */
package com.priberel.mdrecharge.utilsgcm;

public interface Config {

	static final String DISPLAY_MESSAGE_ACTION =
			"com.priberel.mdrecharge.utilsgcm.DISPLAY_MESSAGE";
	static final String EXTRA_MESSAGE = "message";

	// Google Project Number
	static final String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String TAG = "GCM Android Example";

}
