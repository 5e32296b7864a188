package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

/**
 * Where and how to open a transport of an external channel. Timeouts are in milliseconds.
 */
public class TransportOptions {
	private final Route connInfo;
	private final int connectTimeout;
	private final int readTimeout;

	/**
	 * Both timeouts reach the channel unchanged; Connection passes 10000 for each. connInfo is the
	 * peer's route on that channel.
	 */
	public TransportOptions(Route connInfo, int connectTimeout, int readTimeout) {
		this.connInfo = connInfo;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public Route getConnInfo() {
		return connInfo;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}
}
