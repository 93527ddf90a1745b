package com.solsarel.util.calendar;

import com.solsarel.bpm.entities.CalendarProfil;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static working time calculations based on a CalendarProfil
 *
 */
public class BusinessCalendar {

    /**
     * Logger
     */
    private Log logger = LogFactory.getLog(getClass());

    /**
     * Stays false, so debug() never writes anything unless this flag is changed.
     */
    private static boolean debug = false;

    /**
     * Integer constant to designate that a business minute is desired.
     */

    public static final int BUSINESS_MINUTE = 12;

    /**
     * Integer constant to designate that a business hour is desired.
     */

    public static final int BUSINESS_HOUR = 11;

    /**
     * Integer constant to designate that a business day is desired.
     */

    public static final int BUSINESS_DAY = 6;

    /**
     * Empty constructor: the arguments are ignored and all work is done by the static methods.
     */
    public BusinessCalendar(CalendarProfil calendarProfilGot, Calendar calendarGot) {
    }


    /**
     * Validates if current Time is within working time
     * if no it moves Time forward to the next working time
     */
    public static final Calendar makeValid(Calendar calGot, CalendarProfil calendarProfilGot) {

        // Works on a clone so the caller's calendar is never changed; a null profile returns the
        // unchanged copy.
        Calendar calValid = (Calendar) calGot.clone();
        if (calendarProfilGot != null) {
            if (!isWorkTime(calValid, calendarProfilGot)) {
                // Moves ahead in hours until working time is hit, then steps back one hour and
                // scans in minutes, so the result is the first working minute. This loops forever
                // if the profile has no working time at all.
                while (!isWorkTime(calValid, calendarProfilGot)) {
                    calValid.add(Calendar.MINUTE, 60);
                }
                calValid.add(Calendar.MINUTE, -60);
                while (!isWorkTime(calValid, calendarProfilGot)) {
                    calValid.add(Calendar.MINUTE, 1);
                }
            }
        }

        return calValid;
    }


    /**
     * Mirror of makeValid, moving backward to the last working minute before the given time.
     */
    public static final Calendar makeValidDown(Calendar calGot, CalendarProfil calendarProfilGot) {

        Calendar calValid = (Calendar) calGot.clone();
        if (calendarProfilGot != null) {
            if (!isWorkTime(calValid, calendarProfilGot)) {
                while (!isWorkTime(calValid, calendarProfilGot)) {
                    calValid.add(Calendar.MINUTE, -60);
                }
                calValid.add(Calendar.MINUTE, 60);
                while (!isWorkTime(calValid, calendarProfilGot)) {
                    calValid.add(Calendar.MINUTE, -1);
                }
            }
        }

        return calValid;
    }


    /**
     * Date number times 10000 plus HHMM: 5 March 2024 14:05 gives 202402051405, a long as it is
     * beyond the int range.
     */
    public static final long getDateTimeNumber(Calendar calGot) {
        long date = getDateNumber(calGot) * 10000L;
        int time = getTimeNumber(calGot);

        long dateTime = date + time;
        return dateTime;
    }


    /**
     * YYYYMMDD with a zero-based month: 5 March 2024 gives 20240205. Holiday numbers must use the
     * same scheme.
     */
    public static final int getDateNumber(Calendar calGot) {
        int year = calGot.get(Calendar.YEAR) * 10000;
        int month = calGot.get(Calendar.MONTH) * 100;
        int day = calGot.get(Calendar.DATE);

        int date = year + month + day;
        return date;
    }

    /**
     * HHMM as an int: 14:05 gives 1405.
     */
    public static final int getTimeNumber(Calendar calGot) {
        int hour = calGot.get(Calendar.HOUR_OF_DAY) * 100;
        int minute = calGot.get(Calendar.MINUTE);

        return hour + minute;
    }

    /**
     * Adds two HHMM values: 130 + 45 = 215. The minus-40 branch handles negative minutes when HHMM
     * values go below zero.
     */
    public static final int accumulateTimeNumbers(int time1, int time2) {

        int time = 0;
        int hours1 = (time1) / 100;

        int minutes1 = time1 - (time1 / 100 * 100); // 5 wenn 1 hour 5 minutes
        int hours2 = (time2) / 100;

        int minutes2 = time2 - (time2 / 100 * 100); // 5 wen 3 hours 5 minutes

        if (time1 == 0) {
            minutes1 = 0;
            hours1 = 0;
        }

        if (time2 == 0) {
            minutes2 = 0;
            hours2 = 0;
        }

        int minutes = minutes1 + minutes2;
        int hours = (minutes1 + minutes2) / 60;

        if (hours != 0) {
            minutes -= hours * 60;
        }

        hours += hours1 + hours2;

        if (minutes >= 0) {
            time = (hours * 100) + minutes;
        } else {
            time = (hours * 100) + (minutes - 40);
        }

        return time;
    }

