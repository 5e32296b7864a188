package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

/**
 * Takes what explorers find. A device is reported before its services.
 */
public interface DescriptionProvider {
	DiscoveryStore getDiscoveryStore();

	void deviceFound(Explorer explorer, Device device);

	/**
	 * DeviceRegistrar drops the routes of the explorer's channels. The device goes once no
	 * explorer or no route is left.
	 */
	void deviceLost(Explorer explorer, Device device);

	/**
	 * DeviceRegistrar ignores this unless deviceFound came first.
	 */
	void serviceFound(Explorer explorer, Description description, Device device);

	void searchComplete(Explorer explorer);
}
