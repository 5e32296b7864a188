/*
 * Tells the description provider that a device is lost, for each remote device the registrar knows
 * that has a route on at least one of the explorer's channels.
 */
package com.amazon.whisperlink.internal.util;

import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;

import org.apache.thrift.TException;

public class DiscoveryUtil {
	private static final String TAG = "DiscoveryUtil";

	private DiscoveryUtil() {
	}

	/**
	 * Reports lost every known remote device that has a route of one of the explorer's channels.
	 */
	public static void disableDiscoveredDevices(Explorer explorer, DescriptionProvider provider, Registrar.Iface registrar) {
		// Without a registrar to ask or a provider to tell, the call does nothing.
		if (registrar == null || provider == null) {
			return;
		}
		try {
			List<Device> devices = registrar.getKnownDevices(null);
			for (Device device : devices) {
				// A device without routes cannot match any channel, and the local device is never
				// reported lost.
				if (device.routes == null || WhisperLinkUtil.isLocalDevice(device)) {
					continue;
				}
				for (String channel : explorer.getAssociatedTransportIdentifiers()) {
					if (device.routes.containsKey(channel)) {
						provider.deviceLost(explorer, device);
						// Stops at the first matching channel, so a device routed on several of
						// the explorer's channels is reported once.
						break;
					}
				}
			}
		} catch (TException e) {
			// A failed query is only logged, and devices already reported before the failure stay
			// reported.
			Log.error(TAG, "Can't find known devices", e);
		}
	}
}
