package com.ixdavia.party;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field of the app's forms.
 */
public class EditTextGeneric extends EditText {

	public EditTextGeneric(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getTextValue() {
		return getText().toString();
	}
}
