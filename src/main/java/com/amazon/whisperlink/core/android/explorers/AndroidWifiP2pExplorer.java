/*
 * Discovers and advertises services over Wi-Fi Direct using DNS-SD service records. The
 * constructor needs the "wfd" external channel, and start hooks the DNS-SD response listeners and
 * a connection listener to it, then publishes each public local service as a local service. search
 * replaces the single service request and triggers discovery. Matching TXT records are parsed on
 * the executor into a Device and Description for the provider. Peer-list changes are compared with
 * the stored MAC set to report lost devices. The started flag is guarded by the instance monitor,
 * while the MAC set is guarded by its own monitor.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.port.android.transport.TWFDSocketFactory;
import com.amazon.whisperlink.port.android.transport.WifiDirectConnectionManager;
import com.amazon.whisperlink.port.android.transport.WifiDirectConnectionManager.WifiDirectPair;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar.Iface;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;

/**
 * This explorer is used to discover services over wifi direct using DNS-SD
 * service records when wfd is available.
 */
public class AndroidWifiP2pExplorer implements Explorer {
	private static final String TAG = "AndroidWifiP2pExplorer";

	/**
	 * In stop, the executor gets up to 2000 ms before it is forced down, and 5000 ms in total.
	 */
	private static final long TOTAL_TIMEOUT = 5000; // Total timeout.
	private static final long TIMEOUT_BEFORE_FORCE = 2000; // Timeout before force stop.
	/**
	 * Thread count passed to executor.initialize on each start.
	 */
	private static final int MAX_EXECUTOR_THREADS = 3;
	/**
	 * Friendly names are cut to this length in the TXT record, so a 25-character name keeps its
	 * first 20 characters.
	 */
	private static final int MAX_FRIENDLY_NAME_SIZE = 20;

	TaskExecutor executor;
	/**
	 * Sampled in the constructor and then updated by the connection callback. A change from true
	 * to false re-issues the search.
	 */
	boolean connected;	// Connected as a wfd client.
	/**
	 * Set on start and reused by onNetworkConnected when it restarts the explorer.
	 */
	DescriptionProvider provider;
	/**
	 * MAC addresses from the last peer list. Access is synchronized on the set itself, not on the
	 * explorer.
	 */
	Set<String> discoveredMacAddrs;

	private DiscoveryStore discoveryStore;

	private WifiDirectConnectionManager connectionManager;
	/**
	 * The only DNS-SD request this explorer keeps. search removes the previous one before adding a
	 * new one.
	 */
	private WifiP2pDnsSdServiceRequest serviceRequest;

	/**
	 * Guarded by the instance monitor. While it is false, search, stopSearch and the record
	 * methods do nothing.
	 */
	private boolean started;

	public AndroidWifiP2pExplorer() {
		TWFDSocketFactory factory = (TWFDSocketFactory) PlatformCoreManager.getPlatform().getExternalChannel(
				"wfd");
		Log.debug(TAG, "wfd factory=" + factory);
		// Without a "wfd" channel the constructor throws a RuntimeException, so no explorer exists
		// without a connection manager.
		if (factory != null) {
			connectionManager = factory.getCommunicationManager();
			connected = connectionManager.isConnected();
            this.discoveredMacAddrs = new HashSet<String>();
            // The executor is created here but gets no threads until start initializes it.
            this.executor = new TaskExecutor(TAG);
            this.started = false;
			Log.debug(TAG, "wfd connected? =" + connected);
		} else {
			throw new RuntimeException("Wifi direct channel not setup.");
		}
	}

