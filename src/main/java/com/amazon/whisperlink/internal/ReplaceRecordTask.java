/*
 * Captures a UUID and a new record when built, and overwrites the stored entry for that UUID only
 * when run is called.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.util.Log;

// Replaces the stored authentication record for the UUID, logging on failure.
class ReplaceRecordTask implements Runnable {
    final AuthenticationData authenticationData;

    final String uuid;

    final DeviceAuthenticationRecord record;

    ReplaceRecordTask(AuthenticationData authenticationData, String uuid, DeviceAuthenticationRecord record) {
        this.authenticationData = authenticationData;
        this.uuid = uuid;
        this.record = record;
    }

    @Override
    public void run() {
        // The provider is looked up through AuthenticationFeatures on every run. If replaceRecord
        // returns false, the failure is only logged at debug level and run still completes
        // normally.
        if (!PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().replaceRecord(this.uuid, this.record)) {
            Log.debug("AuthenticationData", "Error trying to replace DeviceAuthenticationRecord in db for " + this.uuid);
        }
    }
}
