/*
 * Advertises the local device manager service over mDNS through JmDNS and listens for other
 * devices of the same service type, reporting them through a lazily created JmdnsServiceListener.
 * Start, stop, search, registration and unregistration are queued on a single-thread executor, so
 * they run one at a time in submission order. start must come first because it stores the
 * description provider, discovery store and registrar that later tasks use. Registration remembers
 * the last advertised device and snapshot hash so the sequence number in the service name only
 * advances when either changes. A Wi-Fi multicast lock is held while JmDNS runs.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.android.explorers.util.NetworkUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.Log.LogHandler.Metrics;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class JmdnsManager {
    private static final String TAG = "JmdnsManager";
    private static final String JMDNS_EXECUTOR_NAME = "JmdnsExecutor";
    private static final int JMDNS_EXECUTOR_NUM_OF_THREADS = 1;
    private static final String LOCAL_TYPE = ".local.";
    private static final String WP_SERVICE_TYPE = "_amzn-wplay._tcp.local.";
    /**
     * Static, so every instance shares it; it starts from a random value and is advanced by
     * registerService whenever the advertised device or snapshot differs from the last one.
     */
    private static int sequenceNumber = AndroidMdnsUtil.createRandomSequence();
    private TaskExecutor jmdnsExecutor;
    private WifiManager.MulticastLock multicastLock;
    final Explorer explorer;
    DescriptionProvider descriptionProvider;
    DiscoveryStore discoveryStore;
    Registrar.Iface registrar;
    private JmdnsServiceListener serviceListener;
    /**
     * Set to true only after JmDNS is created and back to false after close; doSearch and
     * createOrResetService do nothing while it is false.
     */
    volatile boolean isStarted;
    final Context context;
    JmDNS jmdns;
    /**
     * Together with lastUpdatedDevice, the state of the last successful registration;
     * unregisterService clears both so the next registration counts as changed.
     */
    private String lastUpdatedSnapshot = null;
    Device lastUpdatedDevice = null;
    /**
     * Service type of the listener currently added to JmDNS, kept so removeSearchListener removes
     * that exact registration; null when no listener is added.
     */
    private volatile String lastPerformedSearch = null;

    public JmdnsManager(Context context, Explorer explorer) {
        this.context = context;
        this.explorer = explorer;
        jmdnsExecutor = new TaskExecutor(TAG + JMDNS_EXECUTOR_NAME);
        // One thread, so no two queued tasks ever run at once.
        jmdnsExecutor.initialize(JMDNS_EXECUTOR_NUM_OF_THREADS);
    }

    /**
     * Creates the listener once and reuses it, because JmDNS removes a listener by the same type
     * and instance it was added with; it keeps whatever descriptionProvider was set at the first
     * call.
     */
    private synchronized ServiceListener getServiceListener() {
        if (serviceListener == null) {
            serviceListener = new JmdnsServiceListener(explorer, this, descriptionProvider);
        }
        return serviceListener;
    }

    public void start(final DescriptionProvider descriptionProvider, final Registrar.Iface registrar, final boolean searchOnStart) {
        this.descriptionProvider = descriptionProvider;
        discoveryStore = descriptionProvider.getDiscoveryStore();
        this.registrar = registrar;
        startJmdns(searchOnStart);
    }

    public void stop() {
        stopJmdns();
    }

    private void startJmdns(final boolean search) {
        jmdnsExecutor.clearQueueAndExecute(new Runnable() {
            public void run() {
                if (isStarted) {
                    Log.info(TAG, "Ignoring start, already started.");
                } else if (!NetworkUtil.isWifiOrEthernetConnected(context)) {
                    Log.info(TAG, "Ignoring start, network is not connected.");
                } else {
                    Log.info(TAG, "Starting JMDNS");
                    try {
                        // The lock is taken before JmDNS is created so multicast traffic reaches
                        // it, and it is released again if creation throws.
                        acquireMulticastLock();
                        jmdns = JmDNS.create(InetAddress.getByName(DeviceUtil.getLocalWlanOrEthernetIPAddress()));
                        // Set before doSearch and createOrResetService, which both return early
                        // while isStarted is false.
                        isStarted = true;
                        doSearch(search);
                        // Advertises the device manager service as soon as JmDNS is running.
                        createOrResetService(WhisperLinkUtil.getDeviceManagerServiceDescription());
                    } catch (IOException e) {
                        Log.error(TAG, "Failed to initialize JMDNS", e);
                        releaseMulticastLock();
                        Log.metric(null, "JMDNS_START_FAILURE", Metrics.COUNTER, 1.0d);
                    }
                }
            }
        });
    }

    private void stopJmdns() {
        jmdnsExecutor.clearQueueAndExecute(new Runnable() {
            public void run() {
                if (isStarted) {
                    // Unregistering first also clears the cached device and snapshot, so the
                    // registration after the next start advances the sequence number.
                    unregisterService();
                    try {
                        Log.info(TAG, "Stopping JMDNS");
                        jmdns.close();
                    } catch (IOException e) {
                        Log.error(TAG, "Failed to close JMDNS", e);
                        Log.metric(null, "JMDNS_STOP_FAILURE", Metrics.COUNTER, 1.0d);
                    } finally {
                        // Runs whether or not close threw, so the lock is never left held after a
                        // stop.
                        releaseMulticastLock();
                    }
                    isStarted = false;
                    // Devices found by this explorer are disabled once discovery is down.
                    DiscoveryUtil.disableDiscoveredDevices(explorer, descriptionProvider, registrar);
                    return;
                }
                Log.info(TAG, "Ignoring stop, already stopped.");
            }
        });
    }

    public void search(final boolean isAccountCall) {
        jmdnsExecutor.execute(new Runnable() {
            public void run() {
                doSearch(isAccountCall);
            }
        });
    }

    public void resetSearch(final Device device) {
        jmdnsExecutor.execute(new Runnable() {
            public void run() {
                // With no service registered yet, or since unregisterService cleared
                // lastUpdatedDevice, the last hint is none; only a changed account hint triggers a
                // new search.
                String lastHint = lastUpdatedDevice == null ? null : lastUpdatedDevice.getAccountHint();
                // Example: if the last registered hint was "a" and the device now carries "b",
                // every known device of this explorer is disabled and a subtype search for "b"
                // replaces the old listener.
                if (!StringUtil.sameString(lastHint, device.getAccountHint())) {
                    Log.debug(TAG, "account hint changed, disable all devices known");
                    discoveryStore.disableAllDevices(explorer);
                    doSearch(true);
                }
            }
        });
    }

    /**
     * Replaces any current listener with one for either the account subtype or the plain service
     * type; failures are logged, not thrown, and nothing happens unless JmDNS is started.
     */
    final void doSearch(boolean isAccountCall) {
        String searchType;
        if (isStarted) {
            if (jmdns != null) {
                try {
                    removeSearchListener();
                    if (isAccountCall) {
                        // With an account hint of "abc" this yields
                        // "_abc._sub._amzn-wplay._tcp.local.".
                        searchType = getTypeWithSubType();
                    } else {
                        searchType = WP_SERVICE_TYPE;
                    }
                    // The old listener was already removed above, so an empty hint leaves no
                    // search running.
                    if (searchType == null) {
                        Log.info(TAG, "Not searching, account hint null or empty");
                    } else {
                        jmdns.addServiceListener(searchType, getServiceListener());
                        // Recorded only after the listener was added, so a failed add leaves
                        // nothing to remove.
                        lastPerformedSearch = searchType;
                    }
                } catch (Exception e) {
                    Log.error(TAG, "failed adding service listener", e);
                }
            }
        }
    }

    public void stopSearch() {
        jmdnsExecutor.execute(new Runnable() {
            public void run() {
                if (isStarted && jmdns != null) {
                    removeSearchListener();
                }
                // Search completion is reported even when JmDNS is not started.
                descriptionProvider.searchComplete(explorer);
            }
        });
    }

    final void removeSearchListener() {
        try {
            if (lastPerformedSearch != null) {
                jmdns.removeServiceListener(lastPerformedSearch, getServiceListener());
                lastPerformedSearch = null;
            }
        } catch (Exception e) {
            Log.error(TAG, "failed removing service listener", e);
        }
    }

    /**
     * Returns null when the account hint is null or empty, which doSearch treats as "do not
     * search".
     */
    private String getTypeWithSubType() {
        String accountHint = AndroidMdnsUtil.getAccountHint();
        if (!StringUtil.isEmpty(accountHint)) {
            return "_" + accountHint + "._sub." + WP_SERVICE_TYPE;
        }
        return null;
    }

    public void addDiscoveryRecord(final Description description) {
        jmdnsExecutor.execute(new Runnable() {
            public void run() {
                createOrResetService(description);
            }
        });
    }

    public void removeDiscoveryRecord(Description description) {
        // Only the device manager service is advertised, so it is the only one that can be
        // removed.
        if (WhisperLinkUtil.isDeviceManagerService(description)) {
            unregisterServiceOnExecutor();
            return;
        }
        Log.warning(TAG, "Description not supported. Cannot remove service for Description: " + description);
    }

    private void unregisterServiceOnExecutor() {
        jmdnsExecutor.execute(new Runnable() {
            public void run() {
                unregisterService();
            }
        });
    }

    final void unregisterService() {
        if (jmdns != null) {
            // The cache is cleared before unregistering, so even a failed unregister makes the
            // next registration count as changed.
            lastUpdatedDevice = null;
            lastUpdatedSnapshot = null;
            try {
                jmdns.unregisterAllServices();
            } catch (Exception e) {
                Log.error(TAG, "failed unregistering service", e);
            }
        }
    }

    /**
     * Clears both the listener's record of discovered services and JmDNS's own record cache,
     * reached by casting to the JmDNSImpl implementation class.
     */
    public synchronized void clearDiscoveredCache() {
        if (serviceListener != null) {
            serviceListener.clearDiscoveredCache();
        }
        if (jmdns != null) {
            ((javax.jmdns.impl.JmDNSImpl) jmdns).getCache().clear();
        }
    }

    final void createOrResetService(Description description) {
        if (jmdns == null) {
            Log.warning(TAG, "Jmdns not initialized. Abort registering service");
        } else if (isStarted) {
            Log.debug(TAG, "Creating or resetting service for Description: " + description);
            if (WhisperLinkUtil.isDeviceManagerService(description)) {
                try {
                    // All services are dropped before re-registering; if that fails the method
                    // returns and registers nothing.
                    jmdns.unregisterAllServices();
                } catch (Exception e) {
                    Log.error(TAG, "Failed unregistering service", e);
                    return;
                }
                String snapshotHash = discoveryStore.getLocalSnapshotHash();
                Device device = WhisperLinkUtil.getLocalDevice(true);
                boolean deviceDifferentThanCached = true;
                // Counts as unchanged only when both the device and the snapshot hash match the
                // last successful registration; after unregisterService the cached device is null,
                // so this is always a change.
                if (device.equals(lastUpdatedDevice) && StringUtil.sameString(lastUpdatedSnapshot, snapshotHash)) {
                    deviceDifferentThanCached = false;
                }
                Log.debug(TAG, String.format("Last updated snapshot: %s Current snapshot: %s Changed: %s", lastUpdatedSnapshot, snapshotHash, deviceDifferentThanCached));
                registerService(device, description, snapshotHash, deviceDifferentThanCached);
                // Runs after every registration attempt, including ones registerService skipped or
                // failed.
                discoveryStore.addSelfToHashServiceMap();
                return;
            }
            Log.warning(TAG, "Description not supported. Unable to create or reset service for Description: " + description);
        } else {
            Log.warning(TAG, "Jmdns not start. Abort registering service");
        }
    }

    private void registerService(Device device, Description description, String snapshotHash, boolean deviceDifferentThanCached) {
        // A changed device or snapshot gets a new sequence number in the advertised name
        if (deviceDifferentThanCached) {
            sequenceNumber = AndroidMdnsUtil.getNextSequence(sequenceNumber);
        }
        // Without an "inet" route there is no port to advertise, so nothing is registered.
        if (device.getRoutes().containsKey("inet")) {
            int port = device.getRoutes().get("inet").getUnsecurePort();
            String serviceName = AndroidMdnsUtil.compileAvahiServiceName(description.getSid(), device.getUuid(), snapshotHash, sequenceNumber);
            Map<String, String> txtRecords = AndroidMdnsUtil.compileAvahiTxtRecordPairs("tcp", null, device, description);
            Iterator<Entry<String, String>> itr = txtRecords.entrySet().iterator();
            // Entries with empty values are dropped before the map becomes the TXT record.
            while (itr.hasNext()) {
                if (StringUtil.isEmpty(itr.next().getValue())) {
                    itr.remove();
                }
            }
            // The account hint is passed as the subtype, which is what the subtype search in
            // getTypeWithSubType matches; weight and priority are both 0.
            ServiceInfo serviceInfo = ServiceInfo.create(WP_SERVICE_TYPE, serviceName, AndroidMdnsUtil.getAccountHint(), port, 0, 0, txtRecords);
            try {
                jmdns.registerService(serviceInfo);
                // The cache is updated only after a successful registration, so a failed one is
                // retried as changed next time.
                lastUpdatedSnapshot = snapshotHash;
                lastUpdatedDevice = device;
                Log.debug(TAG, "Successfully registered. Service Name: " + serviceInfo.getName());
            } catch (IOException e) {
                Log.error(TAG, "Failed to register service", e);
            }
        } else {
            Log.warning(TAG, "skipping registerService as local device does not contain inet route");
        }
    }

    /**
     * Runs on the calling thread, not the executor, and needs start to have created JmDNS; regType
     * is only logged.
     */
    public void resolve(String domain, String serviceName, String regType) {
        Log.info(TAG, String.format("Requesting to resolve service Service Type: %s Service Name: %s Subtype: %s", domain, serviceName, regType));
        // JmDNS answers asynchronously; any result arrives through the registered service
        // listener.
        jmdns.requestServiceInfo(domain, serviceName);
    }

    final void acquireMulticastLock() {
        // A new lock is created only when none is held, so repeated starts never acquire a second
        // one.
        if (multicastLock == null || !multicastLock.isHeld()) {
            multicastLock = ((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE)).createMulticastLock("WP JMDNS Explorer");
            multicastLock.acquire();
            Log.debug(TAG, "Multicast Lock acquired");
        }
    }

    final void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            // Dropped after release so the next acquireMulticastLock creates a fresh lock.
            multicastLock = null;
            Log.debug(TAG, "Multicast Lock released");
        }
    }
}
