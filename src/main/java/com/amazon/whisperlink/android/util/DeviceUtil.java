package com.amazon.whisperlink.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Static network helpers; each lookup that needs an Android context returns null when the platform
 * gives none.
 */
public class DeviceUtil {
	private static final String TAG = "DeviceUtil";
	private static final long RETRY_WAIT_MS = 500;

	private DeviceUtil() {
	}

	/**
	 * Null when there is no platform manager or it has no AndroidApplicationContext feature.
	 */
	private static Context getContext() {
		PlatformManager platform = PlatformManager.getPlatformManager();
		AndroidApplicationContext context = platform == null ? null : platform.getFeature(AndroidApplicationContext.class);
		return context == null ? null : context.getAndroidContext();
	}

	/**
	 * The IPv4 address of the Wi-Fi connection, as WifiManager reports it; null when there is
	 * none.
	 */
	public static String getLocalWlanOrEthernetIPAddress() {
		Context context = getContext();
		if (context == null) {
			return null;
		}
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		// A value of 0 means WifiInfo has no address, so there is no connection to report.
		if (ip == 0) {
			return null;
		}
		// WifiInfo gives the address with its first byte lowest.
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	/**
	 * "aa:bb:cc:dd:ee:ff", or null when there is no hardware address.
	 */
	public static String getMacAddress(byte[] hardwareAddress) {
		if (hardwareAddress == null || hardwareAddress.length == 0) {
			return null;
		}
		StringBuilder mac = new StringBuilder();
		for (byte b : hardwareAddress) {
			if (mac.length() > 0) {
				mac.append(':');
			}
			// The mask keeps each byte in 0..255, so each byte gives exactly two hex digits; 0x0a
			// gives "0a".
			mac.append(String.format("%02x", b & 0xff));
		}
		return mac.toString();
	}

	/**
	 * The IP address of the Wi-Fi Direct group client with this MAC address, from the group that
	 * Android last announced (the sticky WIFI_P2P_CONNECTION_CHANGED_ACTION broadcast); looked up
	 * to retries times, a short sleep apart, null when it is not found. It posts no Wi-Fi P2P
	 * request, so it may run on the channel's looper.
	 */
	public static String getWFDClientIpAddrFromMacAddr(String macAddr, int retries) {
		Context context = getContext();
		if (context == null || StringUtil.isEmpty(macAddr)) {
			return null;
		}
		IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		// With retries of 0 or less, nothing is looked up and the result is null.
		for (int attempt = 0; attempt < retries; attempt++) {
			// The sleep comes only between attempts, so n retries wait at most (n - 1) * 500 ms.
			if (attempt > 0) {
				try {
					Thread.sleep(RETRY_WAIT_MS);
				} catch (InterruptedException e) {
					// The interrupt flag is restored so the caller still sees it; the lookup gives
					// up.
					Thread.currentThread().interrupt();
					return null;
				}
			}
			// A null receiver only returns the current sticky intent and registers nothing, so
			// there is nothing to unregister.
			Intent sticky = context.registerReceiver(null, filter);
			WifiP2pGroup group = sticky == null ? null : sticky.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
			if (group != null) {
				for (WifiP2pDevice client : group.getClientList()) {
					// MACs are compared ignoring case. A client with no IP address yet is skipped,
					// and a later attempt may find it.
					if (macAddr.equalsIgnoreCase(client.deviceAddress) && client.getIpAddress() != null) {
						return client.getIpAddress().getHostAddress();
					}
				}
			}
		}
		Log.debug(TAG, "No IP address found for " + macAddr);
		return null;
	}

	/**
	 * The IPv4 address of this device's Wi-Fi Direct interface (named "p2p..."), or null.
	 */
	public static String getLocalWFDIPAddress() {
		try {
			// Takes the first IPv4 address of the first interface named "p2p...". IPv6 addresses
			// are passed over.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!intf.getName().startsWith("p2p")) {
					continue;
				}
				for (InetAddress address : Collections.list(intf.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure while listing interfaces is logged and gives null.
			Log.error(TAG, "Can't read the Wi-Fi Direct address", e);
		}
		return null;
	}
}