	/**
	 * Added to the connection manager in start and removed in stop, so its callbacks only arrive
	 * while started.
	 */
	private final WifiDirectConnectionManager.WFDListener mWFDListener =
		new WifiDirectConnectionManager.WFDListener() {
		@Override
		public void setEnabled(boolean enable) {
			// Enabling routes to onNetworkConnected, which restarts a stopped explorer. Disabling
			// routes to onNetworkDisconnected, which reports every non-local known device as lost.
			if (enable) {
				onNetworkConnected("wfd");
			} else {
				onNetworkDisconnected("wfd");
			}
		}

		@Override
		public void peersAvailable(WifiP2pDeviceList deviceList) {
			// The comparison runs on an executor thread, not on the thread that delivers the peer
			// list.
			executor.execute(new TaskExecutor.Task() {

				@Override
				protected void doRun() {
					// Create new set of addresses.
					Set<String> newAddrList = new HashSet<String>();
					for (WifiP2pDevice device : deviceList.getDeviceList()) {
						newAddrList.add(device.deviceAddress);
					}

					Log.debug(TAG, "all peers=" + newAddrList);
					// Check, is an old device has disappeared?
					Set<String> missingDevices = new HashSet<String>();
					// Comparing and replacing under one lock keeps two peer updates from
					// interleaving. For example, old {A,B} and new {B,C} give missing {A}, and the
					// set becomes {B,C}.
					synchronized (discoveredMacAddrs) {
						for (String addr : discoveredMacAddrs) {
							if (!newAddrList.contains(addr)) {
								missingDevices.add(addr);
							}
						}
						discoveredMacAddrs.clear();
						discoveredMacAddrs.addAll(newAddrList);
					}

					Log.debug(TAG, "lost peers=" + missingDevices);
					if (!missingDevices.isEmpty()) {
						// Called after the lock is released, so the registrar is queried without
						// holding the MAC set.
						devicesLost(missingDevices);
					}
				}
			});
		}

		@Override
		public void deviceUpdated(WifiP2pDevice device) {
			// Do nothing
		}

		@Override
		public synchronized void connected(boolean status, String groupOwnerAddress) {
			Log.debug(TAG, "old connected=" + connected + ", new connected=" + status);
			if (connected != status) {
				// Only a true-to-false change acts. It issues a fresh service request and
				// discovery before the flag is updated.
				if (!status) { // wifi p2p disconnected
					search(false);
				}
				connected = status;
			}
		}
	};

	/**
	 * Handle lost device(s)
	 * 
	 * @param missingDevices
	 *            addresses of missing devices
	 */
	final void devicesLost(Set<String> missingDevices) {
		Log.debug(TAG, "devices lost=" + missingDevices);
		RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
		if (registrar != null) {
			try {
				// Every known device is scanned. Only those whose "wfd" route has a hardware
				// address in the missing set are reported lost, so devices without a "wfd" route
				// are left alone.
				List<Device> devs = registrar.getKnownDevices(null);
				for (Device device : devs) {
					Map<String, Route> routes = device.routes;
					if (routes != null) {
						Route route = routes.get("wfd");
						if (route != null) {
							String macAddr = route.hardwareAddr;
							if (!StringUtil.isEmpty(macAddr)
									&& missingDevices.contains(macAddr)) {
								// Unregistered it from Whisperlink devices.
								provider.deviceLost(this, device);
							}
						}
					}
				}
			} catch (TException e) {
				// A registrar failure is only logged, so the lost devices are not reported on this
				// pass.
				Log.error(TAG, "Can't find known devices", e);
			}

		}
	}

	@Override
	public synchronized void start(DescriptionProvider provider,
			Iface registrar, ServiceUpdate listener) {
		Log.debug(TAG, "starting " + TAG);
		if (!started) {
			this.provider = provider;

			// The executor is initialized on every start and shut down in stop, so a restart gets
			// fresh threads.
			executor.initialize(MAX_EXECUTOR_THREADS);

			discoveryStore = provider.getDiscoveryStore();

			WifiDirectPair pair = connectionManager.getWifiDirectPair();
			// With an invalid pair no DNS-SD callbacks are hooked up, yet the explorer is still
			// marked started and the connection listener is still added.
			if (pair.isValid()) {
				pair.manager.setDnsSdResponseListeners(pair.channel, servListener, txtListener);
			} else {
				Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
			}
			connectionManager.addListener(mWFDListener);
			// The flag must be set before announcing, because announceDiscoveryRecords and
			// addDiscoveryRecord do nothing while it is false.
			started = true;
			announceDiscoveryRecords(listener);
		} else {
			Log.debug(TAG, "already started, skip");
		}
	}

