package com.ixdavia.helpers;

import android.app.Activity;
import android.util.Log;

/**
 * Event tracking. The analytics service is not part of this build: events are logged.
 */
public class Analytics {
	public static void trackEvent(String event, Activity activity) {
		Log.i("Analytics", event + " (" + activity.getClass().getSimpleName() + ")");
	}
}
