/*
 * Makes transports between applications on this device, addressed by service name. WPServer
 * listens on getServerTransport and Connection opens getTransport.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel between applications of this device, addressed by service name.
 */
public interface TInternalCommunicationChannelFactory extends TCommunicationChannelFactory {
	TServerTransport getSecureServerTransport(String servicename, int clientTimeout) throws TTransportException;

	/**
	 * WPServer passes its CLIENT_TIMEOUT as clientTimeout.
	 */
	TServerTransport getServerTransport(String servicename, int clientTimeout) throws TTransportException;

	TTransport getTransport(String service, int timeout) throws TTransportException;

	TTransport getSecureTransport(String service, int timeout) throws TTransportException;
}
