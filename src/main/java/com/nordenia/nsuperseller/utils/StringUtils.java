/*
 * Holds null-tolerant emptiness checks, so callers need no separate null test.
 */
package com.nordenia.nsuperseller.utils;

/**
 * 字符串工具类。
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * null and "" are empty; a string of blanks is not.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
