/*
 * Opens a client to one service. connect picks the channel, opens the transport, sends the sid and
 * builds the client through the factory. getWhisperLinkTransport returns null until connect
 * succeeds and again after close. One instance holds at most one transport, and each connect
 * replaces it.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TransportOptions;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A client connection to a service of a device. The local device is reached on the internal
 * channel, another one on its first route of a channel this platform has ("inet" before "wfd"),
 * over the channel's secure transport when the service asks for EXTERNAL_ENCRYPTION. The service
 * id is written first (a Thrift string), so the server knows which service is called.
 */
public class Connection<T> {
	private static final int TIMEOUT = 10000;
	/**
	 * Keys into device.routes, tried in this order; the first key with both a route and a platform
	 * channel wins.
	 */
	private static final String[] ROUTE_ORDER = {"inet", "wfd"};

	private final Device device;
	private final Description description;
	private final TServiceClientFactory<?> factory;
	private TWhisperLinkTransport transport;

	public Connection(Device device, Description description, TServiceClientFactory<?> factory) {
		this.device = device;
		this.description = description;
		this.factory = factory;
	}

	@SuppressWarnings("unchecked")
	public T connect() throws TException {
		PlatformCoreManager platform = PlatformCoreManager.getPlatform();
		if (platform == null) {
			throw new TTransportException("No platform running");
		}
		// The local device is reached on the internal channel by service id, with a null factory,
		// so it has no public keys.
		if (WhisperLinkUtil.isLocalDevice(device)) {
			TInternalCommunicationChannelFactory internal = platform.getInternalChannel();
			transport = new TWhisperLinkTransport(internal.getTransport(description.sid, TIMEOUT),
					internal.getCommunicationChannelId(), null);
		} else {
			transport = openExternal(platform);
		}
		// A transport is opened only if it is not already open.
		if (!transport.isOpen()) {
			transport.open();
		}
		TBinaryProtocol protocol = new TBinaryProtocol(transport);
		// The sid is written and flushed before the client exists, matching WPServer, which reads
		// it first.
		protocol.writeString(description.sid);
		transport.flush();
		return (T) factory.getClient(protocol);
	}

	private TWhisperLinkTransport openExternal(PlatformCoreManager platform) throws TTransportException {
		// Set when the EXTERNAL_ENCRYPTION bit is present, for example security 1 or 3.
		boolean secure = (description.security & Security.EXTERNAL_ENCRYPTION.getValue()) != 0;
		for (String channel : ROUTE_ORDER) {
			// A device with no routes map is tried like one with no matching route.
			Route route = device.routes == null ? null : device.routes.get(channel);
			TExternalCommunicationChannelFactory external = platform.getExternalChannel(channel);
			// For example, a device with only a "wfd" route skips "inet" and uses wfd, but only if
			// the platform has a wfd channel.
			if (route != null && external != null) {
				TransportOptions options = new TransportOptions(route, TIMEOUT, TIMEOUT);
				TTransport channelTransport = secure ? external.getSecureTransport(options) : external.getTransport(options);
				return new TWhisperLinkTransport(channelTransport, channel, external);
			}
		}
		// This is reached when no channel in ROUTE_ORDER has both a route and a platform channel.
		throw new TTransportException("No route to device " + WhisperLinkUtil.printDeviceUuid(device));
	}

	public TWhisperLinkTransport getWhisperLinkTransport() {
		return transport;
	}

	/**
	 * The field is nulled, so a second close does nothing and connect can run again.
	 */
	public void close() {
		if (transport != null) {
			transport.close();
			transport = null;
		}
	}
}
