/*
 * A mutable bag of public fields that the caller sets directly, with no constructor logic,
 * defaults or checks, so any field may be null.
 */
package com.amazon.whisperlink.platform;

import android.content.Context;

/**
 * What an AbstractDialApplicationDescription is made from.
 */
public class DialApplicationDescriptionParameters {
	public String startAction;
	public String stopAction;
	public String dialId;
	public String info;
	public String authorizedDomain;
	public String targetPackage;
	public Context baseContext;
}
