/*
 * Factory for the local-socket communication channel, identified by "unx", that creates
 * TLocalServerSocket servers and TLocalSocket clients. A secure transport differs only in the
 * name: both sides append ".secure", so a secure server on "svc" listens at "svc.secure" and a
 * secure client connects there. start and stop do nothing, because each transport manages its own
 * socket. Transport features are created on first use with priority 0, and factories are ordered
 * by comparing those features.
 */
package com.amazon.whisperlink.port.android.transport;

import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TLocalSocketFactory implements TInternalCommunicationChannelFactory {

    /**
     * Priority assigned to TLocalSocketFactory.
     */
    private static final int PRIORITY = 0;

    /**
     * Identifier for a Local Socket.
     */
    public static final String COMM_CHANNEL_ID = "unx";

    /**
     * Identifier of secure socket for a local socket factory.
     */
    private static final String SECURE_ID = ".secure";

    /**
     * Features of this TransportFactory.
     */
    private TransportFeatures features;

    @Override
    public boolean isDiscoverable() {
        // Always reports the channel as discoverable.
        return true;
    }

    @Override
    public String getCommunicationChannelId() {
        return COMM_CHANNEL_ID;
    }

    @Override
    public TServerTransport getSecureServerTransport(String servicename, int clientTimeout) throws TTransportException {
        // The client side appends the same suffix in getSecureTransport, so the names match.
        return new TLocalServerSocket(servicename + SECURE_ID, clientTimeout);
    }

    @Override
    public TServerTransport getServerTransport(String servicename, int clientTimeout) throws TTransportException {
        return new TLocalServerSocket(servicename, clientTimeout);
    }

    @Override
    public TTransport getTransport(String service, int timeout) throws TTransportException {
        // Returns an unconnected client; the caller must call open before reading or writing.
        return new TLocalSocket(service, timeout);
    }

    @Override
    public TTransport getSecureTransport(String service, int timeout) throws TTransportException {
        return new TLocalSocket(service + SECURE_ID, timeout);
    }

    @Override
    public void start() {
        // Do nothing.
    }

    @Override
    public void stop() {
        // Do Nothing.
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        // Created on the first call and reused, with priority 0.
        if (features == null) {
            features = new TransportFeatures();
            features.setPriority(PRIORITY);
        }
        return features;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory factory) {
        // Ordering depends only on the features' own comparison, here driven by the priority.
        return getTransportFeatures().compareTo(factory.getTransportFeatures());
    }
}
