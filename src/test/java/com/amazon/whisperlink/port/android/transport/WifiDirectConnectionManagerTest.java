/*
 * Checks how WifiDirectConnectionManager turns P2P broadcasts into listener calls and state flags.
 * The listener writes one string per call to heard, and each step sends broadcasts, idles the main
 * looper, then polls heard in order. The steps cover a repeated enable, a peer-list change, the
 * discovery flag, each connection state, a device update, a dropped channel, a missing state extra
 * and stop.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.port.android.host.ShadowWifiP2pRadio;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectConnectionManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds listener calls in order; poll() without a timeout returns null at once when nothing
	 * was heard, which shows that no extra call was made.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	private final WifiDirectConnectionManager.WFDListener listener = new WifiDirectConnectionManager.WFDListener() {
		@Override
		public void peersAvailable(WifiP2pDeviceList list) {
			// Only the first device's address is logged; the list in this test holds one peer.
			heard.add("peers " + list.getDeviceList().iterator().next().deviceAddress);
		}

		@Override
		public void deviceUpdated(WifiP2pDevice p2pDevice) {
			heard.add("device " + p2pDevice.deviceName);
		}

		@Override
		public void connected(boolean isConnected, String ipAddress) {
			heard.add("connected " + isConnected + " " + ipAddress);
		}

		@Override
		public void setEnabled(boolean enabled) {
			heard.add("enabled " + enabled);
		}
	};

	@Test
	public void broadcastsReachTheListenersUntilStop() throws Exception {
		// The listener is added before start.
		WifiDirectConnectionManager manager = new WifiDirectConnectionManager(context);
		manager.addListener(listener);
		manager.start();

		// P2P on, told twice: the listeners hear of the change once.
		send(state(WifiP2pManager.WIFI_P2P_STATE_ENABLED), state(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		assertEquals("enabled true", heard.poll());
		assertNull(heard.poll());
		assertTrue(manager.isEnabled());

		// A changed peer list is asked of the radio at once and answered on the manager's thread.
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceAddress = "02:00:00:00:00:01";
		WifiP2pDeviceList peers = new WifiP2pDeviceList();
		peers.update(peer);
		// Sets the list the shadow radio hands back when the manager asks for peers.
		ShadowWifiP2pRadio.setPeers(peers);
		send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		// Polled with a timeout because the answer comes on the manager's thread, not during the
		// looper idle.
		assertEquals("peers 02:00:00:00:00:01", heard.poll(5, TimeUnit.SECONDS));

		Intent discovery = new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		send(discovery.putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
		assertTrue(manager.isDiscoveryStarted());
		// Without a discovery-state extra, isDiscoveryStarted reads false.
		send(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION));
		assertFalse(manager.isDiscoveryStarted());

		// Connected gives the local Wi-Fi Direct address (null where this host has no p2p
		// interface); disconnected and a missing NetworkInfo give false and null.
		send(connection(NetworkInfo.State.CONNECTED), connection(NetworkInfo.State.DISCONNECTED),
				new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
		// The expected address is computed on this host with the same utility.
		assertEquals("connected true " + DeviceUtil.getLocalWFDIPAddress(), heard.poll());
		assertEquals("connected false null", heard.poll());
		assertEquals("connected false null", heard.poll());
		assertFalse(manager.isConnected());

		WifiP2pDevice self = new WifiP2pDevice();
		self.deviceName = "Party phone";
		send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
		assertEquals("device Party phone", heard.poll());

		// The framework drops the channel: the manager makes a new one.
		WifiP2pManager.Channel dropped = manager.getChannel();
		ShadowWifiP2pRadio.disconnectChannel();
		// The new channel appears asynchronously, so this polls every 20 ms for up to 5 s until a
		// different object is returned.
		for (long end = System.currentTimeMillis() + 5000; manager.getChannel() == dropped && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertNotSame(dropped, manager.getChannel());

		// A missing state counts as disabled.
		send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
		assertEquals("enabled false", heard.poll());

		// After stop the channel is null, and a later enable broadcast reaches no listener and
		// leaves isEnabled false.
		manager.stop();
		assertNull(manager.getChannel());
		send(state(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		assertNull(heard.poll());
		assertFalse(manager.isEnabled());
	}

	/**
	 * All intents are sent before a single idle, and the polls expect the listener calls in
	 * sending order.
	 */
	private void send(Intent... intents) {
		for (Intent intent : intents) {
			context.sendBroadcast(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent state(int state) {
		return new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state);
	}

	private static Intent connection(NetworkInfo.State state) {
		// A P2P NetworkInfo reported as available, in the given state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state);
		return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info);
	}
}
