package com.solsarel.util.formating;

import com.solsarel.util.portal.PortalSession;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Time;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;

/**
 * formating Dates(Calendar), Strings etc.<br>
 * 
 */
@Deprecated
public class Formater {
	private static Log logger = LogFactory.getLog(Formater.class); 
	private static final String strDatePattern_DE = "dd.MM.yyyy";
	private static final String strDatePattern_EN = "yyyy.MM.dd";
	private static final String strTimePattern_DE = "HH:mm";
	private static final String strTimePattern_EN = "HH:mm a";
	private static final String strDateTimePattern_DE = "dd.MM.yyyy HH:mm";
	private static final String strDateTimePattern_EN = "yyyy.MM.dd HH:mm a";
	private static Formater formaterInstance = null;
    /**
     * The German locale is the fallback whenever no session locale is given.
     */
    private Locale localeDefault = new Locale("de");
	
	private Formater(){
		super();
	}
    
    public Locale getDefaultLocale(){
        return localeDefault;    
    }
	
	/**
	 * get Instance of Formater<br>
	 * @return the shared instance
	 */
	public static final Formater getInstance() {
		// Lazily creates the single shared instance on first use.
		if (formaterInstance == null) {
			formaterInstance = new Formater();
		}
		return formaterInstance;
	}
	
	/**
	 * defaultDate is Format_de<br>
	 * @param calDateGot Calendar which should be formated
	 * @return formattedString
	 */
	public final String getDateString(Calendar calDateGot){
		return getDateString(calDateGot, getDefaultLocale());    
	}
/**
 * Create with a long time stamp a string with the difference <br>
 * Format is T h m s<br>
 * @param calFromGot The starttime of the timestamp
 * @param calToGot The endtime of the timestamp
 * @param localGot The locale of the helper calendar
 * @return String with the formated difference
 *
 */
	public final String getDurationTimeString(Calendar calFromGot, Calendar calToGot,
			Locale localGot){
		String strDuration = new String();
		
		// The result is negative when calToGot is before calFromGot; every part below then comes
		// out negative.
		Long duration = (calToGot.getTimeInMillis() - calFromGot.getTimeInMillis());
		
		Calendar calDuration = Calendar.getInstance(localGot);
		
		calDuration.setTimeInMillis(duration);
		// Exactly equal times produce "0" instead of "0T 0h 0m 0s".
		if(duration==0){
			strDuration = "0";
		}
		else{
			// Example: 90061000 ms gives 1T 1h 1m 1s; the milliseconds are computed but not shown.
			long ms = (long) duration % 1000;
			duration = (long)duration/1000;
			long s =(long) duration % 60;
			duration = (long)duration/60;
			long m =(long) duration % 60;
			duration = (long)duration/60;
			long h =(duration % 24);
			duration = (long)duration/24;
			long d =(long) duration;
			strDuration = d + "T "+ h + "h "+ m + "m "+ s + "s" ;

		}
		
		return strDuration;
	}
	
	/**
	 * get formatedTimeString<br>
	 * @param calGot Calendar where Date is in
	 * @param localeGot if Range is DE or EN
	 * @return formatedString in German/English
	 */
	public final String getTimeString(Calendar calGot, Locale localeGot){
		String strDate = "";
		String strPattern = "";
		
		if (calGot != null) {
			
			// A null locale falls back to the English pattern.
			if (localeGot == null) {
				strPattern =  strTimePattern_EN;
			}else if (localeGot.getLanguage().equalsIgnoreCase("de")){
				strPattern = strTimePattern_DE;
			}else if (localeGot.getLanguage().equalsIgnoreCase("en")){
				strPattern = strTimePattern_EN;
			}
			// Languages other than de or en leave the pattern empty, so the formatted string is
			// empty.
			SimpleDateFormat format = new SimpleDateFormat(strPattern);
				
			strDate = format.format(calGot.getTime());
		}
		return strDate;
	}

