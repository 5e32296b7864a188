package com.amazon.whisperlink.transport;

/**
 * A channel (local sockets, TCP, Wi-Fi Direct...) that makes Thrift transports. Factories order
 * by their TransportFeatures.
 */
public interface TCommunicationChannelFactory extends Comparable<TCommunicationChannelFactory> {
	/**
	 * This id also names the channel in a TWhisperLinkTransport and keys routes in Connection.
	 */
	String getCommunicationChannelId();

	boolean isDiscoverable();

	void start();

	void stop();

	TransportFeatures getTransportFeatures();
}
