package com.amazon.whisperlink.core.android.explorers;

/**
 * A service record found by DNS-SD, named by the service id it announces.
 */
public class AndroidMdnsRecord {
	/**
	 * populateService gives null when this is null or empty.
	 */
	private final String sid;

	public AndroidMdnsRecord(String sid) {
		this.sid = sid;
	}

	public String getSid() {
		return sid;
	}
}
