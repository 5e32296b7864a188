/*
 * Stand-in (outside service that can't be had): the account sign-in of the platform, which would
 * prove that two devices share a household or an account. This device is signed in to no account:
 * it has no proof to give (null) and no proof of another device matches.
 */
package com.amazon.whisperlink.port.android;

import com.amazon.whisperlink.platform.AccountInfoProvider;

public class NoAccountInfoProvider implements AccountInfoProvider {

	@Override
	public String generateEncryptedHouseholdInfo(String initiatorKey, String responderKey, long nonce) {
		return null;
	}

	@Override
	public String generateEncryptedAccountInfo(String initiatorKey, String responderKey, long nonce) {
		return null;
	}

	@Override
	public boolean sameHousehold(String value, String initiatorKey, String responderKey, long nonce) {
		return false;
	}

	@Override
	public boolean sameAccount(String value, String initiatorKey, String responderKey, long nonce) {
		return false;
	}
}
