package com.amazon.whisperlink.service;

import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;

/**
 * Builds clients for the auth daemon service from one or two protocols.
 */
public class AuthDaemonInternal$Client$Factory implements TServiceClientFactory<AuthDaemonInternal$Client> {
    public AuthDaemonInternal$Client$Factory() {
    }

    public AuthDaemonInternal$Client getClient(TProtocol iprot, TProtocol oprot) {
        return new AuthDaemonInternal$Client(iprot, oprot);
    }

    /**
     * Uses the same protocol for both directions, so reads and writes share one transport.
     */
    public AuthDaemonInternal$Client getClient(TProtocol prot) {
        return new AuthDaemonInternal$Client(prot, prot);
    }
}