    /**
     * SAFE method to accumulate time by transferring minutes
     */
    public static final int accumulateTimeNumbersSafe(int time1, int time2) {

        // Converts each HHMM value to minutes first: 130 + 45 becomes 90 + 45 = 135 minutes, then
        // 215.
        int min1 = ((time1 / 100) * 60) + (time1 - (time1 / 100 * 100));
        int min2 = ((time2 / 100) * 60) + (time2 - (time2 / 100 * 100));

        int dif = min1 + min2;
        return (dif / 60) * 100 + (dif - (dif / 60 * 60));
    }

    public static final int getTimeNumberForExpression(String expressionGot) {

        int time = 0;
        // Accepts "H:MM" with ':', ';', ',', '-' or '.' as separator ("2.30" gives 230), or a
        // plain HHMM number. Non-numeric input throws NumberFormatException.
        String exprAr[] = expressionGot.split(":|;|,|-|\\.");

        if (exprAr.length > 1) {
            int hours = Integer.parseInt(exprAr[0]);
            int minutes = Integer.parseInt(exprAr[1]);
            time = hours * 100 + minutes;
        } else {
            time = Integer.parseInt(expressionGot);
        }

        return time;
    }

    /**
     * From now OUTSIDE working time == after time end == next working day take next at morning
     * 
     * From to today (calGet) and to Date (calTo) defined how many working miutes - returns Duration as DateTime Number calendar
     */
    public static final int calculateDuration(Calendar calFrom, Calendar calTo, CalendarProfil profilGot) {

        Calendar calFromClone = (Calendar) calFrom.clone();
        Calendar calToClone = (Calendar) calTo.clone();

        // adjust for business minutes
        calFromClone.set(Calendar.SECOND, 0);
        calToClone.set(Calendar.SECOND, 0);

        calFromClone.set(Calendar.MILLISECOND, 0);
        calToClone.set(Calendar.MILLISECOND, 0);

        int durationMinutes = 0;
        Calendar calFromTemp = (Calendar) calFromClone.clone();
        // A start outside working time is moved forward to the next working minute before
        // counting.
        if (!isWorkTime(calFromTemp, profilGot)) {
            calFromTemp = makeValid(calFromTemp, profilGot);
        }

        int iStep = 60;
        // Counts in 60-minute steps. When a step overshoots calTo or leaves working time, it goes
        // back to one minute past the step start and continues in 1-minute steps; after a
        // non-working gap it returns to hourly steps.
        while (calFromTemp.before(calToClone)) {
            durationMinutes += iStep;
            calFromTemp.add(Calendar.MINUTE, iStep);

            if (!calFromTemp.before(calToClone) || !isWorkTime(calFromTemp, profilGot)) {
                calFromTemp.add(Calendar.MINUTE, (-iStep + 1)); // non-busy shift
                durationMinutes -= iStep - 1; // its generally 60 -> 59

                iStep = 1;

                if (!isWorkTime(calFromTemp, profilGot)) {
                    calFromTemp = BusinessCalendar.makeValid(calFromTemp, profilGot);
                    calFromTemp.add(Calendar.MINUTE, iStep);
                    iStep = 60;
                }
            }
            debug("======> calTmp :" + calFromTemp.getTime() + " dur: " + durationMinutes + " step: " + iStep);
        }

        // The result is an HHMM duration, not a date.
        return convertMinutesToDateNumber(durationMinutes);
    }

    /**
     * works for minutes or seconds ( 158 min -> 2:38 -> 238 )
     */
    public static final int convertMinutesToDateNumber(int durationMinutesGot) {
        int duration = 0;

        // Example for 193 minutes: 3 hours and 13 minutes left, giving 313. Negative input keeps
        // durationHours at 0 or below, so the minutes are not reduced.
        int durationHours = (durationMinutesGot / 60); // 3
        if (durationHours > 0) {
            durationMinutesGot -= durationHours * 60; // 13
        }

        duration = (durationHours * 100) + durationMinutesGot; // 313

        return duration;
    }


    // TODO zu Ende betrachten ( reconvertierung DateNumber bzw. duration als minute )

    /**
     * works for minutes or seconds ( 238 -> 2:38 -> 158 min )
     */
    public static final int convertDateNumberToMinutes(int dateNumber) {
        int duration = 0;

        // Inverse of convertMinutesToDateNumber: 413 gives 13 + 4*60 = 253.
        int durationMinutes = dateNumber % 100; // 13
        int durationHours = dateNumber / 100; // 4
        duration = durationMinutes + (durationHours * 60); // 253
        return duration;
    }

    /**
     * Adds a duration given as number ( 255 for 2 hours 55 minutes ) of working time to the given calendar
     */

