package com.amazon.whisperlink.util;

/**
 * An operation this platform does not support.
 */
public class NotSupportedException extends RuntimeException {
}
