package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.service.Description;

import org.apache.thrift.TProcessor;

/**
 * A service of the platform itself, hosted by a WPServer.
 */
public abstract class DefaultSystemService {
	public abstract Object getProcessorImpl();

	/**
	 * Builds the Thrift processor that handles this service's calls.
	 */
	public abstract TProcessor createProcessor();

	public abstract Description getSystemServiceDescription();
}
