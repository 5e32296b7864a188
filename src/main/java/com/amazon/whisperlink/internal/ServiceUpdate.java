package com.amazon.whisperlink.internal;

/**
 * Listener told when an explorer's announced services change.
 */
public interface ServiceUpdate {
}
