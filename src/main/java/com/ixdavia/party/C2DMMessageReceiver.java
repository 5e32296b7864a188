/*
 * Handles incoming C2DM push messages; any other broadcast action is ignored. A RECEIVE broadcast
 * posts an auto-cancelling notification that opens PortadaActivity. The payload and its arrival
 * time are then stored in the KARAOKEPARTY.CFG preferences.
 */
package com.ixdavia.party;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class C2DMMessageReceiver extends BroadcastReceiver 
{
	@Override
    public void onReceive(Context context, Intent intent) 
    {
		String action = intent.getAction();
		Log.w("C2DM", "Message Receiver called");

		// The constant is compared first, so a null action falls through without an exception.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) 
		{
			Log.w("C2DM", "Received message");
            String payload = intent.getStringExtra("payload");

            // The payload may be null if the broadcast has no such extra; that null is logged and
            // stored as is.
            Log.d("C2DM", "dmControl: payload = " + payload);

			// create the notification
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			int icon = R.drawable.ic_push;
			CharSequence tickerText = "Sing Along";
			Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(context, PortadaActivity.class);
			// Request code 0 with no flags, so every message gets an equal PendingIntent that
			// opens the same activity.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;
			// Fixed id 0 means each new message replaces the earlier notification rather than
			// adding another.
			nm.notify(0, notification);			
			
			// store the C2DM message and the time it was received
	        PreferencesWrapper settings = new PreferencesWrapper(context,context.getSharedPreferences("KARAOKEPARTY.CFG",Context.MODE_PRIVATE));
	        SharedPreferences.Editor editor = settings.edit();
	        // Only the latest message is kept; each arrival overwrites both the payload and the
	        // timestamp.
	        editor.putString("c2dm_message", payload);
	        editor.putLong("c2dm_messageTime", System.currentTimeMillis());
	        editor.commit();        	        		

		}
	}
}
