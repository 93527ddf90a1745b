package com.sydador.larix.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Reads and writes dates in ISO 8601 form, e.g. <code>2011-03-24T14:05:00.000+01:00</code>.
 */
public final class ISO8601 {

	/** Date, optionally with time, fraction and offset. */
	private static final DateTimeFormatter PARSER = DateTimeFormatter.ofPattern("yyyy-MM-dd['T'HH:mm[:ss][.SSS][XXX]]");

	/**
	 * Always writes seconds, three fraction digits and an offset, e.g.
	 * 2011-03-24T14:05:00.000+01:00. XXX writes Z for a zero offset.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	private ISO8601() {
	}

	/**
	 * @param text date in ISO 8601 form; without an offset the default time zone is used
	 * @return the date as calendar
	 * @throws java.time.format.DateTimeParseException if the text is no ISO 8601 date
	 */
	public static Calendar parse(String text) {
		// parseBest tries the types in this order, so an offset in the text wins and a bare date
		// falls through to LocalDate.
		TemporalAccessor parsed = PARSER.parseBest(text, OffsetDateTime::from, LocalDateTime::from, LocalDate::from);
		ZonedDateTime zoned;
		if (parsed instanceof OffsetDateTime) {
			zoned = ((OffsetDateTime) parsed).toZonedDateTime();
		} else if (parsed instanceof LocalDateTime) {
			zoned = ((LocalDateTime) parsed).atZone(ZoneId.systemDefault());
		} else {
			// A date without time becomes midnight at the start of that day in the default zone.
			zoned = ((LocalDate) parsed).atStartOfDay(ZoneId.systemDefault());
		}
		return GregorianCalendar.from(zoned);
	}

	/**
	 * @param cal the date
	 * @return the date in ISO 8601 form, with the calendar's time zone offset
	 */
	public static String format(Calendar cal) {
		// Going through the instant prints the offset the calendar's zone has at that moment,
		// daylight saving included.
		return FORMATTER.format(ZonedDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId()));
	}
}
