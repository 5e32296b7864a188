package com.amazon.whisperlink.util;

public class StringUtil {
	private StringUtil() {
	}

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Null-safe equality: two nulls are the same string.
	 */
	public static boolean sameString(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
