package com.solsarel.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates with time of day as process variables and node settings write them.
 */
public class TimeHelper {

	private static final String[] DATE_TIME_PATTERNS = { "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" };

	/**
	 * @param strValueGot e.g. "24.12.2026 18:00" or "2026-12-24T18:00:00"
	 * @return the point in time, or null if the whole value is no date with time (a duration such as "2d",
	 *         a date without time)
	 */
	public static Date checkAndParseDateTimeString(String strValueGot) {
		if (strValueGot == null) {
			return null;
		}
		String strValue = strValueGot.trim();
		for (String strPattern : DATE_TIME_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(strPattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(strValue, position);
			if (date != null && position.getIndex() == strValue.length()) {
				return date;
			}
		}
		return null;
	}
}
