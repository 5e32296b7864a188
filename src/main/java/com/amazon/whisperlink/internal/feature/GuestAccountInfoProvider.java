package com.amazon.whisperlink.internal.feature;

import com.amazon.whisperlink.service.Device;

/**
 * Feature: guest access for devices without a shared account or household.
 */
public interface GuestAccountInfoProvider {
	boolean connectedPrivately(String channel, Device device);

	boolean hasGuestPrivileges(Device device);

	/**
	 * Queues the device for manual approval.
	 */
	void addNewRequest(Device device);

	/**
	 * Blocks until the device is approved (true) or timeoutMs pass (false).
	 */
	boolean listenForRequest(Device device, long timeoutMs);
}
