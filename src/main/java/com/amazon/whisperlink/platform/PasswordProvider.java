package com.amazon.whisperlink.platform;

/**
 * Gives the password of a server's key store to a channel.
 */
public interface PasswordProvider {
}
