package com.amazon.whisperlink.core.android.explorers.util;

import com.amazon.whisperlink.core.android.explorers.AndroidMdnsRecord;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * DNS-SD names and TXT records of WhisperLink services. The TXT keys are those
 * AndroidWifiP2pExplorer writes: n (friendly name), u (uuid), t (device type), a (access level),
 * v (version), dpv (1); over TCP also sp, the secure port of the "inet" route.
 */
public class AndroidMdnsUtil {
	/** Separates sid, uuid, snapshot hash and sequence in a service name. */
	public static final String NAME_SEPARATOR = "|";
	/**
	 * Sequences stay in 0..999.
	 */
	private static final int MAX_SEQUENCE = 1000;
	private static final int MAX_FRIENDLY_NAME_SIZE = 20;
	private static final String SECURE_PORT_KEY = "sp";

	private AndroidMdnsUtil() {
	}

	public static int createRandomSequence() {
		return EncryptionUtil.randomGenerator.nextInt(MAX_SEQUENCE);
	}

	public static int getNextSequence(int sequence) {
		// Wraps around, so 999 is followed by 0.
		return (sequence + 1) % MAX_SEQUENCE;
	}

	/**
	 * The local device's account hint, or null.
	 */
	public static String getAccountHint() {
		Device device = WhisperLinkUtil.getLocalDevice(false);
		return device == null ? null : device.getAccountHint();
	}

	/**
	 * "sid|uuid|snapshotHash|sequence". A DNS label holds at most 63 bytes.
	 */
	public static String compileAvahiServiceName(String sid, String uuid, String snapshotHash, int sequence) {
		// Nothing here checks or truncates the 63-byte limit.
		return sid + NAME_SEPARATOR + uuid + NAME_SEPARATOR + snapshotHash + NAME_SEPARATOR + sequence;
	}

	/**
	 * The TXT record of a service of the device; a map the caller may change.
	 */
	public static Map<String, String> compileAvahiTxtRecordPairs(String protocol, String channel, Device device, Description description) {
		Map<String, String> txt = new HashMap<String, String>();
		String name = device.getFriendlyName() == null ? "" : device.getFriendlyName();
		// A null name becomes "". Longer names keep their first 20 chars, so a 25-char name loses
		// 5.
		txt.put("n", name.substring(0, Math.min(name.length(), MAX_FRIENDLY_NAME_SIZE)));
		txt.put("u", device.getUuid());
		// t, a and v are decimal strings, read back by parseInt and parseShort in populateDevice
		// and populateService.
		txt.put("t", String.valueOf(device.getDeviceType()));
		txt.put("a", String.valueOf(description.getAccessLevel()));
		txt.put("v", String.valueOf(description.getVersion()));
		txt.put("dpv", String.valueOf(1));
		Route inet = device.getRoutes() == null ? null : device.getRoutes().get("inet");
		// sp is written only for "tcp", and only when the inet route has a secure port set.
		if ("tcp".equals(protocol) && inet != null && inet.isSetSecurePort()) {
			txt.put(SECURE_PORT_KEY, String.valueOf(inet.getSecurePort()));
		}
		return txt;
	}

	/**
	 * The device a TXT record describes, reached on channel by route (which gets the secure port
	 * when the record has one); null when the record has no uuid or bad numbers.
	 */
	public static Device populateDevice(Map<String, String> txt, String channel, Route route, AndroidMdnsRecord record) {
		// A uuid is required; the other keys may be missing.
		if (txt == null || StringUtil.isEmpty(txt.get("u"))) {
			return null;
		}
		try {
			Device device = new Device();
			device.uuid = txt.get("u");
			device.friendlyName = txt.get("n");
			// A missing t leaves deviceType at its default.
			if (!StringUtil.isEmpty(txt.get("t"))) {
				device.deviceType = Integer.parseInt(txt.get("t"));
			}
			if (!StringUtil.isEmpty(txt.get(SECURE_PORT_KEY))) {
				// The caller's route object itself gains the secure port.
				route.setSecurePort(Integer.parseInt(txt.get(SECURE_PORT_KEY)));
			}
			// The device gets only this one channel's route.
			device.routes = new HashMap<String, Route>();
			device.routes.put(channel, route);
			return device;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The service a TXT record describes; null when the record has no sid or bad numbers.
	 */
	public static Description populateService(Map<String, String> txt, AndroidMdnsRecord record) {
		if (txt == null || record == null || StringUtil.isEmpty(record.getSid())) {
			return null;
		}
		try {
			Description description = new Description();
			description.sid = record.getSid();
			if (!StringUtil.isEmpty(txt.get("a"))) {
				description.accessLevel = Integer.parseInt(txt.get("a"));
			}
			if (!StringUtil.isEmpty(txt.get("v"))) {
				// v must fit a short; "40000" throws and makes the result null.
				description.setVersion(Short.parseShort(txt.get("v")));
			}
			return description;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
