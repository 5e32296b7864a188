package com.ixdavia.party;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ixdavia.common.AppState;

/**
 * The screen after log-in: shows who is logged in.
 */
public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		((TextView) findViewById(R.id.textUser)).setText(getString(R.string.loggedinas, AppState.username));
	}
}
