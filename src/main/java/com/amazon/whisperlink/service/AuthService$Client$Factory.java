package com.amazon.whisperlink.service;

import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;

public class AuthService$Client$Factory implements TServiceClientFactory<AuthService$Client> {
    public AuthService$Client getClient(TProtocol prot) {
        // The single protocol is used for both reading and writing.
        return new AuthService$Client(prot, prot);
    }

    public AuthService$Client getClient(TProtocol iprot, TProtocol oprot) {
        return new AuthService$Client(iprot, oprot);
    }
}