    public static final Calendar addDuration(Calendar calFromGot, int durationGot, CalendarProfil profilGot) {

        // A start outside working time is moved forward to the next working minute, as in calculateDuration.
        Calendar calTo = makeValid(calFromGot, profilGot);

        // adjust for business minutes
        calTo.set(Calendar.SECOND, 0);
        calTo.set(Calendar.MILLISECOND, 0);

        // durationGot is HHMM: 305 means 3 hours and 5 minutes, which is 185 minutes.
        int durHours = durationGot / 100;
        int durMinutes = durationGot - (durationGot / 100 * 100); // 5 wen 3 hours 5 minutes

        int decrementAmount = (durHours * 60) + durMinutes;
        int decrementStep = 60;
        // Same coarse-then-fine scheme as calculateDuration. Only working minutes reduce
        // decrementAmount, and a duration of 0 leaves the working start unchanged, apart from
        // clearing seconds and milliseconds.
        while (decrementAmount > 0) {

            calTo.add(Calendar.MINUTE, decrementStep);
            decrementAmount -= decrementStep;

            if (!isWorkTime(calTo, profilGot) || decrementAmount < 0) {
                calTo.add(Calendar.MINUTE, -(decrementStep - 1)); // non-busy shift
                decrementAmount += decrementStep - 1; // its generally 60 -> 59
                decrementStep = 1;

                if (!isWorkTime(calTo, profilGot)) {
                    debug("======> calWT :" + calTo.getTime());
                    calTo = BusinessCalendar.makeValid(calTo, profilGot);
                    calTo.add(Calendar.MINUTE, decrementStep);
                    decrementStep = 60;
                }
            }

            debug("======> calTo :" + calTo.getTime() + " decr: " + decrementAmount + " step: " + decrementStep);
        }

        return calTo;
    }


    public static final Calendar subtractDuration(Calendar calFromGot, int durationGot, CalendarProfil profilGot) {

        // A start outside working time is moved back to the last working minute.
        Calendar calTo = makeValidDown(calFromGot, profilGot);

        // adjust for business minutes
        calTo.set(Calendar.SECOND, 0);
        calTo.set(Calendar.MILLISECOND, 0);

        int durHours = durationGot / 100;
        int durMinutes = durationGot - (durationGot / 100 * 100); // 5 wen 3 hours 5 minutes

        int incrementAmount = (durHours * 60) + durMinutes;
        // Mirror of addDuration going backward; the step is negative, so adding it to
        // incrementAmount uses up the remaining minutes.
        int incrementStep = -60;
        while (incrementAmount > 0) {

            calTo.add(Calendar.MINUTE, incrementStep);
            incrementAmount += incrementStep;

            if (!isWorkTime(calTo, profilGot) || incrementAmount < 0) {
                calTo.add(Calendar.MINUTE, -(incrementStep + 1)); // non-busy shift
                incrementAmount -= (incrementStep + 1); // its generally -60 -> -59
                incrementStep = -1;

                if (!isWorkTime(calTo, profilGot)) {
                    // Outside working time it jumps back to the last working minute and resumes
                    // hourly steps.
                    calTo = BusinessCalendar.makeValidDown(calTo, profilGot);
                    calTo.add(Calendar.MINUTE, incrementStep);
                    incrementStep = -60;
                }
            }
        }
        return calTo;
    }


    /**
     * Older variant of subtractDuration, stepping back minute by minute
     */
    @Deprecated
    public static final Calendar subDurationORIG(Calendar calFromGot, int durationGot, CalendarProfil profilGot) {

        Calendar calTo = (Calendar) calFromGot.clone();

        // adjust for business minutes
        calTo.set(Calendar.SECOND, 0);
        calTo.set(Calendar.MILLISECOND, 0);

        int durHours = durationGot / 100;
        int durMinutes = durationGot - (durationGot / 100 * 100); // 5 wen 3 hours 5 minutes

        // Goes forward by the minute part and then backward only by the hour part.
        calTo.add(Calendar.MINUTE, durMinutes);

        for (int i = 0; i < (durHours * 60); i++) {
            calTo.add(Calendar.MINUTE, -1);
            while (!isWorkTime(calTo, profilGot)) {
                calTo.add(Calendar.MINUTE, -1);
            }
        }
        return calTo;
    }


    /**
     * Tests whether the given time is within the working time of the profile and not on a holiday
     */
    public static final boolean isWorkTime(Calendar calGot, CalendarProfil profilGot) {

        // A date on the holiday list is never working time, whatever its hours are.
        int dateNumber = getDateNumber(calGot);

        if (profilGot.getHolidayDateNumbers().contains(new Integer(dateNumber))) {
            return false;
        } else {
            int timeNumber = getTimeNumber(calGot);
            int worktimeFrom = profilGot.getTimeNumberFrom(calGot);
            int worktimeTo = profilGot.getTimeNumberTo(calGot);

            // Both bounds are inclusive HHMM values taken from the profile for that day. profilGot
            // must not be null.
            if (worktimeFrom <= timeNumber && timeNumber <= worktimeTo) { return true; }
        }
        return false;
    }

    /**
     * Writes output only when the static debug flag is set.
     */
    private static void debug(String strValueGot) {
        Log logger = LogFactory.getLog(BusinessCalendar.class);

        if (debug) {
            logger.debug(strValueGot);
        }
    }

}
