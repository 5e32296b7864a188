package com.ixdavia.party;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the clap score (extra "Score").
 */
public class CongratsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congrats);
		((TextView) findViewById(R.id.textScore)).setText(String.valueOf(getIntent().getIntExtra("Score", 0)));
	}
}
