/*
 * Runs the platform's mDNS explorer against two plain JmDNS instances: "peer" registers a remote
 * device's service, and "browser" pushes every resolved and removed service of the type into the
 * two queues. The single test walks a fixed order: find the peer, check the local advertisement's
 * name and TXT records, lose and regain Wi-Fi, reset the search, start a second explorer while
 * offline, then stop the platform. Each step waits by polling the registrar or the queues for up
 * to WAIT_MS, since discovery runs on JmDNS threads. The peer and browser are closed in finally,
 * the platform in @After.
 */
package com.amazon.whisperlink.core.android.explorers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.amazon.whisperlink.LoopbackWifi;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DeviceRegistrar;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.port.android.AndroidPlatform;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The platform's mDNS explorer against plain JmDNS instances, all on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class JmdnsExplorerTest {
	/**
	 * Service type shared by the peer's registration, the browser's listener and the explorer
	 * under test.
	 */
	private static final String TYPE = "_amzn-wplay._tcp.local.";
	/**
	 * Sid the peer advertises and the registrar filter matches; it is also the first part of the
	 * local service's name.
	 */
	private static final String SID = "amzn.dmgr";
	private static final String PEER_UUID = "0123456789abcdef0123456789abcdef";
	/**
	 * Bound on each single wait in the test, not on the whole test.
	 */
	private static final long WAIT_MS = 15000;

	/**
	 * Filled by the browser's listener thread and drained by the test thread; a blocking queue
	 * lets poll wait with a timeout.
	 */
	private final BlockingQueue<ServiceInfo> resolved = new LinkedBlockingQueue<ServiceInfo>();
	private final BlockingQueue<String> removed = new LinkedBlockingQueue<String>();

	@After
	public void tearDown() {
		AndroidPlatform.stop();
	}

	@Test
	public void findsPeerAdvertisesAndStops() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// An empty friendly name: its "n" record is dropped from the advertisement.
		ShadowBuild.setModel("");
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		JmDNS peer = JmDNS.create(loopback, "peer");
		JmDNS browser = JmDNS.create(loopback, "browser");
		try {
			Map<String, String> peerTxt = new HashMap<String, String>();
			peerTxt.put("n", "Peer");
			peerTxt.put("u", PEER_UUID);
			peerTxt.put("t", "3");
			peerTxt.put("a", "0");
			peerTxt.put("v", "2");
			peerTxt.put("dpv", "1");
			// The instance name is built by the same AndroidMdnsUtil the platform uses, so the
			// explorer can read the sid and uuid back from it; port 4321 becomes the peer's inet
			// route.
			peer.registerService(ServiceInfo.create(TYPE, AndroidMdnsUtil.compileAvahiServiceName(SID, PEER_UUID, "00000000", 7), 4321, 0, 0, peerTxt));
			browser.addServiceListener(TYPE, new ServiceListener() {
				@Override
				public void serviceAdded(ServiceEvent event) {
					// An added event brings no TXT record or address, so resolution is requested;
					// its result arrives in serviceResolved.
					event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
				}

				@Override
				public void serviceRemoved(ServiceEvent event) {
					removed.add(event.getName());
				}

				@Override
				public void serviceResolved(ServiceEvent event) {
					resolved.add(event.getInfo());
				}
			});

			// Wi-Fi must be connected before start: without it the platform makes no inet channel,
			// as AndroidPlatformTest shows.
			LoopbackWifi.connect(context);
			AndroidPlatform.start(context);
			DeviceRegistrar registrar = (DeviceRegistrar) PlatformCoreManager.getPlatform().getRegistrar();

			// The peer: deviceFound then serviceFound (the registrar takes a service of a known
			// device only), with an inet route to its address and port.
			Device filterDevice = new Device();
			filterDevice.uuid = PEER_UUID;
			// Matches the SID service only on the device with the peer's uuid.
			DescriptionFilter filter = new DescriptionFilter(SID, filterDevice);
			List<Device> found = awaitKnown(registrar, filter, true);
			assertEquals(1, found.size());
			Route route = found.get(0).routes.get("inet");
			assertEquals("127.0.0.1", route.getIpv4());
			assertEquals(4321, route.getUnsecurePort());
			assertEquals("Peer", found.get(0).friendlyName);
			// The peer plus the local device.
			assertEquals(2, registrar.getKnownDevices(null).size());

			// The advertisement: one service named sid|uuid|snapshot|seq on the inet port, with
			// the TXT records of compileAvahiTxtRecordPairs less the empty ones.
			Device local = WhisperLinkUtil.getLocalDevice(true);
			String separator = AndroidMdnsUtil.NAME_SEPARATOR;
			// Only the prefix of sid, uuid and snapshot hash, each followed by the separator, is
			// fixed; the trailing sequence part is left open.
			ServiceInfo info = resolvedWithPrefix(SID + separator + local.uuid + separator + registrar.getLocalSnapshotHash() + separator);
			assertNotNull(info);
			// The resolved event may come before the TXT record; ask again until it is there.
			for (long end = System.currentTimeMillis() + WAIT_MS; !info.getPropertyNames().hasMoreElements() && System.currentTimeMillis() < end;) {
				// Each getServiceInfo asks again for up to 500 ms; the loop stops once there are
				// property names or WAIT_MS has passed.
				info = browser.getServiceInfo(TYPE, info.getName(), 500);
			}
			assertEquals(local.routes.get("inet").getUnsecurePort(), info.getPort());
			Description dmgr = WhisperLinkUtil.getDeviceManagerServiceDescription();
			Map<String, String> expected = AndroidMdnsUtil.compileAvahiTxtRecordPairs("tcp", null, local, dmgr);
			// The model was set to "", so the utility yields "n" as an empty value; removing it
			// leaves the set that should be advertised.
			assertEquals("", expected.remove("n"));
			// The secure port of the inet route is advertised under "sp".
			assertEquals(String.valueOf(local.routes.get("inet").getSecurePort()), expected.get("sp"));
			Map<String, String> txt = new HashMap<String, String>();
			for (String key : Collections.list(info.getPropertyNames())) {
				txt.put(key, info.getPropertyString(key));
			}
			assertEquals(expected, txt);

			// Wi-Fi lost: mDNS stops and the peer is lost; Wi-Fi back: the peer is found again.
			NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
			// ConnectivityManager now reports Wi-Fi disconnected; the broadcast that follows makes
			// the platform look at it again.
			shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
			connectivityChanged(context);
			assertTrue(awaitKnown(registrar, filter, false).isEmpty());
			LoopbackWifi.connect(context);
			connectivityChanged(context);
			assertEquals(1, awaitKnown(registrar, filter, true).size());

			// Nothing advertised, then a new account hint: the devices found are disabled.
			List<?> explorers = ReflectionHelpers.getStaticField(AndroidPlatform.class, "explorers");
			// ReflectionHelpers reaches private fields; the test relies on the first explorer
			// being the one holding a JmdnsManager.
			JmdnsManager manager = ReflectionHelpers.getField(explorers.get(0), "manager");
			((Explorer) explorers.get(0)).stopDiscoverable();
			Device signedIn = new Device();
			signedIn.accountHint = "abc";
			manager.resetSearch(signedIn);
			assertTrue(awaitKnown(registrar, filter, false).isEmpty());

			// Network not connected: another explorer's start is ignored (no registration), seen
			// once the search completion queued after it comes back.
			shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
			final CountDownLatch searched = new CountDownLatch(1);
			// A second explorer, made apart from the platform and started while Wi-Fi reads
			// disconnected.
			JmdnsExplorer offline = new JmdnsExplorer(context);
			// This registrar overrides only searchComplete, counting the latch down; the
			// platform's registrar is passed alongside it.
			offline.start(new DeviceRegistrar() {
				@Override
				public void searchComplete(Explorer explorer) {
					searched.countDown();
				}
			}, registrar, null);
			offline.stopSearch();
			assertTrue(searched.await(WAIT_MS, TimeUnit.MILLISECONDS));
			// Not discoverable, since the ignored start registered nothing.
			assertFalse(offline.isDiscoverable());

			// Stop: the service is unregistered, JmDNS closed, the peer reported lost.
			JmDNS jmdns = manager.jmdns;
			AndroidPlatform.stop();
			// close() drops the socket.
			assertNull(((JmDNSImpl) jmdns).getSocket());
			// Removals of other services may come first, so polling goes on until this device's
			// name arrives or a poll times out with null.
			String name = removed.poll(WAIT_MS, TimeUnit.MILLISECONDS);
			while (name != null && !name.equals(info.getName())) {
				name = removed.poll(WAIT_MS, TimeUnit.MILLISECONDS);
			}
			assertEquals(info.getName(), name);
			// The loss is reported asynchronously; checks every 50 ms for up to WAIT_MS.
			for (long end = System.currentTimeMillis() + WAIT_MS; !registrar.getKnownDevices(null).isEmpty() && System.currentTimeMillis() < end;) {
				Thread.sleep(50);
			}
			assertTrue(registrar.getKnownDevices(null).isEmpty());
		} finally {
			// Closed in finally so a failed assertion does not leave both JmDNS instances running.
			peer.close();
			browser.close();
		}
	}

	private static void connectivityChanged(Context context) {
		// Only the broadcast: the platform reads the state from ConnectivityManager when it
		// receives it, and idling delivers it at once.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The devices the filter matches, once there are some (present) or none (not present), or
	 * after WAIT_MS.
	 */
	private static List<Device> awaitKnown(DeviceRegistrar registrar, DescriptionFilter filter, boolean present) throws Exception {
		List<Device> found = registrar.getKnownDevices(filter);
		// Loops while isEmpty equals present. Example: present is true and the list is empty, so
		// true == true and it sleeps 50 ms and queries again; once a device shows, false != true
		// ends it. On timeout the last list is returned as is, for the caller to assert.
		for (long end = System.currentTimeMillis() + WAIT_MS; found.isEmpty() == present && System.currentTimeMillis() < end; found = registrar.getKnownDevices(filter)) {
			Thread.sleep(50);
		}
		return found;
	}

	private ServiceInfo resolvedWithPrefix(String prefix) throws InterruptedException {
		// One deadline across all polls: the first poll waits up to WAIT_MS, later ones only for
		// the time left, and once that is zero or less poll returns null at once if the queue is
		// empty.
		long end = System.currentTimeMillis() + WAIT_MS;
		for (ServiceInfo info = resolved.poll(WAIT_MS, TimeUnit.MILLISECONDS); info != null; info = resolved.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
			if (info.getName().startsWith(prefix)) {
				return info;
			}
		}
		return null;
	}
}
