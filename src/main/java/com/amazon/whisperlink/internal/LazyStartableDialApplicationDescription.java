package com.amazon.whisperlink.internal;

/**
 * A DIAL application, started only when asked for.
 */
public interface LazyStartableDialApplicationDescription {
	String getApplicationId();

	String getId();

	String getOptionalStatusInfo();

	String getAuthorizedDomain();
}
