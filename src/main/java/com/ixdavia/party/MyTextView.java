package com.ixdavia.party;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the app's layouts.
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
