package com.amazon.whisperlink.port.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.whisperlink.LoopbackWifi;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthDaemonInternalService;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory.SSLKeys;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.thrift.transport.TTransport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest {

	@After
	public void tearDown() {
		AndroidPlatform.stop();
	}

	@Test
	public void startServesTheAuthServicesOnLoopback() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LoopbackWifi.connect(context);
		PlatformCoreManager platform = AndroidPlatform.start(context);

		Device device = platform.getLocalDevice();
		// A 32-character uuid, the same length the other tests here use.
		assertEquals(32, device.uuid.length());
		Route inet = device.routes.get("inet");
		assertEquals("127.0.0.1", inet.getIpv4());
		Set<String> sids = new HashSet<String>();
		for (Description description : platform.getLocalServices()) {
			sids.add(description.sid);
		}
		assertTrue(sids.contains("amzn.auth.ex") && sids.contains("amzn.auth.in"));

		// The secure port takes TLS with both certificates: this device's own at both ends.
		TExternalCommunicationChannelFactory channel = platform.getExternalChannel("inet");
		// Connects to the device's own inet route with 2000 ms timeouts.
		TTransport tls = channel.getSecureTransport(new TransportOptions(inet, 2000, 2000));
		try {
			SSLKeys keys = channel.getPublicKeys(tls);
			assertNotNull(keys.getLocalPublicKey());
			assertEquals(keys.getLocalPublicKey(), keys.getRemotePublicKey());
		} finally {
			// Closed in finally so a failed key check does not leave the socket open.
			tls.close();
		}

		// A call to amzn.auth.in through Connection, on the internal channel.
		Connection<AuthDaemonInternal.Iface> connection = new Connection<AuthDaemonInternal.Iface>(
				WhisperLinkUtil.getLocalDevice(false), AuthDaemonInternalService.SERVICE_DESCRIPTION,
				new AuthDaemonInternal.Client.Factory());
		try {
			// A fresh platform has no authenticated devices yet.
			assertTrue(connection.connect().getCurrentAuths().isEmpty());
		} finally {
			connection.close();
		}
	}

	@Test
	public void withoutWifiAddressThereIsNoInetChannel() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PlatformCoreManager platform = AndroidPlatform.start(context);
		// Wi-Fi was never connected before this start.
		assertNull(platform.getExternalChannel("inet"));
		assertNull(platform.getLocalDevice().routes.get("inet"));
		// Still two local services, even without the inet channel.
		assertEquals(2, platform.getLocalServices().size());

		// A restart keeps the device's uuid.
		String uuid = platform.getLocalDevice().uuid;
		AndroidPlatform.stop();
		assertEquals(uuid, AndroidPlatform.start(context).getLocalDevice().uuid);
	}
}
