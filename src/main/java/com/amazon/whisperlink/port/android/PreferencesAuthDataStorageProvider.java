/*
 * Each record is kept as a single string value under its device uuid and parsed back on read.
 * Every write uses commit and returns its result, so the caller learns whether the store
 * succeeded. An entry that will not parse is logged and left out of getAllEntries instead of
 * failing the whole read.
 */
package com.amazon.whisperlink.port.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.whisperlink.core.platform.AuthDataStorageProvider;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication records, kept in the application's SharedPreferences: one entry per device
 * uuid, "highestLevel,createdLocally,secret".
 */
public class PreferencesAuthDataStorageProvider implements AuthDataStorageProvider {
	private static final String TAG = "PreferencesAuthDataStorageProvider";
	private final SharedPreferences preferences;

	public PreferencesAuthDataStorageProvider(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Override
	public boolean addRecord(String uuid, DeviceAuthenticationRecord record) {
		// Example: level 1000, made locally, with secret s is stored as "1000,true,s". Writing
		// again under the same uuid overwrites the entry, which is why replaceRecord just calls
		// this method.
		return preferences.edit().putString(uuid, record.highestLevel + "," + record.createdLocally + "," + record.secret).commit();
	}

	@Override
	public boolean replaceRecord(String uuid, DeviceAuthenticationRecord record) {
		return addRecord(uuid, record);
	}

	@Override
	public boolean removeRecord(String uuid) {
		return preferences.edit().remove(uuid).commit();
	}

	@Override
	public Map<String, DeviceAuthenticationRecord> getAllEntries() {
		Map<String, DeviceAuthenticationRecord> records = new HashMap<String, DeviceAuthenticationRecord>();
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			// A limit of 3 keeps any commas inside the secret: "100,false,a,b" splits into "100",
			// "false" and "a,b".
			String[] fields = String.valueOf(entry.getValue()).split(",", 3);
			try {
				// Fewer than three fields or a level that is not a number throws, and the throw is
				// caught below. parseBoolean gives false for anything but "true".
				records.put(entry.getKey(), new DeviceAuthenticationRecord(fields[2], Integer.parseInt(fields[0]), Boolean.parseBoolean(fields[1])));
			} catch (RuntimeException e) {
				Log.warning(TAG, "Unreadable record of " + entry.getKey());
			}
		}
		return records;
	}
}
