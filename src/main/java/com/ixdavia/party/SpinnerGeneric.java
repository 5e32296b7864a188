package com.ixdavia.party;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Country picker of the sign-up form.
 */
public class SpinnerGeneric extends Spinner {

	public SpinnerGeneric(Context context, AttributeSet attrs) {
		super(context, attrs);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.countries,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	public int getSelectedIndex() {
		return getSelectedItemPosition();
	}
}
