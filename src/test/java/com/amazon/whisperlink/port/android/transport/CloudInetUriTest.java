/*
 * Checks that CloudInetUri turns a Route into a URI tied to the current Wi-Fi SSID and back again.
 * It also checks that CloudInetUri gives null for a route lacking an address or port, and for a
 * URI that has a foreign URN, lacks a field, has a zero port, or was made on another SSID. Both
 * constructors read the SSID through the same context, so joinWifi must run before a URI is built
 * or parsed.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.service.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CloudInetUriTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sets the SSID that the shadowed WifiManager reports as its connection info, which is what
	 * CloudInetUri reads from the context.
	 */
	private void joinWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * A negative unsecurePort leaves the port unset rather than storing it; the missing-port null
	 * case relies on this.
	 */
	private static Route route(String ipv4, String mac, int unsecurePort) {
		Route route = new Route();
		route.setIpv4(ipv4);
		route.setHardwareAddr(mac);
		if (unsecurePort >= 0) {
			route.setUnsecurePort(unsecurePort);
		}
		return route;
	}

	@Test
	public void routeRoundTripsThroughUriOnTheSameWifi() {
		// The SSID holds both ':' and '\' so that both escapes show in the expected URI.
		joinWifi("Home:Net\\1");
		Route route = route("127.0.0.1", "aa:bb:cc:dd:ee:ff", 4000);

		String uri = new CloudInetUri(route, context).getUri();

		// Android reports the SSID in quotes; ':' and '\' are escaped with '\'.
		assertEquals("uri:urn:inet-endpoint:ssid:\"Home\\:Net\\\\1\":mac:aa\\:bb\\:cc\\:dd\\:ee\\:ff"
				+ ":ipv4:127.0.0.1:unsec:4000:sec:0", uri);
		// The unset secure port goes out as 0 and stays unset on the way back.
		assertEquals(route, new CloudInetUri(uri, context).getRoute());
	}

	@Test
	public void incompleteRoutesAndForeignUrisGiveNull() {
		joinWifi("Home");
		// Built while on "Home" and parsed again only after the switch to "Office".
		String uri = new CloudInetUri(route("127.0.0.1", "aa", 4000), context).getUri();
		String ssid = "uri:urn:inet-endpoint:ssid:\"Home\"";

		assertNull(new CloudInetUri(route(null, "aa", 4000), context).getUri());
		assertNull(new CloudInetUri(route("127.0.0.1", "aa", -1), context).getUri());
		assertNull(new CloudInetUri("uri:urn:other:ssid:\"Home\"", context).getRoute());
		// Lacks the mac field.
		assertNull(new CloudInetUri(ssid + ":ipv4:127.0.0.1:unsec:4000:sec:0", context).getRoute());
		// Lacks the ipv4 field.
		assertNull(new CloudInetUri(ssid + ":mac:aa:unsec:4000:sec:0", context).getRoute());
		// An unsecure port of 0 is refused like a missing one.
		assertNull(new CloudInetUri(ssid + ":mac:aa:ipv4:127.0.0.1:unsec:0:sec:0", context).getRoute());
		// Lacks the ssid field.
		assertNull(new CloudInetUri("uri:urn:inet-endpoint:mac:aa:ipv4:127.0.0.1:unsec:4000", context).getRoute());

		// The same URI made on "Home" no longer parses once the SSID differs.
		joinWifi("Office");
		assertNull(new CloudInetUri(uri, context).getRoute());
	}
}
