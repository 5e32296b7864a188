/*
 * Stand-in for the Leonids particle system under its shrunk name (the library can't be had
 * here): it draws no particles, it only logs its calls.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.util.Log;

public class c {

	public c(Activity activity, byte b) {
	}

	/** Set up */
	public void a() {
		Log.d("particles", "set up");
	}

	/** Emit at a point */
	public void a(int x, int y) {
		Log.d("particles", "emit at " + x + "," + y);
	}

	/** Stop */
	public void b() {
		Log.d("particles", "stop");
	}
}