	/**
	 * get formatedDateString<br>
	 * @param calGot Calendar where Date is in
	 * @param localeGot if Range is DE or EN
	 * @return formatedDateString in German/English
	 */
	public final String getDateString(Calendar calGot, Locale localeGot){
		String strDate = "";
		String strPattern = "";
		
		if (calGot != null) {
			
			if (localeGot == null) {
				strPattern =  strDatePattern_EN;
			}else if (localeGot.getLanguage().equalsIgnoreCase("de")){
				strPattern = strDatePattern_DE;
			}else if (localeGot.getLanguage().equalsIgnoreCase("en")){
				strPattern = strDatePattern_EN;
			}
			// Languages other than de or en leave the pattern empty, so the formatted string is
			// empty.
			SimpleDateFormat format = new SimpleDateFormat(strPattern);
				
			strDate = format.format(calGot.getTime());
		}
		return strDate;
	}
	
	/**
	 * get formatedDateTimeString<br>
	 * @param calGot Calendar where Date is in
	 * @param localeGot if Range is DE or EN
	 * @return formatedString
	 */
	public final String getDateTimeString(Calendar calGot, Locale localeGot){
		String strDate = "";
		String strPattern = "";
		
		if (calGot != null) {
			
			if (localeGot == null) {
				strPattern =  strDateTimePattern_EN;
			}else if (localeGot.getLanguage().equalsIgnoreCase("de")){
				strPattern = strDateTimePattern_DE;
			}else if (localeGot.getLanguage().equalsIgnoreCase("en")){
				strPattern = strDateTimePattern_EN;
			}
			// Languages other than de or en leave the pattern empty, so the formatted string is
			// empty.
			SimpleDateFormat format = new SimpleDateFormat(strPattern);
				
			strDate = format.format(calGot.getTime());
		}
		return strDate;
	}

	/**
	 * get timePattern<br>
	 * @param localeGot local of user
	 * @return timePattern
	 */
	public final String getTimePattern(Locale localeGot){
		String strPattern = "";
		// Returns an empty pattern for languages other than de or en, and the English pattern for
		// null.
		if (localeGot == null) {
			strPattern =  strTimePattern_EN;
		}else if (localeGot.getLanguage().equalsIgnoreCase("de")){
			strPattern = strTimePattern_DE;
		}else if (localeGot.getLanguage().equalsIgnoreCase("en")){
			strPattern = strTimePattern_EN;
		}
		return strPattern;
	}
	
	/**
	 * get date Patterns<br>
	 * @param localeGot local of user
	 * @return datePattern
	 */
	public final String getDatePattern(Locale localeGot){
		String strPattern = "";
		// Returns an empty pattern for languages other than de or en, and the English pattern for
		// null.
		if (localeGot == null) {
			strPattern =  strDatePattern_EN;
		}else if (localeGot.getLanguage().equalsIgnoreCase("de")){
			strPattern = strDatePattern_DE;
		}else if (localeGot.getLanguage().equalsIgnoreCase("en")){
			strPattern = strDatePattern_EN;
		}
		return strPattern;
	}
	
	/**
	 * getDate from a String<br>
	 * @param strDateGot Date as String
	 * @param localeGot local of user
	 * @return Date as parsed Calendar
	 */
	public static final Calendar parseDate(String strDateGot, Locale localeGot) {
		Calendar cal = null;
		String strPattern = "";
		// Requires a non-null locale. Any language other than de uses the English date-time
		// pattern, so input must include the time part.
		if (localeGot.getLanguage().equalsIgnoreCase("de")){
			strPattern = strDateTimePattern_DE;
		}else{
			strPattern = strDateTimePattern_EN;
		}
		SimpleDateFormat format = new SimpleDateFormat(strPattern);

		try {
			Date date = format.parse(strDateGot);
			cal = Calendar.getInstance();
			cal.setTime(date);
		} catch (ParseException e) {
			logger.warn(ExceptionLogHelper.formatException(e),e);
		}
		return cal;
	}
	
