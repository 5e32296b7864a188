package com.amazon.whisperlink.platform.authentication;

/**
 * The secret shared with one device and the highest authentication level it was granted (0, 100
 * guest, 1000 household or 1337 account).
 */
public class DeviceAuthenticationRecord {
	/**
	 * PreferencesAuthDataStorageProvider stores this as the last comma-separated field, so it may
	 * itself contain commas.
	 */
	public String secret;
	public int highestLevel;
	/** True when this device made the secret (it answered the authentication). */
	public boolean createdLocally;

	public DeviceAuthenticationRecord(String secret, int highestLevel, boolean createdLocally) {
		this.secret = secret;
		this.highestLevel = highestLevel;
		this.createdLocally = createdLocally;
	}
}