	/**
	 * Action listener that only logs the success or failure of a request.
	 */
	public static class EmptyActionListener implements WifiP2pManager.ActionListener {
		private final String successLog;
		private final String failureLog;

		public EmptyActionListener(String success, String failure) {
			this.successLog = success;
			this.failureLog = failure;
		}

		@Override
		public void onSuccess() {
			Log.debug(TAG, successLog);
		}

		@Override
		public void onFailure(int errorCode) {
			Log.debug(TAG, failureLog + ". Reason :" + errorCode);
		}
	}

	@Override
	public synchronized void stop(boolean shutdownInbound) {
		if (started) {
			// Removing the listener first stops new peer tasks from being queued while teardown
			// runs.
			connectionManager.removeListener(mWFDListener);
			WifiDirectPair pair = connectionManager.getWifiDirectPair();
			if (pair.isValid()) {
				// Clears every local service on the channel, detaches the DNS-SD listeners and
				// withdraws this explorer's service request.
				pair.manager.clearLocalServices(pair.channel,
						new EmptyActionListener("success, clear local services",
                        "failure, clear local services"));
				pair.manager.setDnsSdResponseListeners(pair.channel, null, null);
				if (serviceRequest != null) {
					pair.manager.removeServiceRequest(pair.channel, serviceRequest,
							new EmptyActionListener("success, remove service request", "failure, remove service request"));
				}
			} else {
				Log.debug(TAG, "Invalid wifi direct pair=" + pair);
			}
			// Blocks the caller while the executor drains, for up to the total timeout.
			executor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);

			started = false;
		} else {
			Log.debug(TAG, "already stopped, skip");
		}
	}

	@Override
	public String getExplorerIdentifier() {
		return "wfd";
	}

	@Override
	public String[] getAssociatedTransportIdentifiers() {
		return new String[] {"wfd"};
	}

	@Override
	public void makeDiscoverable() {
	}

	@Override
	public void stopDiscoverable() {
	}

	@Override
	public boolean isDiscoverable() {
		// Reported by the connection manager; makeDiscoverable and stopDiscoverable change nothing
		// here.
		return connectionManager.isDiscoveryStarted();
	}

	@Override
	public synchronized void search(boolean active) {
		// The active argument is not read, and nothing happens when the explorer is not started.
		if (started) {
			Log.info(TAG, "starting wifi p2p searching");
			WifiDirectPair pair = connectionManager.getWifiDirectPair();
			if (pair.isValid()) {
				WifiP2pManager mgr = pair.manager;
				Channel channel = pair.channel;
				// The old request is withdrawn before a new one is added, so repeated searches
				// don't pile up requests.
				if (serviceRequest != null) {
					mgr.removeServiceRequest(channel, serviceRequest, new EmptyActionListener("success, remove service request",
							"failure, remove service request"));
				}
				serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
				mgr.addServiceRequest(channel, serviceRequest,
						new EmptyActionListener("success, add service request", "failure, add service request"));
				// Starts the DNS-SD query for the requests registered on this channel. Results
				// arrive through txtListener and servListener.
				mgr.discoverServices(channel,
						new EmptyActionListener("success, discover services", "failure, discover services"));
			} else {
				Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
			}
		}
	}

	@Override
	public synchronized void stopSearch() {
		if (started) {
			WifiDirectPair pair = connectionManager.getWifiDirectPair();
			if (pair.isValid()) {
				// Clears every service request on the channel. searchComplete is only signalled
				// when the pair is valid.
				pair.manager.clearServiceRequests(pair.channel,
						new EmptyActionListener("success, clear service requests", "failure, clear service requests"));
				provider.searchComplete(this);
			} else {
				Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
			}
		}
	}

	@Override
	public synchronized void addDiscoveryRecord(Description description) {
		if (started) {
			Log.debug(TAG, "add discovery record=" + description.getSid());
			// Built from the local device and the description, then registered as a local service.
			WifiP2pDnsSdServiceInfo serviceInfo = createServiceInfo(description);
			WifiDirectPair pair = connectionManager.getWifiDirectPair();
			if (pair.isValid()) {
				pair.manager.addLocalService(pair.channel, serviceInfo,
						new EmptyActionListener("succsss, add local service=" + description, "failure, add local service=" + description));
			} else {
				Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
			}
		}
	}

	private WifiP2pDnsSdServiceInfo createServiceInfo(Description description) {
		Device device = WhisperLinkUtil.getLocalDevice(false);

		// The TXT record holds the short keys n, u, t, a, v and dpv.
		Map<String, String> deviceRecord = new HashMap<String, String>(6);

		int nameSize = device.getFriendlyName().length();
		if (nameSize > MAX_FRIENDLY_NAME_SIZE) {
			nameSize = MAX_FRIENDLY_NAME_SIZE;
		}

		deviceRecord.put("n", device.getFriendlyName().substring(0, nameSize));
		deviceRecord.put("u", device.getUuid());
		deviceRecord.put("t", String.valueOf(device.getDeviceType()));
		deviceRecord.put("a", String.valueOf(description.getAccessLevel()));
		deviceRecord.put("v", String.valueOf(description.getVersion()));
		// The dpv value is always 1.
		deviceRecord.put("dpv", String.valueOf(1));

		Log.debug(TAG, "device record pairs=" + deviceRecord.values());

		// The service id becomes the instance name under the _amzn-wplay._tcp service type.
		return WifiP2pDnsSdServiceInfo.newInstance(description.getSid(), "_amzn-wplay._tcp",
				deviceRecord);
	}

	@Override
	public synchronized void removeDiscoveryRecord(Description description) {
		if (started) {
			// The record is rebuilt rather than stored, so the removal uses the local device's
			// current name, uuid and type.
			WifiP2pDnsSdServiceInfo service = createServiceInfo(description);
			WifiDirectPair pair = connectionManager.getWifiDirectPair();
			if (pair.isValid()) {
				pair.manager.removeLocalService(pair.channel, service,
						new EmptyActionListener("success: remove local service :" + description, "Failed to remove local service=" + description));
			} else {
				Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
			}
		}
	}

	@Override
	public boolean isExplorerPrivate() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return connectionManager.isEnabled();
	}

	/**
	 * Signals the availability of a network of the specified type that was not previously available
	 * 
	 * @param connectedNetworkType
	 * 					The connected network type
	 */
	@Override
	public void onNetworkConnected(String connectedNetworkType) {
		Log.debug(TAG, "network connected");
		// start is also synchronized, and Java monitors are reentrant, so calling it while holding
		// this lock does not deadlock.
		synchronized (this) {
			if (!started)
			{
				try {
					// Reuses the provider from an earlier start. The null registrar and listener
					// are not read by start.
					start(this.provider, null, null);
				} catch (NotSupportedException e) {
					Log.error(TAG, "Fail to start wifi p2p explorer", e);
				}
			}
		}
	}

	private final WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {

		/* Callback includes:
		 * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
		 * record: TXT record data as a map of key/value pairs.
		 * p2pDevice: The device running the advertised service.
		 */

		@Override
		public void onDnsSdTxtRecordAvailable(
				final String fullDomain, Map<String, String> record, final WifiP2pDevice p2pDevice) {
			Log.debug(TAG, "full domain=" + fullDomain + ", record=" + record.values()
					+ ", device=" + p2pDevice.deviceAddress);

			// Records for other service types are dropped without spawning a task.
			if (fullDomain.contains("_amzn-wplay._tcp")) {
				executor.execute(new TaskExecutor.Task() {
					@Override
					protected void doRun() {
						// The service id is the text before the service type in the full domain, so
						// "amzn.auth.ex._amzn-wplay._tcp.local." gives "amzn.auth.ex".
						int sidLen = fullDomain.indexOf("._amzn-wplay._tcp");
						String sid = fullDomain.substring(0, sidLen);
						Log.debug(TAG, "sid=" + sid);
						AndroidMdnsRecord bonjourRecord = new AndroidMdnsRecord(sid);
						// The route is created from the peer's MAC address.
						Route route = RouteUtil.createRouteWithMacAddr(p2pDevice.deviceAddress);

						Device wlDevice =
							AndroidMdnsUtil.populateDevice(record, "wfd", route, bonjourRecord);
						// If either parse step returns null, the task ends without telling the
						// provider anything.
						if (wlDevice == null) {
							Log.info(TAG, "Unable to create Device from text record, bailing.");
							return;
						}

						Description desc = AndroidMdnsUtil.populateService(record, bonjourRecord);

						if (desc == null) {
							Log.info(TAG, "Unable to create Description from text record, bailing.");
							return;
						} else {
							Log.debug(TAG, "created device=" + WhisperLinkUtil.printDeviceUuid(wlDevice)
									+ ", description=" + desc);
							// The device is reported before its service, so the provider knows the
							// device when the service arrives.
							provider.deviceFound(AndroidWifiP2pExplorer.this, wlDevice);
							provider.serviceFound(AndroidWifiP2pExplorer.this, desc, wlDevice);
						}
					}
				});
			}
		}
	};

	private final WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {

		@Override
		public void onDnsSdServiceAvailable(String sid, String type, WifiP2pDevice p2pDevice) {
			// Only logged. Devices and services come from the TXT record listener.
			Log.debug(TAG, "sid=" + sid + "type=" + type + "device=" + p2pDevice.deviceAddress);
		}
	};

	/**
	 * Signals the unavailability of a network of the specified type that was previously available
	 * 
	 * @param disconnectedNetworkType
	 * 				The disconnected network type
	 */
	@Override
	public void onNetworkDisconnected(
			String disconnectedNetworkType) {
		Log.debug(TAG, "network disconnected");

		/**
		 * Information about devices found on the network is no longer available
		 **/
		RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
		try {
			List<Device> deviceList = registrar.getKnownDevices(null);
			for (Device device : deviceList) {
				if (!WhisperLinkUtil.isLocalDevice(device)) {
					provider.deviceLost(this, device);
				}
			}
		} catch (TException e) {
			Log.warning(TAG, "Exception when connecting to registrar for searching", e);
		}
	}

	@Override
	public void clearDiscoveredCache() {
		// An empty set means the next peer list reports no lost devices, because there is nothing
		// older to compare.
		synchronized (discoveredMacAddrs) {
			discoveredMacAddrs.clear();
		}
	}

	@Override
	public synchronized void announceDiscoveryRecords(ServiceUpdate listener) {
		if (started) {
			// Each public service on the local device is published through addDiscoveryRecord,
			// which takes the same lock again.
			for (Description description : discoveryStore.getPublicServicesOnLocalDevice()) {
				addDiscoveryRecord(description);
			}
		}
	}

	@Override
	public synchronized void reAnnounceDiscoveryRecords(ServiceUpdate listener,
			boolean removeFirst) {
	}

	@SuppressWarnings("unused")
	private void setDeviceName(WifiP2pManager mgr, Channel channel) {
		Device device = WhisperLinkUtil.getLocalDevice(false);
		Class<?> managerClass = mgr.getClass();
		Method setDeviceName;
		try {
			setDeviceName = managerClass.getDeclaredMethod(
					"setDeviceName");
			setDeviceName.setAccessible(true);

			Object[] args = new Object[3];
			args[0] = channel;
			args[1] = device.getFriendlyName();
			args[2] = new EmptyActionListener("Success in setting device name",
					"Fail to set device name");
			setDeviceName.invoke(mgr, args);
		} catch (IllegalArgumentException e) {
			Log.error(TAG, "Fail to set device name", e);
		} catch (IllegalAccessException e) {
			Log.error(TAG, "Fail to set device name", e);
		} catch (InvocationTargetException e) {
			Log.error(TAG, "Fail to set device name", e);
		} catch (SecurityException e) {
			Log.error(TAG, "Fail to set device name", e);
		} catch (NoSuchMethodException e) {
			Log.error(TAG, "Fail to set device name", e);
		}
	}

}
