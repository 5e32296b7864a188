package com.amazon.whisperlink.platform;

import org.apache.thrift.TException;

/**
 * Proofs that two devices share a household or an account. The key arguments are always
 * (initiator key, responder key). generate* give null when that level is not available; same*
 * are true exactly when value equals what generate* gives here for the same arguments.
 */
public interface AccountInfoProvider {
	/**
	 * Both ends must pass the keys in the same order and the same nonce, since same* only promises
	 * a match for equal arguments.
	 */
	String generateEncryptedHouseholdInfo(String initiatorKey, String responderKey, long nonce) throws TException;

	String generateEncryptedAccountInfo(String initiatorKey, String responderKey, long nonce) throws TException;

	boolean sameHousehold(String value, String initiatorKey, String responderKey, long nonce) throws TException;

	boolean sameAccount(String value, String initiatorKey, String responderKey, long nonce) throws TException;
}
