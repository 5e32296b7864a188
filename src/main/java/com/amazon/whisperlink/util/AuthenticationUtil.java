/*
 * Checks whether a described service can serve a caller's version, and returns the failure result
 * otherwise.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.Description;

public class AuthenticationUtil {
	private static final String TAG = "AuthenticationUtil";

	private AuthenticationUtil() {
	}

	/**
	 * Null when the service exists and serves this version, else the failure to report.
	 */
	public static AuthResult checkServiceDescription(Description sd, int serviceVersion) {
		if (sd == null) {
			Log.error(TAG, "No such service on this device");
			return new AuthResult(AuthResultCode.UNKNOWN_FAILURE, 0);
		}
		// A version below minSupportedVersion fails. When no minimum is set, any version passes.
		if (sd.isSetMinSupportedVersion() && serviceVersion < sd.minSupportedVersion) {
			Log.error(TAG, "Version " + serviceVersion + " of " + sd.sid + " is no longer supported");
			return new AuthResult(AuthResultCode.UNKNOWN_FAILURE, 0);
		}
		return null;
	}
}
