package com.amazon.whisperlink.service;

import java.util.List;

import org.apache.thrift.TException;

/**
 * The registrar service: which devices are known and which application serves a service.
 */
public class Registrar {
	public interface Iface {
		/**
		 * Gives the id of the application that serves the given sid.
		 */
		String getAppId(String sid) throws TException;

		/**
		 * A null filter gives every known device.
		 */
		List<Device> getKnownDevices(DescriptionFilter filter) throws TException;
	}
}
