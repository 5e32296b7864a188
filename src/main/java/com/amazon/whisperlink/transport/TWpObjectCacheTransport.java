package com.amazon.whisperlink.transport;

/**
 * Marks a transport that carries a call made inside this process rather than over a channel.
 */
public interface TWpObjectCacheTransport {
}
