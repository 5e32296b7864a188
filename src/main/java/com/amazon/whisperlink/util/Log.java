package com.amazon.whisperlink.util;

/**
 * WhisperLink logging, written to the Android log.
 */
public class Log {
	private Log() {
	}

	/**
	 * Kinds of metric a log can record.
	 */
	public interface LogHandler {
		enum Metrics {
			COUNTER
		}
	}

	public static void debug(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void warning(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void warning(String tag, String msg, Throwable t) {
		android.util.Log.w(tag, msg, t);
	}

	public static void error(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, msg, t);
	}

	/**
	 * Records a metric as a log line; component may be null.
	 */
	public static void metric(String component, String name, LogHandler.Metrics type, double value) {
		android.util.Log.i("Metric", (component == null ? "" : component + ":") + name + " " + type + "=" + value);
	}
}
