package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.List;

/**
 * What discovery knows of this device's services and of the devices found.
 */
public interface DiscoveryStore {
	/**
	 * The local services other devices may reach (not AccessLevel.LOCAL).
	 */
	List<Description> getPublicServicesOnLocalDevice();

	/**
	 * Marks every device found by this explorer as gone.
	 */
	void disableAllDevices(Explorer explorer);

	/**
	 * A short hash that changes whenever the local services change.
	 */
	String getLocalSnapshotHash();

	/**
	 * Files the current public local services under the current snapshot hash. In DeviceRegistrar,
	 * earlier hashes stay.
	 */
	void addSelfToHashServiceMap();
}
