package com.amazon.whisperlink.service;

public interface AuthService$Iface {
    /**
     * Returns the authorization outcome for a device requesting access to the described service.
     */
    AuthResult authorize(Device device, Description description);
}
