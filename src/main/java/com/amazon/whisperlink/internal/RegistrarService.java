package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Registrar;

/**
 * The platform's registrar.
 */
public interface RegistrarService extends Registrar.Iface {
}
