package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;

import java.util.Map;

/**
 * Lasting store of the authentication records, by device uuid. The boolean results tell whether
 * the store was written.
 */
public interface AuthDataStorageProvider {
	/**
	 * AddRecordTask only logs a false result; it does not retry.
	 */
	boolean addRecord(String uuid, DeviceAuthenticationRecord record);

	boolean replaceRecord(String uuid, DeviceAuthenticationRecord record);

	boolean removeRecord(String uuid);

	Map<String, DeviceAuthenticationRecord> getAllEntries();
}