	/**
	 * returns String<br>
	 * @param isGot InputStream
	 * @return String
	 */
	public String convertStreamToString(InputStream isGot) {
		/*
		 * The stream is read char by char until the Reader
		 * returns -1; the stream is closed afterwards.
		 */
		
		InputStreamReader reader = new InputStreamReader(isGot);   
	    StringBuffer sb = new StringBuffer();
	    
        try {
	      int charCode; 
          
          // Reads one char at a time using the platform default charset.
          while ( (charCode = reader.read()) != -1 ) {
            sb.append((char) charCode);
          }
		} catch (Exception e) {
			// On a read error, whatever was read so far is still returned.
			logger.warn(ExceptionLogHelper.formatException(e),e);
		} finally {
			try {
				// The caller's stream is always closed, even after a read failure.
				isGot.close();
			} catch (Exception e) {
				logger.warn(ExceptionLogHelper.formatException(e),e);
			}
		}
		return sb.toString();
	}

    /**
     * converts a String into an Object of the given type, using the default locale
     * @param strValueGot value as String
     * @param classTypeGot target type
     * @return converted value or null
     */
    public Object convertStringToObject(String strValueGot, Class classTypeGot){
        return convertStringToObject(strValueGot,classTypeGot,null);
    }
    
    /**
     * converts a String into an Object of the given type
     * @param strValueGot value as String
     * @param classTypeGot target type
     * @param portalSessionGot session whose locale is used, default locale if null
     * @return converted value or null
     */
    public Object convertStringToObject(String strValueGot, Class classTypeGot, PortalSession portalSessionGot){
        Object oValue = null;
        Locale locale = null;
        if (portalSessionGot!=null){
            locale = portalSessionGot.getLocale();
        }else{
            locale = localeDefault;
        }
        try {
            // Type names are compared case-insensitively; an unlisted type returns null.
            if (classTypeGot.getName().equalsIgnoreCase("java.lang.String")) {
                oValue = strValueGot;
            } else if (Boolean.class.equals(classTypeGot)) {
                oValue = Boolean.valueOf(strValueGot);
            } else if (classTypeGot.getName().equalsIgnoreCase("java.lang.Integer")) {
                oValue = Integer.valueOf(strValueGot);
            } else if (classTypeGot.getName().equalsIgnoreCase("java.lang.Long")) {
                oValue = Long.valueOf(strValueGot);
            } else if (classTypeGot.getName().equalsIgnoreCase("java.lang.Float")) {
                oValue = Float.valueOf(strValueGot);
            } else if (classTypeGot.getName().equalsIgnoreCase("java.lang.Double")) {
                // Uses the locale's number format, so "1,5" is 1.5 under de. Unlike the other
                // numeric types, trailing text after the number is ignored.
                NumberFormat form = NumberFormat.getInstance(locale);
                oValue = form.parse(strValueGot);
                // NumberFormat returns a Long for whole numbers like "3", so the result is
                // converted to Double here.
                if (oValue!=null && !Double.class.isAssignableFrom(oValue.getClass())){
                    oValue = new Double (((Number) oValue ).doubleValue());
                }
            } else if (classTypeGot.getName().equalsIgnoreCase("java.util.Calendar")){
                oValue = parseDate(strValueGot,locale);
            } else if (classTypeGot.getName().equalsIgnoreCase("java.util.Date")){
                // An unparseable date makes parseDate return null; the exception this causes is
                // caught below and the method returns null.
                oValue = parseDate(strValueGot,locale).getTime();
            } else if (Locale.class.isAssignableFrom(classTypeGot)) {
            	oValue = new Locale(strValueGot);
            }
        }catch (NumberFormatException e){
            logger.warn(ExceptionLogHelper.formatException(e),e);
        } catch (HibernateException e) {
            logger.warn(ExceptionLogHelper.formatException(e),e);
        } catch (Exception e){
            logger.warn(ExceptionLogHelper.formatException(e),e);
        }
        
        return oValue;
    }
    
