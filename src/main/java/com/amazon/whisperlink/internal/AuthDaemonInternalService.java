/*
 * Serves token operations to local apps as a Thrift system service limited to LOCAL access. Each
 * interface method forwards to the shared AuthenticationData. The two token-issuing methods also
 * pass the calling app's id, which is resolved from the transport of the current request.
 * Checking, revoking and listing auths do not look at who the caller is.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;

/**
 * WP service to provide internal app-to-app authentication service.
 */
public class AuthDaemonInternalService extends DefaultSystemService
                                       implements AuthDaemonInternal.Iface {
    public static final Description SERVICE_DESCRIPTION = new Description();

    static {
        SERVICE_DESCRIPTION.sid = "amzn.auth.in";
        // Only the sid and access level are set, so security, flags and versions keep the
        // Description defaults.
        SERVICE_DESCRIPTION.accessLevel = AccessLevel.LOCAL.getValue();
    }

    AuthenticationData authData;

    public AuthDaemonInternalService(AuthenticationData authData) {
        this.authData = authData;
    }

    public Object getProcessorImpl() {
        return this;
    }

    public TProcessor createProcessor() {
        return new AuthDaemonInternal.Processor<AuthDaemonInternal.Iface>(this);
    }

    public Description getSystemServiceDescription() {
        return SERVICE_DESCRIPTION;
    }

    public AuthToken getToken(Description service, Device requestedDevice, boolean useManualApproval)
            throws TException {
        // The app id can be null if the request came over a transport type that getApplicationId
        // does not recognize.
        return authData.getTokenForDevice(service, requestedDevice, useManualApproval, getApplicationId());
    }

    public AuthToken getTokenForInternalRoute(Description service) throws TException {
        return authData.getTokenForInternalRoute(service, getApplicationId());
    }

    public AuthResult checkToken(AuthToken authToken, String sid,
                                 String otherDevice, int serviceVersion)
            throws WPTException, EncryptionException {
        return authData.checkToken(authToken, sid, otherDevice, serviceVersion);
    }

    public boolean revokeToken(String otherDevice) {
        return authData.revokeToken(otherDevice);
    }

    public Map<String, Integer> getCurrentAuths() {
        // Returns whatever map AuthenticationData builds, with no copy or filtering made here.
        return authData.getCurrentLevels();
    }

    /**
     * Resolves the caller's app id from the current transport. A TWhisperLinkTransport gives the
     * peer's app id. No transport, or an object cache transport, gives this platform's own app id.
     * Any other transport gives null.
     */
    private String getApplicationId() {
        TTransport t = WPServer.getCurrentTransport();
        if (t instanceof TWhisperLinkTransport) {
            return ((TWhisperLinkTransport) t).getPeerAppId();
        } else if (t == null || t instanceof TWpObjectCacheTransport) {
            return PlatformCoreManager.getPlatform().getAppId();
        }
        return null;
    }
}
