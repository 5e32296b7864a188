package com.amazon.whisperlink.util;

import com.amazon.whisperlink.platform.PasswordProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.thrift.transport.TServerSocket;

public class TransportUtil {
	private static final int BACKLOG = 50;

	private TransportUtil() {
	}

	/**
	 * A TCP server socket on all addresses; port 0 lets the system choose one.
	 */
	public static TServerSocket getTCPServerSocket(int port) {
		return getTCPServerSocket(port, 0, null, null);
	}

	/**
	 * A TCP server socket whose accepted sockets time out after clientTimeout ms (0: never). A
	 * null bindAddress means all addresses. A plain TCP socket needs no key store, so the
	 * password provider is not used.
	 */
	public static TServerSocket getTCPServerSocket(int port, int clientTimeout, InetAddress bindAddress, PasswordProvider passwordProvider) {
		try {
			ServerSocket serverSocket = new ServerSocket(port, BACKLOG, bindAddress);
			return new TServerSocket(serverSocket, clientTimeout);
		} catch (IOException e) {
			throw new IllegalStateException("Could not open a server socket on port " + port, e);
		}
	}
}
