/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7 can't be had here): an
 * Activity whose support action bar wraps the platform action bar of its theme.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null && getActionBar() != null)
			supportActionBar = new ActionBar(getActionBar());
		return supportActionBar;
	}
}
