package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

/**
 * A device or application was refused authorization.
 */
public class AuthorizationException extends TException {
	/**
	 * As a TException it can be declared by Thrift calls.
	 */
	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(Throwable cause) {
		super(cause);
	}
}
