package com.amazon.whisperlink.port.android.feature;

import android.content.Context;

/**
 * Feature: the Android context the platform runs in.
 */
public interface AndroidApplicationContext {
	/**
	 * AndroidPlatform gives the application context here, not the context passed to start.
	 */
	Context getAndroidContext();
}
