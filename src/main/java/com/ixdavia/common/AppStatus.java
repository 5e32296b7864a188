package com.ixdavia.common;

/**
 * Whether the app is in the foreground.
 */
public class AppStatus {
	public boolean inForeground = false;
}
