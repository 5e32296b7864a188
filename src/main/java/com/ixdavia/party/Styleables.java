package com.ixdavia.party;

/**
 * The attributes read by the app's custom views.
 */
public class Styleables {
	/** ButtonGeneric: index 0 is the button type. */
	public static int[] buttonGeneric = { R.attr.buttonType };
}
