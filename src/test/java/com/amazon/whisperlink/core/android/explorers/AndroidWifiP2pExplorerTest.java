/*
 * Checks Wi-Fi P2P discovery on a platform started fresh for each test, driving ShadowWifiP2pRadio
 * and Android broadcasts and reading the outcome from the platform's registrar. A test delivers
 * TXT records and peer lists through the radio, sends the matching broadcast and idles the main
 * looper so the receivers run. It then polls the registrar with waitFor, because devices are found
 * and lost on other threads. known filters by the amzn.auth.ex service, so a device counts only
 * once its service is registered as well. The @Before and @After pair starts and stops the
 * platform around each test.
 */
package com.amazon.whisperlink.core.android.explorers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.port.android.AndroidPlatform;
import com.amazon.whisperlink.port.android.host.ShadowWifiP2pRadio;
import com.amazon.whisperlink.port.android.transport.TWFDSocketFactory;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AndroidWifiP2pExplorerTest {
	/**
	 * Hardware addresses of the two peers; device turns them into WifiP2pDevice objects, and the
	 * tests compare them with the "wfd" route's hardwareAddr.
	 */
	private static final String A = "02:00:00:00:00:0a";
	private static final String B = "02:00:00:00:00:0b";
	private final Context context = RuntimeEnvironment.getApplication();
	private PlatformCoreManager platform;

	@Before
	public void startPlatform() throws Exception {
		// Set before start so the platform takes it as the local name; at 25 characters it is long
		// enough for the cut in the advertised "n" record to show.
		ShadowBuild.setModel("Living room party speaker");
		platform = AndroidPlatform.start(context);
	}

	@After
	public void stopPlatform() {
		AndroidPlatform.stop();
	}

	@Test
	public void findsPeersAndLosesTheOneThatLeavesThePeerList() throws Exception {
		// Announced: the public service only, with the device name cut to 20 characters.
		Map<String, String> txt = record(platform.getLocalDevice().uuid, "Living room party sp");
		// record always gives "v" as "1", while the local advertisement carries "5", so the
		// expected map is changed after it is built.
		txt.put("v", "5");
		// The key is the full instance name handed to the radio; a map of one entry also proves
		// that no other local service was added.
		assertEquals(Collections.singletonMap("amzn.auth.ex._amzn-wplay._tcp.local.", txt), ShadowWifiP2pRadio.getLocalServices());

		sendPeers(A, B);
		// A record of another service type is taken by the radio but must never become a device,
		// as the check on uuids below shows.
		assertTrue(ShadowWifiP2pRadio.deliverTxtRecord("printer._ipp._tcp.local.", record("printer", "Printer"), device(A)));
		assertTrue(ShadowWifiP2pRadio.deliverTxtRecord("amzn.auth.ex._amzn-wplay._tcp.local.", record("uuid-a", "A"), device(A)));
		assertTrue(ShadowWifiP2pRadio.deliverTxtRecord("amzn.auth.ex._amzn-wplay._tcp.local.", record("uuid-b", "B"), device(B)));
		// A device is known only after both deviceFound and serviceFound are handled, which
		// happens off the test thread, so both are polled.
		waitFor("uuid-a", true);
		waitFor("uuid-b", true);
		assertEquals(A, known("uuid-a").routes.get("wfd").hardwareAddr);
		assertFalse(uuids().contains("printer"));

		// The new list holds B alone: A, missing from it, is lost, while B keeps its route.
		sendPeers(B);
		waitFor("uuid-a", false);
		assertEquals(B, known("uuid-b").routes.get("wfd").hardwareAddr);

		AndroidPlatform.stop();
		// Once stopped, the radio holds no local services and deliverTxtRecord returns false, so
		// nothing is listening any more.
		assertTrue(ShadowWifiP2pRadio.getLocalServices().isEmpty());
		assertFalse(ShadowWifiP2pRadio.deliverTxtRecord("amzn.auth.ex._amzn-wplay._tcp.local.", record("uuid-a", "A"), device(A)));
	}

	@Test
	public void wifiP2pOffLosesEveryPeerAndOnFindsThemAgain() throws Exception {
		// No peer list is sent first: the peers are found from their TXT records alone.
		ShadowWifiP2pRadio.deliverTxtRecord("amzn.auth.ex._amzn-wplay._tcp.local.", record("uuid-a", "A"), device(A));
		ShadowWifiP2pRadio.deliverTxtRecord("amzn.auth.ex._amzn-wplay._tcp.local.", record("uuid-b", "B"), device(B));
		waitFor("uuid-a", true);
		waitFor("uuid-b", true);

		// On, then off: off drops every peer, leaving the local device as the only one the
		// registrar knows.
		switchWifiP2p(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		switchWifiP2p(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
		// getKnownDevices(null) includes the local device, so after both peers are lost the list
		// is exactly its uuid.
		assertEquals(Collections.singletonList(platform.getLocalDevice().uuid), uuids());

		// On again: the platform starts the "wfd" channel again, which hears that P2P is on.
		switchWifiP2p(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		// The restarted "wfd" channel's communication manager reports enabled once the broadcast
		// has been handled.
		assertTrue(((TWFDSocketFactory) platform.getExternalChannel("wfd")).getCommunicationManager().isEnabled());
		assertTrue(ShadowWifiP2pRadio.deliverTxtRecord("amzn.auth.ex._amzn-wplay._tcp.local.", record("uuid-a", "A"), device(A)));
		waitFor("uuid-a", true);
	}

	/**
	 * A fresh mutable map on each call, so a caller may add or change keys such as "v" without
	 * touching other records.
	 */
	private static Map<String, String> record(String uuid, String name) {
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("n", name);
		txt.put("u", uuid);
		txt.put("t", "0");
		txt.put("a", "0");
		txt.put("v", "1");
		txt.put("dpv", "1");
		return txt;
	}

	private static WifiP2pDevice device(String mac) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceAddress = mac;
		return device;
	}

	/**
	 * Replaces the radio's whole peer list before the broadcast; any address left out counts as a
	 * peer that left.
	 */
	private void sendPeers(String... macs) {
		WifiP2pDeviceList peers = new WifiP2pDeviceList();
		for (String mac : macs) {
			peers.update(device(mac));
		}
		ShadowWifiP2pRadio.setPeers(peers);
		send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
	}

	/**
	 * Wi-Fi P2P on or off, told as Android does: by a sticky broadcast.
	 */
	private void switchWifiP2p(int state) {
		// Sticky, so a receiver registered later still gets the last state; idling runs the
		// receivers on the main looper before this returns.
		context.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idling the main looper delivers the broadcast to its receivers before the caller goes on.
	 */
	private void send(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Uuids of every device the registrar knows, the local one included, since the null filter
	 * matches any service.
	 */
	private List<String> uuids() throws Exception {
		List<String> uuids = new ArrayList<String>();
		for (Device device : platform.getRegistrar().getKnownDevices(null)) {
			uuids.add(device.uuid);
		}
		return uuids;
	}

	/**
	 * The device if it is known with its service (which the registrar takes only for a device it
	 * knows: so the device was reported first).
	 */
	private Device known(String uuid) throws Exception {
		// Returns null when the device or its service is absent; waitFor polls on this.
		for (Device device : platform.getRegistrar().getKnownDevices(new DescriptionFilter("amzn.auth.ex", null))) {
			if (device.uuid.equals(uuid)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Waits at most 5 s for the device to be known, or gone.
	 */
	private void waitFor(String uuid, boolean present) throws Exception {
		// Loops while the found state differs from the wanted one. Example: present is true and
		// the device shows on the third check, so the loop ends after two 10 ms sleeps; after 500
		// sleeps, about 5 s, it fails instead.
		for (int i = 0; (known(uuid) != null) != present; i++) {
			if (i == 500) {
				fail(uuid + (present ? " not found" : " not lost"));
			}
			Thread.sleep(10);
		}
	}
}
