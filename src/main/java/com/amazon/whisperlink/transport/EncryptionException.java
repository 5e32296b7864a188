package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

/**
 * Failure while hashing or encrypting authentication data.
 */
public class EncryptionException extends TException {
	/**
	 * The hashing or encryption failure is kept as the cause.
	 */
	public EncryptionException(Throwable cause) {
		super(cause);
	}
}
