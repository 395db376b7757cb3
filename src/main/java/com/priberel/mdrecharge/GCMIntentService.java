/*
 * Receives GCM push messages, saves each message text as a row in the NOTIFICATION table, and
 * shows it as a status-bar notification that opens NotificationStore. The registration,
 * unregistration and error callbacks only log. Each message callback reads the "Notimute"
 * preference into the static notimute field before it calls generateNotification. That order
 * matters because generateNotification reads the field instead of taking it as an argument.
 */
package com.priberel.mdrecharge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.priberel.mdrecharge.Notification.NotificationStore;
import com.priberel.mdrecharge.database.SqlHandler;

public class GCMIntentService extends GCMBaseIntentService {

	@SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";
	/**
	 * Static so that the static generateNotification can share them; message_not holds the text of
	 * the most recently received message.
	 */
	static String message_not, date_not;
	/**
	 * Must be assigned before generateNotification runs, because that method unboxes it to decide
	 * whether to add sound and vibration.
	 */
	static Boolean notimute;
	SqlHandler sqlHandler;
	SharedPreferences prefs;
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
	

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		String message = intent.getExtras().getString("message");
		// Only a non-null "message" extra is stored and notified; any other push payload is logged
		// and otherwise ignored.
		if (message != null) {

			prefs = getSharedPreferences("mdrecharge", MODE_PRIVATE);
			notimute = prefs.getBoolean("Notimute", false);

			message_not = message;

			sqlHandler = new SqlHandler(this);

			// single quotes are doubled so the text stays inside the SQL literal
			String sql="INSERT INTO NOTIFICATION (message) values ('"+ message_not.replace("'", "''") +"')";
			// With message it's done, the statement becomes INSERT INTO NOTIFICATION (message)
			// values ('it''s done').
			sqlHandler.executeQuery(sql);
			Log.d("Message", message_not);
			generateNotification(context, message_not);
		}
	
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// The gcm_deleted string is formatted with the count of deleted messages, and that text is
		// shown instead of a stored message.
		String message = getString(R.string.gcm_deleted, total);
		notimute = getSharedPreferences("mdrecharge", MODE_PRIVATE).getBoolean("Notimute", false);
		generateNotification(context, message);
	
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
	
		return super.onRecoverableError(context, errorId);
	}

	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message) {
		// Static, so it works only through the passed context and the static notimute field.
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	

		Notification notification = new Notification(R.drawable.md_logo,
				message, when);

	

		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context,NotificationStore.class);
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

	

		 NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		 builder.setSmallIcon(R.drawable.md_logo);
		 builder.setContentTitle(title);
		 builder.setContentIntent(intent);
		 builder.setContentText(message);

		

		builder.setAutoCancel(true);

		// The preference defaults to false, so sound and vibration are added unless the user has
		// turned on mute.
		if (!notimute) {

			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}

		// The fixed id 1 makes every new notification replace the previous one rather than
		// stacking.
		notificationManager.notify(1, builder.build());
	}

}