    /**
     * parses an Integer, 0 if not parseable
     * @param strValueGot value as String
     * @return Integer value
     */
    public final Integer getIntegerValue(String strValueGot) {
        Integer value = null;
        try{
            value = Integer.valueOf(strValueGot);
        }catch(NumberFormatException e){
            logger.warn(ExceptionLogHelper.formatException(e),e);
            // A value that can't be parsed, including null, yields 0.
            value = new Integer(0);
        }
        return value;
    }
    
    /**
     * parses a Long, 0 if not parseable
     * @param strValueGot value as String
     * @return Long value
     */
    public final Long getLongValue(String strValueGot){
        Long value = null;
        try{
            value = Long.valueOf(strValueGot);
        }catch(NumberFormatException e){
            logger.warn(ExceptionLogHelper.formatException(e),e);
            value = new Long(0);
        }
        return value;
    }
    
    /**
     * parses a Double, 0 if not parseable
     * @param strValueGot value as String
     * @return Double value
     */
    public final Double getDoubleValue(String strValueGot){
        Double value = null;
        try{
            value = Double.valueOf(strValueGot);
        }catch(NumberFormatException e){
            logger.warn(ExceptionLogHelper.formatException(e),e);
            value = new Double(0);
        }
        return value;
    }	
    
    /**
     * String representation of an Object
     * @param oValueGot value
     * @return String value
     */
    public final String getStringValue(Object oValueGot){
        String value = null;
        try{
            value = String.valueOf(oValueGot);
        }catch(NumberFormatException e){
            logger.warn(ExceptionLogHelper.formatException(e),e);
            value = "";
        }
        return value;
    }	
    
    /**
     * checks whether the String consists of digits only
     * @param strCheck String to check
     * @return true if it is a number
     */
    public final Boolean isStringValueNumber(String strCheck){
    	// Only ASCII-style digit runs count; signs, decimals and empty or null input return false.
    	if (strCheck != null && strCheck.matches("\\d+")){
    		return true;
    	}
    	return false;
    }
    
    /**
     * formats a duration like "130" or "1:30" as "hours : minutes"
     * @param strDurationGot duration as String
     * @return formatted duration
     */
    public String getFormattedDurationString(String strDurationGot){
    	// Example: "5" becomes "05" and is formatted as "0 : 05"; "130" gives "1 : 30"; "1:30"
    	// gives "1 : 30".
    	if (strDurationGot.length() == 1) {
			strDurationGot = "0" + strDurationGot;
		}
    	String formattedDurationString = "";
    	String strSplit[] = strDurationGot.split(":");
    	if (strSplit.length > 1) {
			formattedDurationString = strSplit[0] + " : " + strSplit[1];
		} else {
			int length = strSplit[0].length();
			String strMin = "00";
			String strHour = "0";
			if (length >= 2) {
				strMin = strSplit[0].substring(length - 2);
				if (length > 2){
					strHour = strSplit[0].substring(0, length - 2);
				}
				formattedDurationString = strHour + " : " + strMin;
			} else {
				// Only reached for empty input, which produces "0 - 00".
				formattedDurationString = "0 - " + strMin;
			}
		}
		return formattedDurationString;
    }
    
    /**
     * @param differenceMillis Time im ms
     * @return time as String
     */
    public String formatTimeDifference(long differenceMillis){
    	// The value is formatted in UTC, so the text does not depend on the JVM time zone.
    	SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return format.format(new Date(differenceMillis));
    }
    
