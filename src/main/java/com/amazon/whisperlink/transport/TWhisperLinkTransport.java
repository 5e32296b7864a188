package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.port.android.transport.TLocalSocket;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A transport of a WhisperLink channel: it wraps the channel's transport and knows the channel,
 * the public keys of a secure transport and the peer application of a local one.
 */
public class TWhisperLinkTransport extends TTransport {
	private final TTransport transport;
	private final String channel;
	/** The external channel that made the transport; null for the internal channel. */
	private final TExternalCommunicationChannelFactory factory;

	public TWhisperLinkTransport(TTransport transport, String channel, TExternalCommunicationChannelFactory factory) {
		this.transport = transport;
		this.channel = channel;
		this.factory = factory;
	}

	public TTransport getUnderlyingTransport() {
		return transport;
	}

	public String getChannel() {
		return channel;
	}

	/**
	 * This is null on the internal channel, and when the factory has no keys for the transport.
	 */
	public String getLocalPublicKey() {
		TExternalCommunicationChannelFactory.SSLKeys keys = getKeys();
		return keys == null ? null : keys.getLocalPublicKey();
	}

	public String getRemotePublicKey() {
		TExternalCommunicationChannelFactory.SSLKeys keys = getKeys();
		return keys == null ? null : keys.getRemotePublicKey();
	}

	private TExternalCommunicationChannelFactory.SSLKeys getKeys() {
		// The keys are asked of the factory on each call, never kept here.
		return factory == null ? null : factory.getPublicKeys(transport);
	}

	/**
	 * The package name of the application at the other end of a local socket, else null.
	 */
	public String getPeerAppId() {
		// Only a local socket knows its peer application.
		if (transport instanceof TLocalSocket) {
			return ((TLocalSocket) transport).getPeerAppId();
		}
		return null;
	}

	@Override
	public boolean isOpen() {
		return transport.isOpen();
	}

	@Override
	public void open() throws TTransportException {
		transport.open();
	}

	@Override
	public void close() {
		// Closing this closes the wrapped transport. Reads, writes and flush pass straight through
		// as well.
		transport.close();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
		return transport.read(buf, off, len);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws TTransportException {
		transport.write(buf, off, len);
	}

	@Override
	public void flush() throws TTransportException {
		transport.flush();
	}
}
