/*
 * Runs a server for a fixed list of services. start fills the sid-keyed processor and description
 * maps, and opens each server transport through listen, which starts an acceptor thread. It then
 * registers the descriptions with the platform. Each accepted connection gets a worker that runs
 * serve, which reads the sid, applies the access checks and loops over calls. stop undoes start
 * and closes the open connections, and the volatile running flag ends every loop.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Serves the processors of DefaultSystemServices. Every service gets a local socket named by its
 * sid on the internal channel; services that are not LOCAL are also served on the server
 * transports of every external channel, those asking for EXTERNAL_ENCRYPTION on the secure one
 * only. A client first writes the sid (a Thrift string), then makes its calls. There is a thread
 * per server transport and one per connection.
 */
public class WPServer {
	private static final String TAG = "WPServer";
	/**
	 * This value is passed as the client timeout of each internal server transport.
	 */
	private static final int CLIENT_TIMEOUT = 30000;
	/**
	 * Each worker thread sets this value for the length of its connection.
	 */
	private static final ThreadLocal<TWhisperLinkTransport> currentTransport = new ThreadLocal<TWhisperLinkTransport>();

	private final List<DefaultSystemService> services;
	/**
	 * Concurrent maps, because worker threads read them while start and stop change them.
	 */
	private final Map<String, TProcessor> processors = new ConcurrentHashMap<String, TProcessor>();
	private final Map<String, Description> descriptions = new ConcurrentHashMap<String, Description>();
	private final List<TServerTransport> serverTransports = new ArrayList<TServerTransport>();
	/**
	 * The open connections, so that stop can close them. Each worker adds itself and removes
	 * itself.
	 */
	private final Set<TTransport> connections = ConcurrentHashMap.newKeySet();
	/**
	 * Read without the lock by the acceptor and worker threads, so it is volatile.
	 */
	private volatile boolean running;

	public WPServer(List<DefaultSystemService> services) {
		// The list is copied, so later changes to the caller's list do not affect this server.
		this.services = new ArrayList<DefaultSystemService>(services);
	}

	/**
	 * The transport of the call being served on this thread, null outside a call.
	 */
	public static TWhisperLinkTransport getCurrentTransport() {
		return currentTransport.get();
	}

	/**
	 * Opens the server transports and registers the services with the running platform. On
	 * failure, what was opened is closed again.
	 */
	public synchronized void start() throws TTransportException {
		// A second start while running does nothing.
		if (running) {
			return;
		}
		PlatformCoreManager platform = PlatformCoreManager.getPlatform();
		// This is set before any listen, so new acceptor loops do not exit at once.
		running = true;
		try {
			boolean external = false;
			TInternalCommunicationChannelFactory internal = platform.getInternalChannel();
			for (DefaultSystemService service : services) {
				Description description = service.getSystemServiceDescription();
				// Keyed by sid, so a later service with the same sid replaces the earlier entries.
				processors.put(description.sid, service.createProcessor());
				descriptions.put(description.sid, description);
				// Without an internal channel, no local socket is opened for any service.
				if (internal != null) {
					listen(internal.getServerTransport(description.sid, CLIENT_TIMEOUT),
							internal.getCommunicationChannelId(), null, false);
				}
				// One non-LOCAL service is enough. With one LOCAL service and one other, external
				// becomes true, and every external channel is served.
				external |= description.accessLevel != AccessLevel.LOCAL.getValue();
			}
			if (external) {
				for (TExternalCommunicationChannelFactory channel : platform.getExternalChannels()) {
					listen(channel.getServerTransport(), channel.getCommunicationChannelId(), channel, false);
					// Both the plain and the secure transport are opened. serve decides per
					// service which of them may reach it.
					listen(channel.getSecureServerTransport(), channel.getCommunicationChannelId(), channel, true);
				}
			}
			// Registration comes after every transport is listening. If any listen throws, no
			// description has been registered yet.
			for (Description description : descriptions.values()) {
				platform.addLocalService(description);
			}
		} catch (TTransportException | RuntimeException e) {
			// Undo whatever was opened, then pass the failure on.
			stop();
			throw e;
		}
	}

