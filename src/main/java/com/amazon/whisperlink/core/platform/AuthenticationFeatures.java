package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.platform.AccountInfoProvider;

/**
 * Feature: what device authentication needs from the platform.
 */
public interface AuthenticationFeatures {
	AccountInfoProvider getAccountInfoProvider();

	/**
	 * AddRecordTask reaches the store through this feature of the platform manager.
	 */
	AuthDataStorageProvider getAuthDataStorageProvider();
}
