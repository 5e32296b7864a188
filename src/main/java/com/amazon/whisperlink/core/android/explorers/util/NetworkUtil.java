/*
 * Tells whether Wi-Fi or Ethernet is connected by asking ConnectivityManager about each type in
 * turn. A type the device lacks yields a null NetworkInfo and counts as not connected.
 */
package com.amazon.whisperlink.core.android.explorers.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	private NetworkUtil() {
	}

	public static boolean isWifiOrEthernetConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return isConnected(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
				|| isConnected(manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET));
	}

	private static boolean isConnected(NetworkInfo info) {
		return info != null && info.isConnected();
	}
}
