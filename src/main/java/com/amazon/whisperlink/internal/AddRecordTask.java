/*
 * Captures one UUID and record when built, and does the storage write only when run is called, so
 * the caller decides when the write happens.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.util.Log;

// Adds the authentication record for the UUID to storage, logging on failure.
class AddRecordTask implements Runnable {
    final AuthenticationData authenticationData;

    final String uuid;

    final DeviceAuthenticationRecord record;

    AddRecordTask(AuthenticationData authenticationData, String uuid, DeviceAuthenticationRecord record) {
        this.authenticationData = authenticationData;
        this.uuid = uuid;
        this.record = record;
    }

    @Override
    public void run() {
        // The storage provider is looked up again on each run through the platform manager's
        // AuthenticationFeatures. A false result is only logged at debug level, so the caller
        // never learns that the write failed.
        if (!PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().addRecord(this.uuid, this.record)) {
            Log.debug("AuthenticationData", "Error trying to write DeviceAuthenticationRecord to db for " + this.uuid);
        }
    }
}
