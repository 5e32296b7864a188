package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Who may reach a service: ALL devices, or only applications on the LOCAL device.
 */
public class AccessLevel implements Serializable, TEnum {
	/**
	 * 0 and 1 are the values Description.accessLevel carries on the wire.
	 */
	public static final AccessLevel ALL = new AccessLevel(0);
	public static final AccessLevel LOCAL = new AccessLevel(1);
	private final int value;

	/**
	 * Private, so ALL and LOCAL are the only instances.
	 */
	private AccessLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
