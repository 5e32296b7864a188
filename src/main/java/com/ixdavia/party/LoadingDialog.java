package com.ixdavia.party;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

/**
 * Dialog shown while work runs: a spinner and a message.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Activity activity, int message) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loadingdialog);
		((TextView) findViewById(R.id.loadingText)).setText(message);
		setCancelable(false);
	}
}