    /**
     * adds a duration like "3d", "2w", "1m", "1y", "5min", "10s", "500ms" or "4h" to the Calendar;
     * a plain number is taken as weeks
     * @param calGot Calendar
     * @param duration duration String
     * @return changed Calendar
     */
    public Calendar addTimeStringToCalendar(Calendar calGot, String duration){
    	if (duration != null) {
			// "min" ends in n, so it does not match the month suffix. "ms" must be tested before
			// "s", or "500ms" would fail to parse.
			if (duration.toLowerCase().endsWith("m")) {
				// Months and years return a new Calendar, while every other unit changes calGot in
				// place.
				calGot = Formater.getInstance().addMonthsToCalendar(calGot,Integer.parseInt(duration.substring(0, duration.length() - 1)));
			} else if (duration.toLowerCase().endsWith("y")) {
				calGot = Formater.getInstance().addMonthsToCalendar(calGot,Integer.parseInt(duration.substring(0, duration.length() - 1))*12);
			} else if (duration.toLowerCase().endsWith("d")) {
				calGot.add(Calendar.DAY_OF_YEAR,Integer.parseInt(duration.substring(0, duration.length() - 1)));
			} else if (duration.toLowerCase().endsWith("w")) {
				calGot.add(Calendar.DAY_OF_YEAR,Integer.parseInt(duration.substring(0, duration.length() - 1))*7);
			} else if (duration.toLowerCase().endsWith("min")) {
				calGot.add(Calendar.MINUTE,Integer.parseInt(duration.substring(0, duration.length() - 3)));
			} else if (duration.toLowerCase().endsWith("ms")) {
				calGot.setTimeInMillis(calGot.getTimeInMillis() + Long.parseLong(duration.substring(0, duration.length() - 2)));
			} else if (duration.toLowerCase().endsWith("s")) {
				calGot.setTimeInMillis(calGot.getTimeInMillis() + Long.parseLong(duration.substring(0, duration.length() - 1))*1000);
			} else if (duration.toLowerCase().endsWith("h")) {
				calGot.add(Calendar.HOUR,Integer.parseInt(duration.substring(0, duration.length() - 1)));
			} else {
				// A bare number such as "2" adds two weeks; a non-numeric string throws
				// NumberFormatException.
				calGot.add(Calendar.DAY_OF_YEAR,Integer.parseInt(duration)*7);
			}
		}
    	
    	return calGot;
    }
    
    /**
     * adds months to a copy of the Calendar, keeping the weekday and its week of the month
     * @param calGot Calendar
     * @param replicationCountGot number of months
     * @return new Calendar
     */
    public Calendar addMonthsToCalendar(Calendar calGot, Integer replicationCountGot){
    	if (calGot == null){
    		throw new IllegalStateException("CalGot is empty");
    	}
    	
    	Calendar newStart = null;
    	
    	int months = replicationCountGot;
    	// Works on a copy, so the caller's Calendar is left unchanged.
    	newStart = Calendar.getInstance();
    	newStart.setTimeInMillis(calGot.getTimeInMillis());
    	Integer weekOfMonthOldStart = newStart.get(Calendar.WEEK_OF_MONTH);
    	Integer dayOfWeekOldStart = newStart.get(Calendar.DAY_OF_WEEK);
    	
    	newStart.add(Calendar.MONTH, months);
    	
    	// A start in week 5 or later maps to the last matching weekday of the target month. Example: the
    	// last Friday stays the last Friday.
    	if (weekOfMonthOldStart >= 5){
    		newStart.set(Calendar.DAY_OF_MONTH,newStart.getActualMaximum(Calendar.DAY_OF_MONTH));
    		while (newStart.get(Calendar.DAY_OF_WEEK) != dayOfWeekOldStart){
    			newStart.add(Calendar.DAY_OF_MONTH, -1);
    		}
    	} else if (weekOfMonthOldStart == 1) {
    		// A start in week 1 maps to the first matching weekday of the target month.
    		newStart.set(Calendar.DAY_OF_MONTH,newStart.getActualMinimum(Calendar.DAY_OF_MONTH));
    		while (newStart.get(Calendar.DAY_OF_WEEK) != dayOfWeekOldStart){
    			newStart.add(Calendar.DAY_OF_MONTH, 1);
    		}
    	} else {
    		// Other weeks set the weekday and week number of the month directly. Weeks 2 to 4
    		// are full weeks in every month, so this stays in the target month.
    		newStart.set(Calendar.DAY_OF_WEEK,dayOfWeekOldStart);
    		newStart.set(Calendar.WEEK_OF_MONTH,weekOfMonthOldStart);
    	}
    	calGot = newStart;
    	return newStart;
    }
}
