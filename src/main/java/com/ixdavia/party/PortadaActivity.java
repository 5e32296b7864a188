package com.ixdavia.party;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdavia.common.AppState;
import com.ixdavia.helpers.DialogHelper;

/**
 * The first screen: log in or sign up.
 */
public class PortadaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogHelper.setupActivity(this, true);
		// Closed by LoginActivity once the user is in
		AppState.entryActivity = this;
		setContentView(R.layout.portada);

		findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openLogin(false);
			}
		});
		findViewById(R.id.buttonSignup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openLogin(true);
			}
		});
	}

	private void openLogin(boolean registerScreen) {
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("IsRegisterScreen", registerScreen);
		startActivityForResult(i, 0);
	}
}
