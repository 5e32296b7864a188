package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Bits of Description.security. EXTERNAL_ENCRYPTION asks for an encrypted channel (the secure
 * transport of an external channel); SERVICE_ENCRYPTION and VALIDATED ask for service level
 * encryption and verified tokens, which this version does not support.
 */
public class Security implements Serializable, TEnum {
	/**
	 * These are bits, and one description may combine several. Test each with &, never with ==.
	 */
	public static final Security EXTERNAL_ENCRYPTION = new Security(1);
	public static final Security SERVICE_ENCRYPTION = new Security(2);
	public static final Security VALIDATED = new Security(4);
	private final int value;

	private Security(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
