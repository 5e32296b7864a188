package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.service.Route;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel to other devices, addressed by a Route.
 */
public interface TExternalCommunicationChannelFactory extends TCommunicationChannelFactory {
	/**
	 * The public keys of the two ends of a secure transport.
	 */
	public static class SSLKeys {
		private final String localPublicKey;
		private final String remotePublicKey;

		public SSLKeys(String localPublicKey, String remotePublicKey) {
			this.localPublicKey = localPublicKey;
			this.remotePublicKey = remotePublicKey;
		}

		public String getLocalPublicKey() {
			return localPublicKey;
		}

		public String getRemotePublicKey() {
			return remotePublicKey;
		}
	}

	void initialize(Object ctx, PasswordProvider serverPasswordProvider) throws InstantiationException;

	/**
	 * WPServer marks only connections accepted here as secure, and it serves EXTERNAL_ENCRYPTION
	 * services on those alone.
	 */
	TServerTransport getSecureServerTransport() throws TTransportException;

	TServerTransport getServerTransport() throws TTransportException;

	/**
	 * Connection uses this for services that ask for EXTERNAL_ENCRYPTION. The options carry the
	 * peer's route on this channel and the timeouts.
	 */
	TTransport getSecureTransport(TransportOptions options) throws TTransportException;

	TTransport getTransport(TransportOptions options) throws TTransportException;

	/**
	 * The route other devices use to reach this one on this channel, or null if there is none.
	 */
	Route getLocalConnInfo();

	/**
	 * The keys of a secure transport of this channel, or null if it has none.
	 */
	SSLKeys getPublicKeys(TTransport sslTransport);

	Route getRouteFromConnectionMetadata(String metadata, TTransport transport);

	String getConnectionMetadata(Route route);

	void onNetworkConnected();

	void onNetworkDisconnected();

	boolean isAvailableOnSleep();

	boolean supportInterface(String interfaceName);

	boolean isChannelReady();

	Route parseRoute(String uriString) throws TTransportException;

	String getLocalTransportConnInfo(TTransport transport) throws TTransportException;
}
