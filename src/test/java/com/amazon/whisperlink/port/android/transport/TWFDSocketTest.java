/*
 * Drives TWFDSocketFactory through Robolectric's Wi-Fi P2P shadows. Each step sends a broadcast
 * and idles the main looper so the factory's connection manager sees the change, and the shadow
 * radio is given the connection and group info it reports. A TServerSocket on this machine plays
 * the peer's side at 127.0.0.1. Two tests reach the peer in each group role and end in a ping/pong
 * exchange. The third shows open failing when P2P is disabled and when no group forms before the
 * connect deadline. One worker thread runs whichever side blocks, either the peer's accept or an
 * open.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.port.android.AndroidPlatform;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TransportOptions;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The transport package is instrumented so that TWFDSocket's connect deadline runs on
 * Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazon.whisperlink.port.android.transport")
public class TWFDSocketTest {
	/**
	 * The peer's MAC, used in every route that options builds and as the group owner's or client's
	 * device address.
	 */
	private static final String PEER = "02:00:00:00:00:02";
	private final Context context = RuntimeEnvironment.getApplication();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private TWFDSocketFactory factory;
	private WifiDirectConnectionManager manager;
	private ShadowWifiP2pManager radio;

	@Before
	public void startFactory() throws Exception {
		factory = new TWFDSocketFactory();
		// The manager and its shadow radio are read only after start.
		factory.initialize(context, null);
		factory.start();
		manager = factory.getCommunicationManager();
		radio = shadowOf(manager.getManager());
	}

	@After
	public void stopFactory() {
		factory.stop();
		// The platform is stopped here too, because the second test starts it.
		AndroidPlatform.stop();
		worker.shutdownNow();
	}

	@Test
	public void bytesTravelBothWaysToTheGroupOwner() throws Exception {
		// P2P must be enabled first; otherwise open fails at once with "Wifi Direct is not
		// enabled.", as the third test shows.
		send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
				WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		// In a group with the peer as its owner, at 127.0.0.1.
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		WifiP2pDevice owner = new WifiP2pDevice();
		owner.deviceAddress = PEER;
		WifiP2pGroup group = new WifiP2pGroup();
		group.setOwner(owner);
		group.setIsGroupOwner(false);
		// Connection and group info go to the shadow radio before the CONNECTED broadcast is sent.
		radio.setConnectionInfo(manager.getChannel(), info);
		radio.setGroupInfo(manager.getChannel(), group);
		send(connection(NetworkInfo.State.CONNECTED));

		TTransport socket = pingPong();
		socket.close();
		assertFalse(socket.isOpen());
		// Closing left the group.
		shadowOf(Looper.getMainLooper()).idle();
		// Starts as the group rather than null, so null appears only once the radio answers that
		// no group exists.
		AtomicReference<WifiP2pGroup> left = new AtomicReference<WifiP2pGroup>(group);
		manager.getManager().requestGroupInfo(manager.getChannel(), left::set);
		waitFor(() -> left.get() == null);
	}

	@Test
	public void bytesTravelBothWaysToAClientWhenThisDeviceOwnsTheGroup() throws Exception {
		// The platform's own channel: the client's address is read on the platform's context.
		factory.stop();
		// Swaps the standalone factory for the one the platform registered under COMM_CHANNEL_ID.
		factory = (TWFDSocketFactory) AndroidPlatform.start(context).getExternalChannel(TWFDSocketFactory.COMM_CHANNEL_ID);
		manager = factory.getCommunicationManager();
		radio = shadowOf(manager.getManager());
		send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
				WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		// This device owns the group; the peer is its client, at 127.0.0.1.
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = true;
		info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		WifiP2pDevice client = new WifiP2pDevice();
		client.deviceAddress = PEER;
		// The client's address is loopback so that connecting to the client reaches the local
		// server.
		client.setIpAddress(InetAddress.getByName("127.0.0.1"));
		WifiP2pGroup group = new WifiP2pGroup();
		group.setIsGroupOwner(true);
		group.addClient(client);
		radio.setConnectionInfo(manager.getChannel(), info);
		radio.setGroupInfo(manager.getChannel(), group);
		// As on Android, the sticky connection broadcast carries the group.
		context.sendStickyBroadcast(connection(NetworkInfo.State.CONNECTED).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
		shadowOf(Looper.getMainLooper()).idle();

		pingPong().close();
	}

	@Test
	public void openFailsWhenDisabledOrNotConnectedInTime() throws Exception {
		// Both opens in this test fail before any connection is made, so port 9 is never reached.
		TTransport socket = factory.getTransport(options(9));
		try {
			socket.open();
			fail();
		} catch (TTransportException e) {
			assertEquals("Wifi Direct is not enabled.", e.getMessage());
		}

		send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
				WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		AtomicReference<Thread> opener = new AtomicReference<Thread>();
		// open blocks, so it runs on the worker, and opener records that thread so the test can
		// see when it starts waiting.
		Future<?> open = worker.submit(() -> {
			opener.set(Thread.currentThread());
			socket.open();
			return null;
		});
		// The connect request is made but no group forms; once the deadline has passed, the next
		// word from the radio (here: still disconnected) ends the wait.
		waitFor(() -> opener.get() != null && opener.get().getState() == Thread.State.TIMED_WAITING);
		// Moves Robolectric's clock 20 s ahead; since this package is instrumented, the move
		// reaches TWFDSocket's deadline.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		send(connection(NetworkInfo.State.DISCONNECTED));
		try {
			open.get(5, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			// The ExecutionException wraps the TTransportException that open threw on the worker.
			assertEquals("Failed to connect to remote Wifi Direct device!", e.getCause().getMessage());
		}
	}

	/**
	 * Opens a socket to the peer, whose side is a server on this machine, and sends "ping" for a
	 * "pong".
	 */
	private TTransport pingPong() throws Exception {
		// Cast to TServerSocket to read the port it listens on.
		TServerSocket server = (TServerSocket) factory.getServerTransport();
		// The peer's side reads exactly 4 bytes, answers "pong", and returns what it read so the
		// caller can check it.
		Future<String> peer = worker.submit(() -> {
			TTransport accepted = server.accept();
			byte[] ping = new byte[4];
			accepted.readAll(ping, 0, 4);
			accepted.write("pong".getBytes(StandardCharsets.UTF_8));
			accepted.flush();
			return new String(ping, StandardCharsets.UTF_8);
		});
		// The route's unsecure port is set to the server's port.
		TTransport socket = factory.getTransport(options(server.getServerSocket().getLocalPort()));
		socket.open();
		socket.write("ping".getBytes(StandardCharsets.UTF_8));
		socket.flush();
		byte[] pong = new byte[4];
		socket.readAll(pong, 0, 4);
		assertEquals("pong", new String(pong, StandardCharsets.UTF_8));
		// The 5 s timeout keeps a peer that never receives "ping" from hanging the test.
		assertEquals("ping", peer.get(5, TimeUnit.SECONDS));
		// The socket is returned still open so each caller closes it itself.
		server.close();
		return socket;
	}

	private static TransportOptions options(int port) {
		// A route to PEER by MAC, with the given unsecure port set on it.
		Route route = RouteUtil.createRouteWithMacAddr(PEER);
		route.setUnsecurePort(port);
		return new TransportOptions(route, 5000, 5000);
	}

	/**
	 * sendBroadcast only queues delivery; idling the main looper runs the receivers before send
	 * returns.
	 */
	private void send(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent connection(NetworkInfo.State state) {
		// A P2P NetworkInfo reported as available, in the given state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state);
		return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info);
	}

	/**
	 * Waits at most 5 s of real time (the clock of this package is Robolectric's).
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 tries of 10 ms each gives about 5 s of real time, because Thread.sleep is not tied
		// to Robolectric's clock.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 500) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}
}
