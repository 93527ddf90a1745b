package com.solsarel.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Period;
import org.joda.time.ReadWritablePeriod;
import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.format.PeriodParser;

/**
 * Parses periods like 2d12h30m. Only days (d), hours (h) and minutes (m)
 * are supported.
 */
public class TimPeriodParser implements PeriodParser {

	public static final Map<String, String> ENGLISH = new HashMap<String, String>();

	static {
		ENGLISH.put("d", "d");
		ENGLISH.put("h", "h");
		ENGLISH.put("m", "m");
	}

	/**
	 * Parses a period from the given text.
	 * 
	 * @param period
	 *            the period to modify
	 * @param periodStr
	 *            the text to parse
	 * @param position
	 *            ignored, the whole text is parsed
	 * @param locale
	 *            ignored
	 * @return the length of the text, or -1 if a token can't be parsed
	 */
	public int parseInto(ReadWritablePeriod period, String periodStr,
			int position, Locale locale) {

		// Identifiers map single letters to themselves; a token is matched by the first of d, h, m
		// it contains, checked in that order.
		Map<String, String> identifiers = ENGLISH;

		// split after every letter, e.g. "2d12h" into "2d" and "12h"
		String[] tokens = periodStr.split("(?<=[a-zA-Z])");

		for (String token : tokens) {

			token = StringUtils.trimToEmpty(token).toLowerCase();

			if (token.contains(identifiers.get("d"))) {

				// A non-numeric prefix makes Integer.valueOf throw NumberFormatException, which
				// isValid catches as an IllegalArgumentException.
				int days = Integer.valueOf(token.substring(0, token
						.indexOf(identifiers.get("d"))));

				period.addDays(days);

			} else if (token.contains(identifiers.get("h"))) {

				int hours = Integer.valueOf(token.substring(0, token
						.indexOf(identifiers.get("h"))));

				period.addHours(hours);

			} else if (token.contains(identifiers.get("m"))) {

				int minutes = Integer.valueOf(token.substring(0, token
						.indexOf(identifiers.get("m"))));

				period.addMinutes(minutes);

			} else {
				// not able to parse the value so return -1
				return -1;
			}
		}

		// Reports the whole text as consumed, so position is ignored even when the formatter
		// starts past zero.
		return periodStr.length();
	}

	/**
	 * Checks if the given String can be converted into a duration.
	 */
	public static boolean isValid(String period) {
		if (StringUtils.trimToNull(period) == null) {
			return false;
		}
		try {
			// size() is never negative, so any period that parses without an exception is valid.
			if (parse(period).size() >= 0) {
				return true;
			} else {
				return false;
			}
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	public static Period parse(String period) {
		PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
		builder.append(null, new TimPeriodParser());
		return builder.toFormatter().parsePeriod(period);
	}
}
