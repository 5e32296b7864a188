package com.amazon.whisperlink.port.android.transport;

import android.content.Context;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.port.android.SecurityManagerFactory;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TransportUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The external channel "inet": TCP sockets on the address of the Wi-Fi or Ethernet connection, and
 * TLS sockets for the secure transport, with the key and trust managers of
 * {@link SecurityManagerFactory}. Both ends of a TLS socket show their certificate, so
 * {@link #getPublicKeys} gives the keys of both. The OS chooses the server ports.
 */
public class TInetSocketFactory implements TExternalCommunicationChannelFactory {

	final public static String COMM_CHANNEL_ID = "inet";
	private static final String TAG = "TInetSocketFactory";
	/**
	 * Reaches compareTo through getTransportFeatures, which sets the channel's order among the
	 * others.
	 */
	private static final int PRIORITY = 1;
	/**
	 * Connection queue length of the TLS server socket only; the plain socket is made by
	 * TransportUtil.
	 */
	private static final int BACKLOG = 50;
	private SSLContext sslContext;
	private PasswordProvider serverPasswordProvider;
	/**
	 * -1 means no server socket made yet; volatile because the port is set by the thread making
	 * the socket and may be read from another through getLocalConnInfo.
	 */
	private volatile int secureServerSocketPort = -1;
	private volatile int serverSocketPort = -1;
	private TransportFeatures mFeatures;

	@Override
	public String getCommunicationChannelId() {
		return COMM_CHANNEL_ID;
	}

	@Override
	public void initialize(Object ctx, PasswordProvider serverPasswordProvider) throws InstantiationException {
		SecurityManagerFactory security = SecurityManagerFactory.getInstance();
		// Makes the key store and trust store files on the first start, reads them after.
		security.init((Context) ctx);
		// Without key managers TLS has no certificate to show, so the channel refuses to
		// initialize and AndroidPlatform leaves it out.
		if (security.getKeyManagers() == null) {
			throw new InstantiationException("No key store");
		}
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(security.getKeyManagers(), security.getTrustManagers(), EncryptionUtil.randomGenerator);
		} catch (GeneralSecurityException e) {
			// Wrapped so that callers only have InstantiationException to handle.
			throw new InstantiationException("No TLS: " + e.getMessage());
		}
		// Used only for the plain server socket; AndroidPlatform passes null.
		this.serverPasswordProvider = serverPasswordProvider;
	}

	@Override
	public TServerTransport getSecureServerTransport() throws TTransportException {
		// As in TWFDSocketFactory, the port stays -1 unless the socket is made.
		secureServerSocketPort = -1;
		try {
			// Port 0 lets the OS choose a free port; the socket binds only to the Wi-Fi or
			// Ethernet address.
			SSLServerSocket socket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(0, BACKLOG, getLocalAddress());
			// The client shows its certificate too, so each end knows the other's key.
			socket.setNeedClientAuth(true);
			// Recorded so that getLocalConnInfo can announce the secure port.
			secureServerSocketPort = socket.getLocalPort();
			return new TServerSocket(socket);
		} catch (IOException e) {
			throw new TTransportException("Could not open a TLS server socket", e);
		}
	}

	@Override
	public TServerTransport getServerTransport() throws TTransportException {
		serverSocketPort = -1;
		// The OS chooses the port; the port actually given is read back next and announced in the
		// route.
		TServerSocket socket = TransportUtil.getTCPServerSocket(0, 0, getLocalAddress(), serverPasswordProvider);
		serverSocketPort = socket.getServerSocket().getLocalPort();
		return socket;
	}

	/**
	 * Throws when there is no Wi-Fi or Ethernet address, so a server socket is never bound without
	 * one.
	 */
	private static InetAddress getLocalAddress() throws TTransportException {
		String address = DeviceUtil.getLocalWlanOrEthernetIPAddress();
		if (address == null) {
			throw new TTransportException("No Wi-Fi or Ethernet address");
		}
		try {
			return InetAddress.getByName(address);
		} catch (IOException e) {
			throw new TTransportException("Bad local address " + address, e);
		}
	}

	/**
	 * An open TLS socket to the route's secure port.
	 */
	@Override
	public TTransport getSecureTransport(TransportOptions options) throws TTransportException {
		if (options == null || options.getConnInfo() == null) {
			throw new TTransportException("No transport options specified");
		}
		Route route = options.getConnInfo();
		Socket socket = null;
		try {
			// Made unconnected so that connect can use the connect timeout; the TLS handshake runs
			// on first use.
			socket = sslContext.getSocketFactory().createSocket();
			socket.connect(new InetSocketAddress(route.getIpv4(), route.getSecurePort()), options.getConnectTimeout());
			socket.setSoTimeout(options.getReadTimeout());
			return new TSocket(socket);
		} catch (IOException e) {
			// Closed here because the caller never receives the socket when the connect fails.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException closeError) {
					Log.debug(TAG, "Could not close socket: " + closeError.getMessage());
				}
			}
			throw new TTransportException(TTransportException.NOT_OPEN, "Could not connect to " + route, e);
		}
	}

	/**
	 * A TCP socket to the route's unsecure port, opened by the caller.
	 */
	@Override
	public TTransport getTransport(TransportOptions options) throws TTransportException {
		if (options == null || options.getConnInfo() == null) {
			throw new TTransportException("No transport options specified");
		}
		Route route = options.getConnInfo();
		// Unlike getSecureTransport this socket is not opened here, and the connect timeout is not
		// used.
		return new TSocket(route.getIpv4(), route.getUnsecurePort(), options.getReadTimeout());
	}

	/**
	 * The public keys of the local and the peer certificate of a TLS socket, Base64 encoded; null
	 * for a plain socket or when the handshake failed.
	 */
	@Override
	public SSLKeys getPublicKeys(TTransport sslTransport) {
		// Only a TSocket wrapping an SSLSocket has certificates to read.
		if (!(sslTransport instanceof TSocket) || !(((TSocket) sslTransport).getSocket() instanceof SSLSocket)) {
			return null;
		}
		// getSession runs the handshake if it has not run yet; after a failed handshake, asking
		// for the peer certificates throws, which is caught below.
		SSLSession session = ((SSLSocket) ((TSocket) sslTransport).getSocket()).getSession();
		try {
			Certificate[] local = session.getLocalCertificates();
			Certificate[] peer = session.getPeerCertificates();
			// Index 0 is the end-entity certificate, the one carrying that end's own key.
			if (local == null || local.length == 0 || peer.length == 0) {
				return null;
			}
			// The local key comes first, then the peer's.
			return new SSLKeys(encodeKey(local[0]), encodeKey(peer[0]));
		} catch (SSLPeerUnverifiedException e) {
			Log.warning(TAG, "No peer certificate: " + e.getMessage());
			return null;
		}
	}

	private static String encodeKey(Certificate certificate) {
		return EncryptionUtil.base64Encode(certificate.getPublicKey().getEncoded());
	}

	/**
	 * The route to this device on this channel, with the ports of the server sockets made; null
	 * without a Wi-Fi or Ethernet address or before the server socket is made.
	 */
	@Override
	public Route getLocalConnInfo() {
		String address = DeviceUtil.getLocalWlanOrEthernetIPAddress();
		// A route needs at least the plain port; the secure port is added only when the TLS server
		// socket was made.
		if (address == null || serverSocketPort < 0) {
			return null;
		}
		Route route = new Route();
		route.setIpv4(address);
		route.setUnsecurePort(serverSocketPort);
		if (secureServerSocketPort >= 0) {
			route.setSecurePort(secureServerSocketPort);
		}
		return route;
	}

	@Override
	public Route getRouteFromConnectionMetadata(String metadata, TTransport transport) {
		// no op
		return null;
	}

	@Override
	public String getConnectionMetadata(Route route) {
		// Not implemented yet
		return null;
	}

	@Override
	public void start() {
		// The sockets are made by the server and the clients.
	}

	@Override
	public void stop() {
		// The server closes its sockets.
	}

	@Override
	public void onNetworkConnected() {
	}

	@Override
	public void onNetworkDisconnected() {
	}

	@Override
	public boolean isAvailableOnSleep() {
		return false;
	}

	@Override
	public boolean supportInterface(String interfaceName) {
		// The address comes from the Wi-Fi connection, not from an interface chosen by name.
		return false;
	}

	@Override
	public boolean isChannelReady() {
		// Ready once initialize has made the TLS context; this says nothing about the network
		// state.
		return sslContext != null;
	}

	@Override
	public TransportFeatures getTransportFeatures() {
		// Made on first use with PRIORITY and then reused.
		if (mFeatures == null) {
			mFeatures = new TransportFeatures();
			mFeatures.setPriority(PRIORITY);
		}
		return mFeatures;
	}

	@Override
	public int compareTo(TCommunicationChannelFactory commChFact) {
		return this.getTransportFeatures().compareTo(commChFact.getTransportFeatures());
	}

	@Override
	public Route parseRoute(String uriString) throws TTransportException {
		throw new TTransportException("Operation not yet implemented");
	}

	@Override
	public String getLocalTransportConnInfo(TTransport transport) throws TTransportException {
		throw new TTransportException("Operation not yet implemented");
	}

	@Override
	public boolean isDiscoverable() {
		return true;
	}
}
