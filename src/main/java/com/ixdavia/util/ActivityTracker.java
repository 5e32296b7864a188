package com.ixdavia.util;

import android.app.Activity;
import android.util.Log;

/**
 * Screen tracking. The analytics service is not part of this build: screens are logged.
 */
public class ActivityTracker {
	public void track(Activity activity) {
		Log.i("ActivityTracker", activity.getClass().getSimpleName());
	}
}
