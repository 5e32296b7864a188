/*
 * Captures a UUID when built and deletes that UUID's stored record only when run is called.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.util.Log;

// Removes the stored authentication record for the UUID, logging on failure.
class RemoveRecordTask implements Runnable {
    final AuthenticationData authenticationData;

    final String uuid;

    RemoveRecordTask(AuthenticationData authenticationData, String uuid) {
        this.authenticationData = authenticationData;
        this.uuid = uuid;
    }

    @Override
    public void run() {
        // The storage provider is fetched fresh on each run. A false result is logged at debug
        // level and not retried or reported to the caller.
        if (!PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().removeRecord(this.uuid)) {
            Log.debug("AuthenticationData", "Error trying to remove DeviceAuthenticationRecord in db for " + this.uuid);
        }
    }
}
