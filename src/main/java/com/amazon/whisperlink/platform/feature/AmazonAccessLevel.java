package com.amazon.whisperlink.platform.feature;

/**
 * Feature: tells whether an application is signed by the platform's maker.
 */
public interface AmazonAccessLevel {
	boolean isAmazonApplication(String packageName);
}
