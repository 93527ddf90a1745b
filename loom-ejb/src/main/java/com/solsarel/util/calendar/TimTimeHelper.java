/*
 * Turns interval text such as "+2d 3h" into seconds and decides whether a NodeInstance is due for
 * escalation. parseIntervalStringToSeconds returns -666 for empty input, and
 * shouldEscalateConsideringName treats that marker as "no interval". A positive interval is added
 * as working time to the estimated end through BusinessCalendar. A negative interval is compared
 * with the remaining time instead. fetchTimeInterval joins the matched tokens with spaces, the
 * separator the parser splits on.
 */
package com.solsarel.util.calendar;

import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TimTimeHelper {
  /**
   * Decides whether the given NodeInstance should be escalated, considering current time and work schedule.
   * Returns 0 if no interval is set (-666), 1 to escalate, 2 otherwise
   */

  public static int shouldEscalateConsideringName(NodeInstance ni, Integer val) {

    if (val != -666) {// no interval set - do nothing
      // Rounds to the nearest minute: 90 s gives 2, while -30 s and 29 s both give 0 and so take
      // the remaining-time branch.
      val = convertSecondsToMinutes(val);
      if (val > 0) {
        if (ni.getEstimatedEnd() != null) {
          CalendarProfil cp = ni.getClient().getCalendarProfil();
          // Adding 0 moves now to the next working minute and clears seconds, so both sides of the
          // comparison are in working time.
          Calendar businessNow = BusinessCalendar.addDuration(Calendar.getInstance(), 0, cp);
          // Minutes become an HHMM number, e.g. 150 minutes gives 230, which is the format
          // addDuration expects.
          int businessOffset = BusinessCalendar.convertMinutesToDateNumber(val);
          Calendar businessEscTime = BusinessCalendar.addDuration(ni.getEstimatedEnd(), businessOffset, cp);
          // Escalates when the escalation time is at or before the working-time now.
          if (!businessEscTime.after(businessNow)) {
            return 1;
          } else {
            return 2;
          }
        } else {
          return 2;
        }
      } else { // compare against the remaining time
        if (ni.getRemainingTime() != null) {
          // Remaining time is HHMM: 130 is 90 minutes, so an interval of -120 minutes escalates.
          if (BusinessCalendar.convertDateNumberToMinutes(ni.getRemainingTime()) <= Math.abs(val)) {
            return 1;
          } else {
            return 2;
          }
        } else {
          return 2;
        }

      }
    } else {
      return 0;
    }
  }


  public static String fetchTimeInterval(String name) {
    if (name == null) {
      return null;
    }

    // "mon" is tried before the plain "m" so that months are not read as minutes, and matching
    // ignores case.
    String regex = "([\\+|-]?\\d+[dywhs]|[\\+|-]?\\d+mon|[\\+|-]?\\d+m)";
    Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(name);
    
    StringBuilder resBuilder = new StringBuilder();
    while (m.find()) {
      resBuilder.append(m.group(1));
      resBuilder.append(" ");
    }
    // No match gives an empty string with no tokens.
    return resBuilder.toString();
  }


  /**
   * parse a String to Expression and Translate it to second, -666 if empty
   */
  public static Integer parseIntervalStringToSeconds(String value) {
    if (StringUtils.isEmpty(value))
      return -666;

    // Only a leading sign counts, and it applies to the whole sum.
    String prefix = value.substring(0, 1);
    if (prefix.equals("+") || prefix.equals("-")) {
      value = value.substring(1);
    }

    String[] res = value.toLowerCase().split(" ");
    Integer seconds = 0;
    // Years count as 365 days and months as 30 days, so "1d 2h" gives 93600. Tokens with no unit
    // letter add nothing.
    for (String r : res) {
      if (r.contains("y")) {
        seconds += Math.abs(Integer.valueOf(r.replace("y", "")) * 3600 * 365 * 24);
      } else if (r.contains("mon")) {
        seconds += Math.abs(Integer.valueOf(r.replace("mon", "")) * 3600 * 24 * 30);
      } else if (r.contains("w")) {
        seconds += Math.abs(Integer.valueOf(r.replace("w", "")) * 3600 * 24 * 7);
      } else if (r.contains("d")) {
        seconds += Math.abs(Integer.valueOf(r.replace("d", "")) * 3600 * 24);
      } else if (r.contains("h")) {
        seconds += Math.abs(Integer.valueOf(r.replace("h", "")) * 3600);
      } else if (r.contains("m")) {
        seconds += Math.abs(Integer.valueOf(r.replace("m", "")) * 60);
      } else if (r.toLowerCase().contains("s")) {
        seconds += Math.abs(Integer.valueOf(r.replace("s", "")));
      }
    }

    if (prefix.equals("-")) {
      return seconds * -1;
    }
    return seconds;
  }

  public static Integer convertSecondsToMinutes(Integer seconds) {
    float minutes = seconds / 60f;
    return Math.round(minutes);
  }
  
  public static String pareseExpirationInterval(String expiration) {
    // A bare number is read as days, e.g. "5" becomes "5d".
    if (expiration.matches("[\\d]+")) {
      expiration = expiration.trim().concat("d");
    }
    return expiration;
  }
  
  
  /**
   * Takes Current Time and add seconds to it
   * simple method
   */
  
  public static Calendar addSecoundsToCurrentTime(Integer seconds){   
    Calendar calendar = Calendar.getInstance();
    // A negative value moves the time backwards.
    calendar.add(Calendar.SECOND, seconds);
    return calendar;
  }
}
