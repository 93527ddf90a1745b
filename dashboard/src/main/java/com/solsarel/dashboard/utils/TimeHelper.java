/*
 * Static date and time helpers: millisecond differences and conversions, plus parsing dd.MM.yyyy
 * strings into a Calendar or into yyyy-MM-dd text.
 */
package com.solsarel.dashboard.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeHelper {
    
    public static long getDiffInMillis(Calendar from, Calendar to){
        // The result is negative when to lies before from.
        return to.getTimeInMillis()-from.getTimeInMillis();
    }
    
    public static long getHoursToMillis(int hours){
        // Casting to long before multiplying avoids int overflow: 1000 hours gives 3,600,000,000,
        // above the int maximum.
        return (long) hours*60*60*1000;
    }
    
    public static Calendar toCalendar(String value) throws ParseException{
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date date = sdf.parse(value);
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        return result;
    }
    
     public static String toJDBCDate(String value) throws ParseException{
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date date = sdf.parse(value);
         
        // Reformats the parsed day as yyyy-MM-dd, the text form JDBC date literals use.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        return sdf2.format(date);
    }
}
