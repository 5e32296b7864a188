/*
 * Tracks Wi-Fi Direct (Wi-Fi P2P) state for the process and passes each change on to the
 * registered WFDListener objects. The constructor checks the API level and calls initialize, which
 * looks up the WifiP2pManager and builds the listener set and the broadcast receiver. start then
 * opens a channel on a private HandlerThread and registers the receiver, and stop undoes both.
 * Each P2P broadcast goes through handleBroadcast, which updates the enabled, connected and
 * discovery flags under the manager lock and notifies listeners. Peer lists are fetched
 * asynchronously on the handler thread and come back through peersAvailable.
 */
package com.amazon.whisperlink.port.android.transport;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Owns the Wi-Fi P2P channel and forwards Wi-Fi Direct state, connection,
 * device and peer changes to the registered listeners.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class WifiDirectConnectionManager implements ChannelListener {
    /**
     * Callbacks fired by the manager while its lock is held, either from the broadcast path or,
     * for peersAvailable, from the peer-list callback on the handler thread.
     */
    public static interface WFDListener {
        public void peersAvailable(WifiP2pDeviceList list);

        public void deviceUpdated(WifiP2pDevice p2pDevice);

        public void connected(boolean isConnected, String ipAddress);

        public void setEnabled(boolean enabled);
    }

    private static final String TAG = "WifiDirectConnectionManager";
    /**
     * Delay in milliseconds (2 * 1000 = 2000) before asking for peers when Wi-Fi P2P turns on
     * while discovery is not running.
     */
    private static final long DELAY_BEFORE_REQUEST_PEERS_AFTER_WIFI_ENABLED = 2 * 1000l;
    private HandlerThread handlerThread;
    private Handler handler;
    
    /**
     * True between start and stop, and guards both against being repeated.
     */
    private boolean started;
    private Set<WFDListener> listeners;
    private Context ctx;
    // Intent broadcast receiver for status changes
    private WFDBroadcastReceiver receiver;
    private boolean isConnected;
    private boolean isEnabled;
    /**
     * Mirrors the last discovery broadcast; it is cleared when P2P is disabled so that re-enabling
     * schedules a peer request.
     */
    private boolean discoveryStarted;
    WifiP2pManager wifiP2pManager;
    WifiP2pManager.Channel wifiP2pChannel;

    public WifiDirectConnectionManager(Context context)
            throws InstantiationException {
        // The Wi-Fi P2P APIs used here need API 17 (JELLY_BEAN_MR1); older platforms get an
        // InstantiationException and no manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.debug(TAG, "Fail to create wifi direct connection manager");
            throw new InstantiationException("Unsupported API version:"
                    + Build.VERSION.SDK_INT);
        }
        initialize(context);
    }

    public synchronized void start() {
        if( !started ) {
            // Quits any handler thread still referenced before a new one replaces it.
            if(handlerThread != null ) {
                handlerThread.quit();
            }
            handlerThread = new HandlerThread("WFD Connection Mgr Handler");
            handlerThread.start();
            
            // This manager listens on the channel, so onChannelDisconnected re-creates it.
            wifiP2pChannel = wifiP2pManager.initialize(ctx, handlerThread.getLooper(), this);
            // Runs delayed peer requests on the same looper as the channel callbacks.
            handler = new Handler(handlerThread.getLooper());
            // From here on, P2P broadcasts reach handleBroadcast through WFDBroadcastReceiver; the
            // five actions are listed in buildWifiP2pIntentFilter.
            ctx.registerReceiver(receiver, buildWifiP2pIntentFilter());
            started = true;
        }
    }
    
    /**
     * Unregisters the receiver first so no more broadcasts arrive, then quits the handler thread
     * and drops the channel and handler. started is cleared so a later start builds a fresh thread
     * and channel; listeners and flags are kept.
     */
    public synchronized void stop() {
        Log.info(TAG, "WifiDirectConnectionManager stop.");
        if( started ) {
            ctx.unregisterReceiver(receiver);
            
            handlerThread.interrupt();
            handlerThread.quit();
            handlerThread = null;
            wifiP2pChannel = null;
            handler = null;
            started = false;
        }
    }

    public synchronized void addListener(WFDListener listener) {
        listeners.add(listener);
    }

    public synchronized boolean removeListener(WFDListener listener) {
        return listeners.remove(listener);
    }

    public synchronized Channel getChannel() {
        return wifiP2pChannel;
    }

    public synchronized WifiP2pManager getManager() {
        return wifiP2pManager;
    }

    public synchronized boolean isConnected() {
        return isConnected;
    }

    public synchronized boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public synchronized void onChannelDisconnected() {
        Log.info(TAG, "Wifi P2P Channel disconnected");
        // The framework calls this when the channel is lost; a new channel is opened on the same
        // looper with this manager again as listener, so later getChannel calls return the
        // replacement.
        wifiP2pChannel = wifiP2pManager.initialize(ctx, handlerThread.getLooper(), this);
    }

    /**
     * Entry point for every registered broadcast. It runs under the manager lock, so the flag
     * updates and listener loops below never overlap with addListener, removeListener or each
     * other. Actions that match no branch are ignored.
     */
    public synchronized void handleBroadcast(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.debug(TAG, "intent received=" + action);

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            handleStateChange(intent);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            handlePeersChange(intent);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
                .equals(action)) {
            handleConnectionChange(intent);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
                .equals(action)) {
            handleDeviceChange(intent);
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION
                .equals(action)) {
            handleDiscoveryChange(intent);
        }
    }

    private void handleDiscoveryChange(Intent intent) {
        Log.debug(TAG, "discovery changed");

        // A missing extra defaults to STOPPED, so such an intent clears discoveryStarted.
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE,
                WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
        if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
            Log.debug(TAG, "discovery started");
            discoveryStarted = true;
        } else if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
            Log.debug(TAG, "discovery stoppped");
            discoveryStarted = false;
        }
    }

    private void handleDeviceChange(Intent intent) {
        Log.debug(TAG, "this device changed");
        WifiP2pDevice p2pDevice = intent.getParcelableExtra(
                WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        deviceUpdated(p2pDevice);
    }

    private void handleConnectionChange(Intent intent) {
        Log.debug(TAG, "connection changed");
        NetworkInfo networkInfo = intent
                .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        // networkInfo is null when the extra is absent, and setConnected treats that as
        // disconnected.
        setConnected(networkInfo);
    }

    private void handlePeersChange(Intent intent) {
        Log.debug(TAG, "peer list changed");
        // A zero delay puts the request on the handler queue at once.
        requestPeers(0);
    }

    private void handleStateChange(Intent intent) {
        // A missing extra counts as disabled.
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        Log.debug(TAG, "wifi p2p state changed=" + state);
        if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
            setEnabled(false);
            // Clearing the flag here means the next enabled broadcast finds discovery off and
            // schedules a peer request. Example: disabled, then enabled with no discovery
            // broadcast in between, runs requestPeers(2000) once.
            discoveryStarted = false;
        } else {
            setEnabled(true);
            if( !discoveryStarted ) {
                // Wi-Fi P2P is enabled again without discovery running: ask for peers after a delay
                Log.debug(TAG, "Wifi is back but we are not discovering.");
                requestPeers(DELAY_BEFORE_REQUEST_PEERS_AFTER_WIFI_ENABLED);
            }
        }
    }

    /**
     * Posts a peer-list query to the handler thread after delay milliseconds; the result arrives
     * asynchronously and goes to peersAvailable. The channel used is the one current when the
     * runnable runs, not when it was posted.
     */
    private void requestPeers(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiP2pManager.requestPeers(wifiP2pChannel,
                        new PeerListListener() {
                            @Override
                            public void onPeersAvailable(
                                    WifiP2pDeviceList list) {
                                // Takes the manager lock, as broadcasts do, so listeners are
                                // not iterated while addListener or removeListener runs.
                                peersAvailable(list);
                            }
                        });
            }
        }, delay);
    }

    /**
     * Builds a connect config for the given peer address using push-button WPS. groupOwnerIntent 0
     * is the lowest value of Android's 0 to 15 range, asking that this device not become group
     * owner.
     */
    public static WifiP2pConfig getConfig(String deviceAddress) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        config.groupOwnerIntent = 0;
        return config;
    }

    /**
     * Public, so it can run again after the constructor; doing so points at the new context and
     * replaces the listener set and receiver, dropping earlier listeners. Throws if the platform
     * has no Wi-Fi P2P service.
     */
    public synchronized void initialize(Context ctx)
            throws InstantiationException {
        this.ctx = ctx;
        wifiP2pManager = (WifiP2pManager) ctx
                .getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager == null) {
            throw new InstantiationException("Fail to get wifi p2p service");
        }
        isEnabled = false;
        isConnected = false;
        listeners = new HashSet<WFDListener>();
        receiver = new WFDBroadcastReceiver(this);
    }

    /**
     * Static receiver holding an explicit manager reference; each broadcast is forwarded unchanged
     * to handleBroadcast.
     */
    static class WFDBroadcastReceiver extends BroadcastReceiver {

        WifiDirectConnectionManager mgr;

        WFDBroadcastReceiver(WifiDirectConnectionManager mgr) {
            this.mgr = mgr;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mgr.handleBroadcast(context, intent);
        }
    }

    public synchronized boolean isDiscoveryStarted() {
        return discoveryStarted;
    }

    /**
     * Notifies listeners only on a real change. Example: two enabled broadcasts in a row fire
     * setEnabled(true) once.
     */
    private void setEnabled(boolean isEnabled) {
        if (this.isEnabled == isEnabled) {
            return;
        }
        this.isEnabled = isEnabled;
        for (WFDListener listener : listeners) {
            listener.setEnabled(this.isEnabled);
        }
    }

    /**
     * Reached from the PeerListListener in requestPeers rather than from handleBroadcast; every
     * listener gets the same list object.
     */
    final synchronized void peersAvailable(WifiP2pDeviceList list) {
        for (WFDListener listener : listeners) {
            listener.peersAvailable(list);
        }
    }

    private void setConnected(NetworkInfo networkInfo) {
        String wfdIp = null;
        // Connected only when the extra is present and reports a connection; the Wi-Fi Direct IP
        // is looked up only then, so on disconnect listeners get null as the address. Unlike
        // setEnabled, listeners are notified on every connection broadcast, even when the state
        // did not change.
        if (networkInfo != null && networkInfo.isConnected()) {
            Log.debug(TAG, "Set connected=" + networkInfo.isConnected());
            isConnected = true;
            wfdIp = DeviceUtil.getLocalWFDIPAddress();
        } else {
            Log.debug(TAG, "Set connected=false");
            isConnected = false;
        }
        for (WFDListener listener : listeners) {
            listener.connected(isConnected, wfdIp);
        }
    }

    private void deviceUpdated(WifiP2pDevice p2pDevice) {
        for (WFDListener listener : listeners) {
            listener.deviceUpdated(p2pDevice);
        }
    }

    private IntentFilter buildWifiP2pIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter
                .addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter
                .addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter
                .addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * Puts the current manager and channel in a new pair; after stop the channel is null and the
     * pair reports invalid.
     */
    public synchronized WifiDirectPair getWifiDirectPair() {
        return new WifiDirectPair(wifiP2pManager, wifiP2pChannel);
    }

    /**
     * Holder that passes the manager and channel together; its public fields are not updated when
     * the manager opens a new channel.
     */
    public static class WifiDirectPair {
        public Channel channel;
        public WifiP2pManager manager;

        public WifiDirectPair(WifiP2pManager manager, Channel channel) {
            this.channel = channel;
            this.manager = manager;
        }

        /**
         * True only when both parts are present, so it is false for a pair taken before start or
         * after stop.
         */
        public boolean isValid() {
            return channel != null && manager != null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("channel=").append(channel);
            sb.append(", manager=").append(manager);
            return sb.toString();
        }

    }
}
