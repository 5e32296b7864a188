package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.android.explorers.util.NetworkUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

/**
 * The mDNS explorer: {@link JmdnsManager} announces the local device (its device manager
 * service, with the "inet" route's port) on the Wi-Fi or Ethernet network and finds the others,
 * which get an "inet" route. With an account hint it searches that hint's subtype only.
 */
public class JmdnsExplorer implements Explorer {
	/**
	 * 5000 ms polled every 20 ms gives at most 250 checks before giving up.
	 */
	private static final long WAIT_MS = 5000;
	private static final long POLL_MS = 20;

	private final Context context;
	private final JmdnsManager manager;
	private DescriptionProvider provider;
	private Registrar.Iface registrar;

	public JmdnsExplorer(Context context) {
		this.context = context;
		manager = new JmdnsManager(context, this);
	}

	/**
	 * Starts JmDNS, which then registers the local device and searches, and waits (up to 5 s)
	 * until it runs; ignored while the network is not connected.
	 */
	@Override
	public synchronized void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate listener) {
		// Kept so that onNetworkConnected can restart JmDNS later. Before start, that call does
		// nothing.
		this.provider = provider;
		this.registrar = registrar;
		startManager();
	}

	private void startManager() {
		manager.start(provider, registrar, isAccountSearch());
		// Waits only while Wi-Fi or Ethernet is connected; otherwise it returns without waiting.
		if (NetworkUtil.isWifiOrEthernetConnected(context)) {
			awaitStarted(true);
		}
	}

	/**
	 * Stops JmDNS and waits (up to 5 s) until it is closed.
	 */
	@Override
	public void stop(boolean shutdownInbound) {
		// Unlike onNetworkDisconnected, this waits for JmDNS to close.
		manager.stop();
		awaitStarted(false);
	}

	private void awaitStarted(boolean started) {
		long end = System.currentTimeMillis() + WAIT_MS;
		try {
			// On timeout it returns silently, so callers cannot tell a timeout from success.
			while (manager.isStarted != started && System.currentTimeMillis() < end) {
				Thread.sleep(POLL_MS);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait early and keeps the flag set.
			Thread.currentThread().interrupt();
		}
	}

	private static boolean isAccountSearch() {
		return !StringUtil.isEmpty(AndroidMdnsUtil.getAccountHint());
	}

	@Override
	public String getExplorerIdentifier() {
		return "mdns";
	}

	@Override
	public String[] getAssociatedTransportIdentifiers() {
		return new String[] {"inet"};
	}

	@Override
	public void makeDiscoverable() {
		// Only the device manager service description is announced.
		manager.addDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
	}

	@Override
	public void stopDiscoverable() {
		manager.removeDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
	}

	@Override
	public boolean isDiscoverable() {
		// True only while JmDNS runs and the manager holds a lastUpdatedDevice.
		return manager.isStarted && manager.lastUpdatedDevice != null;
	}

	@Override
	public void search(boolean active) {
		// The account hint is read again on each call, so a changed hint applies to the next
		// search.
		manager.search(isAccountSearch());
	}

	@Override
	public void stopSearch() {
		manager.stopSearch();
	}

	@Override
	public void addDiscoveryRecord(Description description) {
		manager.addDiscoveryRecord(description);
	}

	@Override
	public void removeDiscoveryRecord(Description description) {
		manager.removeDiscoveryRecord(description);
	}

	@Override
	public boolean isExplorerPrivate() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public synchronized void onNetworkConnected(String connectedNetworkType) {
		// Restarts only if start has already supplied a provider.
		if (provider != null) {
			startManager();
		}
	}

	@Override
	public void onNetworkDisconnected(String disconnectedNetworkType) {
		// Stops without waiting for JmDNS to close.
		manager.stop();
	}

	@Override
	public void clearDiscoveredCache() {
		manager.clearDiscoveredCache();
	}

	@Override
	public void announceDiscoveryRecords(ServiceUpdate listener) {
		makeDiscoverable();
	}

	@Override
	public void reAnnounceDiscoveryRecords(ServiceUpdate listener, boolean removeFirst) {
		// With removeFirst, the record is withdrawn before it is announced again.
		if (removeFirst) {
			stopDiscoverable();
		}
		makeDiscoverable();
	}
}
