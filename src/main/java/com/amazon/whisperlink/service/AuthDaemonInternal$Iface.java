package com.amazon.whisperlink.service;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.transport.EncryptionException;

import java.util.Map;

import org.apache.thrift.TException;

/**
 * Service operations shared by the client and the processor's handler.
 */
public interface AuthDaemonInternal$Iface {
    AuthResult checkToken(AuthToken authToken, String str, String str2, int i) throws WPTException, EncryptionException;

    Map<String, Integer> getCurrentAuths();

    AuthToken getToken(Description description, Device device, boolean z) throws TException;

    AuthToken getTokenForInternalRoute(Description description) throws TException;

    /**
     * Returns the boolean sent back by the server; the client fails if it is absent.
     */
    boolean revokeToken(String str);
}
