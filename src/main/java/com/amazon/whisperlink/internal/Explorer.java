package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;

/**
 * Finds devices and services on one kind of network and announces the local ones there.
 */
public interface Explorer {
	/**
	 * May throw NotSupportedException (unchecked) where the network is not supported.
	 */
	void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate listener);

	void stop(boolean shutdownInbound);

	/**
	 * The registrar records this id for each device the explorer finds, for example "mdns".
	 */
	String getExplorerIdentifier();

	/**
	 * The channels whose routes this explorer owns; they are removed from a device it loses, for
	 * example "inet".
	 */
	String[] getAssociatedTransportIdentifiers();

	void makeDiscoverable();

	void stopDiscoverable();

	boolean isDiscoverable();

	void search(boolean active);

	void stopSearch();

	void addDiscoveryRecord(Description description);

	void removeDiscoveryRecord(Description description);

	boolean isExplorerPrivate();

	boolean isEnabled();

	void onNetworkConnected(String connectedNetworkType);

	void onNetworkDisconnected(String disconnectedNetworkType);

	void clearDiscoveredCache();

	void announceDiscoveryRecords(ServiceUpdate listener);

	void reAnnounceDiscoveryRecords(ServiceUpdate listener, boolean removeFirst);
}