	/**
	 * running goes false first, so acceptors treat the failed accept after the close as shutdown
	 * and do not log it.
	 */
	public synchronized void stop() {
		running = false;
		PlatformCoreManager platform = PlatformCoreManager.getPlatform();
		for (Description description : descriptions.values()) {
			if (platform != null) {
				platform.removeLocalService(description);
			}
		}
		for (TServerTransport serverTransport : serverTransports) {
			serverTransport.close();
		}
		serverTransports.clear();
		// Closing a connection makes its worker's blocked read fail. The worker's finally then
		// removes it from the set, and this set's iteration tolerates that removal.
		for (TTransport connection : connections) {
			connection.close();
		}
		processors.clear();
		descriptions.clear();
	}

	private void listen(final TServerTransport serverTransport, final String channel,
			final TExternalCommunicationChannelFactory factory, final boolean secure) throws TTransportException {
		// The transport is recorded before listen, so stop closes it even when listen throws.
		serverTransports.add(serverTransport);
		serverTransport.listen();
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final TTransport client = serverTransport.accept();
						Thread worker = new Thread(new Runnable() {
							public void run() {
								// factory is null for the internal channel, so that transport has
								// no public keys.
								serve(new TWhisperLinkTransport(client, channel, factory), secure);
							}
						}, TAG + "-" + channel + "-call");
						worker.setDaemon(true);
						worker.start();
					} catch (TTransportException e) {
						if (running) {
							Log.error(TAG, "Accept failed on " + channel, e);
						}
						return;
					}
				}
			}
		}, TAG + "-" + channel + (secure ? "-secure" : ""));
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(TWhisperLinkTransport transport, boolean secure) {
		connections.add(transport);
		try {
			TBinaryProtocol protocol = new TBinaryProtocol(transport);
			// The client's first message is the sid, before any call.
			String sid = protocol.readString();
			Description description = descriptions.get(sid);
			TProcessor processor = processors.get(sid);
			// An unknown sid closes the connection without reading anything further.
			if (description == null || processor == null) {
				Log.warning(TAG, "No service " + sid);
				return;
			}
			// Channels are compared by id. With no internal channel the id is null, and every
			// connection counts as external.
			boolean internal = transport.getChannel().equals(internalChannelId());
			// On a non-internal channel, a LOCAL service is always refused. A service with the
			// EXTERNAL_ENCRYPTION bit, for example security 1, is refused on the plain transport
			// and served on the secure one.
			if (!internal && (description.accessLevel == AccessLevel.LOCAL.getValue()
					|| (!secure && (description.security & Security.EXTERNAL_ENCRYPTION.getValue()) != 0))) {
				Log.warning(TAG, "Refused " + sid + " on " + transport.getChannel() + (secure ? " (secure)" : ""));
				return;
			}
			// This lets the processor's handlers reach the connection through getCurrentTransport.
			currentTransport.set(transport);
			// The loop runs one call per pass and ends when process returns false or stop clears
			// running.
			while (running && processor.process(protocol, protocol)) {
				// one call per loop, until the client closes the connection
			}
		} catch (TTransportException e) {
			// the client closed the connection
		} catch (TException e) {
			Log.error(TAG, "Call failed", e);
		} finally {
			// The thread-local is cleared and the transport closed in every case, including an
			// early return.
			currentTransport.remove();
			connections.remove(transport);
			transport.close();
		}
	}

	/**
	 * Returns null when no platform is running or the platform has no internal channel.
	 */
	private static String internalChannelId() {
		PlatformCoreManager platform = PlatformCoreManager.getPlatform();
		TInternalCommunicationChannelFactory internal = platform == null ? null : platform.getInternalChannel();
		return internal == null ? null : internal.getCommunicationChannelId();
	}
}
