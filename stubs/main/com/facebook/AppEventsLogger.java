/*
 * Stand-in for the Facebook SDK's AppEventsLogger (the SDK can't be had here): app events are
 * logged.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String event) {
		// This only logs locally. The SDK's logger sends events to Facebook.
		Log.i("AppEventsLogger", event);
	}
}
