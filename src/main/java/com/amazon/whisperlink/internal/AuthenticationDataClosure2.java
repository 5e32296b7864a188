package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.util.Log;

// Adds the authentication record for the UUID to storage, logging on failure.
class AuthenticationDataClosure2 implements Runnable {
    final AuthenticationData authenticationData;

    final String uuid;

    final DeviceAuthenticationRecord record;

    AuthenticationDataClosure2(AuthenticationData authenticationData, String str, DeviceAuthenticationRecord deviceAuthenticationRecord) {
        this.authenticationData = authenticationData;
        this.uuid = str;
        this.record = deviceAuthenticationRecord;
    }

    @Override
    public void run() {
        if (!PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().addRecord(this.uuid, this.record)) {
            Log.debug("AuthenticationData", "Error trying to write DeviceAuthenticationRecord to db for " + this.uuid);
        }
    }
}
