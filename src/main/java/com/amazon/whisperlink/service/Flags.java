/*
 * Gives the bit values of the description flags as TEnum constants. REQUIRE_DEVICE_CONN_INFO has
 * the value 1.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Bits of Description.flags.
 */
public class Flags implements Serializable, TEnum {
	public static final Flags REQUIRE_DEVICE_CONN_INFO = new Flags(1);
	private final int value;

	private Flags(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
