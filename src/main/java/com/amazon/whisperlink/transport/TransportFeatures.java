package com.amazon.whisperlink.transport;

/**
 * Features of a channel; channels order by priority, lowest first.
 */
public class TransportFeatures implements Comparable<TransportFeatures> {
	private int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int compareTo(TransportFeatures other) {
		// Integer.compare cannot overflow, which subtracting two priorities could.
		return Integer.compare(priority, other.priority);
	}
}
