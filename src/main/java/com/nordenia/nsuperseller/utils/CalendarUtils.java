/*
 * Holds one static helper that moves a Calendar to the start of its day by clearing its time
 * fields.
 */
package com.nordenia.nsuperseller.utils;

import java.util.Calendar;

/**
 * 日期工具类。
 */
public final class CalendarUtils {

	private CalendarUtils() {
	}

	/**
	 * 把时、分、秒、毫秒清零，得到当天的0点。
	 * Changes the given calendar in place; the date and time zone stay as they are.
	 */
	public static void zeroFromHour(Calendar calendar) {
		// HOUR_OF_DAY, not HOUR, so an afternoon time also goes to midnight rather than to noon.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
}
