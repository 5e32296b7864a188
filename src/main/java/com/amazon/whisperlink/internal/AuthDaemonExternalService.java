/*
 * Offers device authorization to remote peers as a Thrift system service. The static description
 * sets the service id, access open to all levels, external encryption, a required device
 * connection info flag and version 5. createProcessor wraps this same instance in the generated
 * processor. authDevice rejects calls that arrive over the object cache transport and hands all
 * other calls to the shared AuthenticationData.authorize, together with the transport of the
 * current request.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;

/**
 * WP service to provide external device authentication service.
 */
public class AuthDaemonExternalService extends DefaultSystemService implements AuthDaemonExternal.Iface {
    public static final Description SERVICE_DESCRIPTION = new Description();
    /**
     * Passed as the wait argument to authorize on every external authDevice call.
     */
    public static final long WAIT_TIME = 0;

    static {
        SERVICE_DESCRIPTION.sid = "amzn.auth.ex";
        SERVICE_DESCRIPTION.accessLevel = AccessLevel.ALL.getValue();
        SERVICE_DESCRIPTION.security = Security.EXTERNAL_ENCRYPTION.getValue();
        SERVICE_DESCRIPTION.flags = Flags.REQUIRE_DEVICE_CONN_INFO.getValue();
        // Version and minimum supported version are both 5, so the description advertises exactly
        // one accepted version.
        SERVICE_DESCRIPTION.setVersion((short) 5);
        SERVICE_DESCRIPTION.setMinSupportedVersion((short) 5);
    }

    AuthenticationData authData;

    public AuthDaemonExternalService(AuthenticationData authData) {
        this.authData = authData;
    }

    public Object getProcessorImpl() {
        return this;
    }

    public TProcessor createProcessor() {
        return new AuthDaemonExternal.Processor<AuthDaemonExternal.Iface>(this);
    }

    public Description getSystemServiceDescription() {
        return SERVICE_DESCRIPTION;
    }

    public ReturnAuthParameters authDevice(AuthParameters authParameters, Device peerDevice)
            throws TException {
        // Gets the transport of the request being served, which decides below whether the call is
        // accepted.
        TTransport t = WPServer.getCurrentTransport();
        if (t instanceof TWpObjectCacheTransport) {
            // it means that this call is from the client instead of the server,
            // internal method should be used instead.
            throw new TException("Should not be calling authorizeDevice internally!");
        }
        // Any transport that is not an object cache transport is cast to TWhisperLinkTransport. A
        // null transport passes through as null, and any other transport type would throw
        // ClassCastException here.
        return authData.authorize(authParameters, peerDevice, WAIT_TIME, (TWhisperLinkTransport) t);
    }
}
