package com.amazon.whisperlink.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Security;

public class WhisperLinkUtil {
	/** Authentication level of a record made over the internal route, and of LOCAL services. */
	private static final int ACCOUNT_LEVEL = 1337;
	private static final String DEVICE_MANAGER_SID = "amzn.dmgr";
	private static final Description DEVICE_MANAGER_DESCRIPTION = new Description();

	static {
		DEVICE_MANAGER_DESCRIPTION.sid = DEVICE_MANAGER_SID;
		DEVICE_MANAGER_DESCRIPTION.accessLevel = AccessLevel.ALL.getValue();
		DEVICE_MANAGER_DESCRIPTION.setVersion((short) 1);
	}

	private WhisperLinkUtil() {
	}

	/**
	 * A copy of the local device, with copies of its routes when includeRoutes is true; null
	 * when no platform runs.
	 */
	public static Device getLocalDevice(boolean includeRoutes) {
		PlatformCoreManager platform = PlatformCoreManager.getPlatform();
		if (platform == null || platform.getLocalDevice() == null) {
			return null;
		}
		Device device = new Device(platform.getLocalDevice());
		if (!includeRoutes) {
			device.routes = null;
		}
		return device;
	}

	public static String getLocalDeviceUUID() {
		Device device = getLocalDevice(false);
		return device == null ? null : device.uuid;
	}

	public static boolean serviceRequiresVerification(Description sd) {
		return (sd.security & Security.VALIDATED.getValue()) != 0;
	}

	/**
	 * Service level encryption only: EXTERNAL_ENCRYPTION is the channel's own encryption and does
	 * not count.
	 */
	public static boolean serviceRequiresEncryption(Description sd) {
		return (sd.security & Security.SERVICE_ENCRYPTION.getValue()) != 0;
	}

	/**
	 * The lowest authentication level (0, 100, 1000 or 1337) a client needs for the service: a
	 * LOCAL service is for this device only, any other is open to all.
	 */
	public static int getLowestAuthenticationLevel(Description sd) {
		return sd.accessLevel == AccessLevel.LOCAL.getValue() ? ACCOUNT_LEVEL : 0;
	}

	/**
	 * The "key:value,..." data a token for the service must carry; "" when none.
	 */
	public static String buildVerificationData(Description sd) {
		return serviceRequiresVerification(sd) ? "sid:" + sd.sid : "";
	}

	/**
	 * This port signs no application, so the verification data never carries "aa".
	 */
	public static boolean serviceRequiresAmazonSigning(Description sd) {
		return false;
	}

	public static String printDeviceUuid(Device device) {
		return device == null ? "null" : device.uuid;
	}

	/**
	 * The service with the filter's sid among those hosted here, or null.
	 */
	public static Description quickDescriptionLookup(DescriptionFilter filter) {
		PlatformCoreManager platform = PlatformCoreManager.getPlatform();
		if (platform == null || filter == null) {
			return null;
		}
		for (Description description : platform.getLocalServices()) {
			if (StringUtil.sameString(description.sid, filter.sid)) {
				return description;
			}
		}
		return null;
	}

	public static boolean isLocalDevice(String uuid) {
		return uuid != null && uuid.equals(getLocalDeviceUUID());
	}

	public static boolean isLocalDevice(Device device) {
		return device != null && isLocalDevice(device.uuid);
	}

	/**
	 * The device manager service: the one service announced for the whole device.
	 */
	public static Description getDeviceManagerServiceDescription() {
		return DEVICE_MANAGER_DESCRIPTION;
	}

	public static boolean isDeviceManagerService(Description description) {
		return description != null && DEVICE_MANAGER_SID.equals(description.sid);
	}
}
