package com.amazon.whisperlink.transport;

/**
 * A nonce was missing, reused or out of order. Unchecked, as NonceManager.checkNonce throws it
 * without declaring it.
 */
public class NonceException extends RuntimeException {
	/** Above 0 when the nonce points at a replay (a hacking attempt), 0 otherwise. */
	private final int errorLevel;

	public NonceException(String message) {
		// Error level 0 means the nonce was bad but points at no replay.
		this(message, 0);
	}

	public NonceException(String message, int errorLevel) {
		super(message);
		this.errorLevel = errorLevel;
	}

	public int getErrorLevel() {
		return errorLevel;
	}
}
