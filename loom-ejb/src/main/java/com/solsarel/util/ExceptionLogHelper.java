/*
 * Builds a one-line text for an exception, error or any throwable: the class name, a colon and the
 * localized message, then the cause's string form when there is one.
 */
package com.solsarel.util;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class ExceptionLogHelper {

	/**
	 * An IOException with message "disk" and no cause gives "java.io.IOException: disk"; a blank
	 * message leaves just the name followed by ": ".
	 */
	public static String formatException(Exception e) {
		String message = e.getClass().getName() + ": ";
		if (StringUtils.isNotBlank(e.getLocalizedMessage())) {
			message += e.getLocalizedMessage();
		} else if (StringUtils.isNotBlank(e.getLocalizedMessage())) {
			message += e.getLocalizedMessage();
		}
		if (null != e.getCause()) {
			message += " " + e.getCause();
		}
		return message;
	}

	public static String formatError(Error e) {
		String message = e.getClass().getName() + ": ";
		if (StringUtils.isNotBlank(e.getLocalizedMessage())) {
			message += e.getLocalizedMessage();
		} else if (StringUtils.isNotBlank(e.getLocalizedMessage())) {
			message += e.getLocalizedMessage();
		}
		if (null != e.getCause()) {
			message += " " + e.getCause();
		}
		return message;
	}

	public static String formatThrowable(Throwable e) {
		String message = e.getClass().getName() + ": ";
		if (StringUtils.isNotBlank(e.getLocalizedMessage())) {
			message += e.getLocalizedMessage();
		} else if (StringUtils.isNotBlank(e.getLocalizedMessage())) {
			message += e.getLocalizedMessage();
		}
		if (null != e.getCause()) {
			message += " " + e.getCause();
		}
		return message;
	}

}
