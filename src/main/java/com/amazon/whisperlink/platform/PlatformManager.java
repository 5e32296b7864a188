package com.amazon.whisperlink.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running platform (one per process) and the features it offers, each looked up by the class
 * it is registered under.
 */
public class PlatformManager {
	/**
	 * volatile, so a platform set on one thread is seen by getPlatformManager on others without
	 * locking.
	 */
	protected static volatile PlatformManager platformManager;

	/**
	 * One feature per class; adding under a class that is already present replaces the earlier
	 * feature.
	 */
	private final Map<Class<?>, Object> features = new ConcurrentHashMap<Class<?>, Object>();

	/**
	 * The running platform, or null when none is set.
	 */
	public static PlatformManager getPlatformManager() {
		return platformManager;
	}

	/**
	 * Makes this the running platform; null clears it.
	 */
	public static void setPlatformManager(PlatformManager manager) {
		platformManager = manager;
	}

	public <F> void addFeature(Class<F> type, F feature) {
		// A null type or feature throws NullPointerException, since ConcurrentHashMap takes no
		// null keys or values.
		features.put(type, feature);
	}

	public boolean isFeatureSupported(Class<?> type) {
		return features.containsKey(type);
	}

	/**
	 * The feature registered under type, or null.
	 */
	public <F> F getFeature(Class<F> type) {
		return type.cast(features.get(type));
	}
}
