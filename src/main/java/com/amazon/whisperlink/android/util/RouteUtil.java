package com.amazon.whisperlink.android.util;

import com.amazon.whisperlink.service.Route;

public class RouteUtil {
	private RouteUtil() {
	}

	/**
	 * A route with only the hardware address set; the caller adds the ports.
	 */
	public static Route createRouteWithMacAddr(String macAddr) {
		// IPv4 and both ports are left unset.
		Route route = new Route();
		route.setHardwareAddr(macAddr);
		return route;
	}
}
