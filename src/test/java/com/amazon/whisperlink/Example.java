package com.amazon.whisperlink;

import android.content.Context;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthDaemonExternalService;
import com.amazon.whisperlink.internal.AuthDaemonInternalService;
import com.amazon.whisperlink.port.android.AndroidPlatform;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: one device on Wi-Fi at 127.0.0.1. It starts the platform, prints its device,
 * searches, and gets a token for the authentication service of every device it finds (then prints
 * the devices it is authenticated with), until example.seconds (30) have passed. Run with `mvn test -Dtest=Example`; two at once find each
 * other.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LoopbackWifi.connect(context);
		PlatformCoreManager platform = AndroidPlatform.start(context);
		long end = System.currentTimeMillis() + Long.getLong("example.seconds", 30) * 1000;
		try {
			System.out.println("This device: " + platform.getLocalDevice());
			System.out.println("Searching until " + new java.util.Date(end));
			Set<String> done = new HashSet<String>();
			while (System.currentTimeMillis() < end) {
				for (Device device : platform.getRegistrar().getKnownDevices(null)) {
					if (!WhisperLinkUtil.isLocalDevice(device) && !done.contains(device.uuid)) {
						System.out.println("Found device: " + device);
						try {
							printToken(device);
							done.add(device.uuid);
						} catch (Exception e) {
							System.out.println("No token for " + device.uuid + " yet: " + e);
						}
					}
				}
				Thread.sleep(500);
			}
		} finally {
			AndroidPlatform.stop();
		}
	}

	/**
	 * Prints a token for the device's amzn.auth.ex, asked of this device's amzn.auth.in, and the
	 * devices this one is then authenticated with.
	 */
	private static void printToken(Device device) throws Exception {
		Connection<AuthDaemonInternal.Iface> connection = new Connection<AuthDaemonInternal.Iface>(
				WhisperLinkUtil.getLocalDevice(false), AuthDaemonInternalService.SERVICE_DESCRIPTION,
				new AuthDaemonInternal.Client.Factory());
		try {
			AuthDaemonInternal.Iface authDaemon = connection.connect();
			AuthToken token = authDaemon.getToken(AuthDaemonExternalService.SERVICE_DESCRIPTION, device, false);
			System.out.println("Token for " + device.uuid + ": " + token);
			System.out.println("Authenticated devices (uuid=level): " + authDaemon.getCurrentAuths());
		} finally {
			connection.close();
		}
	}
}
