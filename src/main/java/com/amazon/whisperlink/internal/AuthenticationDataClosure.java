package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.util.Log;

// Replaces the stored authentication record for the UUID, logging on failure.
class AuthenticationDataClosure implements Runnable {
    final AuthenticationData authenticationData;

    final String uuid;

    final DeviceAuthenticationRecord record;

    AuthenticationDataClosure(AuthenticationData authenticationData, String str, DeviceAuthenticationRecord deviceAuthenticationRecord) {
        this.authenticationData = authenticationData;
        this.uuid = str;
        this.record = deviceAuthenticationRecord;
    }

    @Override
    public void run() {
        if (!PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().replaceRecord(this.uuid, this.record)) {
            Log.debug("AuthenticationData", "Error trying to replace DeviceAuthenticationRecord in db for " + this.uuid);
        }
    }
}
