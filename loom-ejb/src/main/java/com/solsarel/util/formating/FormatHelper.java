/*
 * Turns text into typed values and removes configured characters from text.
 * parseStringToGivenClass picks a branch by the requested class, and for Calendar and Date it
 * hands off to detectDateFormatAndConvert, which tries the formats held in EntityHelper one after
 * another. Number and date failures leave as ClassCastException, while reflection failures on the
 * Locale path are only logged. removeBlacklistCharacters reads its list from DefaultConfiguration
 * on each call.
 */
package com.solsarel.util.formating;

import com.solsarel.DefaultConfiguration;
import com.solsarel.util.EntityHelper;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for string formating utilities.
 */
public class FormatHelper {

	static Log logger = LogFactory.getLog(FormatHelper.class);

	
	/**
	 * helper for value binding.
	 * a string from the GUI has to be parsed to the expected class type.
	 * With this, a string value can be parsed to the given class
	 * @param classGot
	 * @param strValue
	 * @return
	 * @throws ClassCastException
	 */
	public static final <T> T parseStringToGivenClass(Class<T> classGot, String strValue) throws ClassCastException{
		T value = null;
		try {
			// Null or empty text returns null before any type check, so even a type that would
			// otherwise be rejected yields null.
			if (strValue==null || "".equals(strValue)) return null;
			// Branches are tested in this order, with each wrapper and its primitive together;
			// Integer or int with "12" gives 12, while "1.5" throws NumberFormatException and ends
			// as ClassCastException.
			if (Long.class.isAssignableFrom(classGot)
					|| long.class.isAssignableFrom(classGot)){
				if (strValue.equalsIgnoreCase("")){
					value = (T)new Long(0);
				} else {
					value = (T)Long.valueOf(strValue);
				}
			} else if (Integer.class.isAssignableFrom(classGot) || int.class.isAssignableFrom(classGot)){
				if (strValue.equalsIgnoreCase("")){
					value = (T)new Integer(0);
				} else {
					value = (T)Integer.valueOf(strValue);
				}
			} else if (Float.class.isAssignableFrom(classGot) || float.class.isAssignableFrom(classGot)){
				if (strValue.equalsIgnoreCase("")){
					value = (T)new Float(0);
				} else {
					value = (T)Float.valueOf(strValue);
				}
			} else if (Double.class.isAssignableFrom(classGot) || double.class.isAssignableFrom(classGot)){
				if (strValue.equalsIgnoreCase("")){
					value = (T)new Double(0);
				} else {
					value = (T)Double.valueOf(strValue);
				}
			} else if (Short.class.isAssignableFrom(classGot) || short.class.isAssignableFrom(classGot)){
				if (strValue.equalsIgnoreCase("")){
					value = (T)new Short("0");
				} else {
					value = (T)Short.valueOf(strValue);
				}
				// big decimal??
				// biginteger??
			} else if (Calendar.class.isAssignableFrom(classGot)){
				if (strValue.equalsIgnoreCase("")) value = (T)null;
				else {
					Date targetDate = detectDateFormatAndConvert(strValue);

					value = (T)Calendar.getInstance();
					((Calendar)value).setTime(targetDate);
				}
			} else if (java.util.Date.class.isAssignableFrom(classGot)){
				if (strValue.equalsIgnoreCase("")) value = (T)null;
				else 
					value = (T)detectDateFormatAndConvert(strValue);
			} else if (Locale.class.isAssignableFrom(classGot)){
				// The whole text becomes the single argument of the Locale(String) constructor;
				// reflection errors are caught below and give null.
				value = classGot.getConstructor(String.class).newInstance(strValue);
			} else if (Boolean.class.isAssignableFrom(classGot) || boolean.class.isAssignableFrom(classGot)){

				// Only "true", ignoring case, gives true; "yes" or "1" give false.
				value = (T)Boolean.valueOf(strValue);

			} else if (String.class.isAssignableFrom(classGot)){
				value = (T)strValue;
			} else if (classGot.isArray()){
				logger.warn("Not yet implemented!");
			} else 
				throw new ClassCastException("Unknown Parameter Type");


		} catch (NumberFormatException nfe){
			// NumberFormatException extends IllegalArgumentException, so this catch must stay
			// ahead of that one, or bad numbers would be logged and return null instead of
			// throwing.
			throw new ClassCastException("This is obviously not a Number:" + strValue);
		} catch (IllegalArgumentException e) {
			// These reflection failures are only logged, and the method returns
			// null.
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (SecurityException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (InstantiationException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (IllegalAccessException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (InvocationTargetException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (NoSuchMethodException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (java.text.ParseException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
			// Callers get the same ClassCastException type for a bad date as for a bad number.
			throw new ClassCastException("This is obviously not a Date:" + strValue);
		}

		return value;
	}

	
	/**
	 * removes all characters configured as "blacklist-characters"
	 * (comma separated) from the given string
	 * @param strValue
	 * @return
	 */
	public static final String removeBlacklistCharacters(String strValue){
		// Null, empty and whitespace-only input comes back as is, without reading configuration.
		if (StringUtils.isBlank(strValue)) return strValue;
		
		
		// Each comma-separated entry is used as a regular expression in replaceAll, not as a
		// literal; with the property "#,;" the text "a#b;c" becomes "abc".
		String[] unsupportedChars = DefaultConfiguration.getPropertyValue("blacklist-characters", "").split(",");
		for (String removeIt : unsupportedChars){
			strValue = strValue.replaceAll(removeIt, "");
		}
		
		return strValue;
	}
	
	
	public static final Date detectDateFormatAndConvert(String strValue) throws java.text.ParseException {
		Date parsedDate = null;
		try {
			// Order matters: DateFormat.parse(String) may succeed on a leading part of the text
			// and ignore the rest, so a pattern matching only the start would win if tried
			// earlier. Only the last format's ParseException reaches the caller.
			parsedDate = EntityHelper.simpleDateFormat.parse(strValue);
		} catch (java.text.ParseException ex){
			try {
				// if we did not find a date yet, try the second date parser
				parsedDate = EntityHelper.simpleDateFormatNoTimezone.parse(strValue);
			} catch (java.text.ParseException ex2){
				try {
					parsedDate = EntityHelper.simpleDateFormatNoTimezoneNoSeconds.parse(strValue);
				} catch (java.text.ParseException ex3){
					// try the date only format, otherwise throw the java.text.ParseException!
					parsedDate = EntityHelper.simpleDateFormatDateOnly.parse(strValue);
				}
			}
		}		
		return parsedDate;
		
	}
}
