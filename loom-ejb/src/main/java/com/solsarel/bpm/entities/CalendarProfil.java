/*
 * Stores a persistent, cached working-time profile: a start and end hour and minute for each of
 * the seven weekdays, plus a list of holidays. Queries take a Calendar and return "time numbers"
 * of the form hour*100+minute, so 8:30 becomes 830. The holidays are expanded lazily into a set of
 * BusinessCalendar date numbers. Every query checks that set first, so a holiday date yields -1
 * for start and end and 0 for duration. The int-array constructor forwards to the 28-argument
 * constructor, which fills the fields Monday to Sunday through the setters.
 */
package com.solsarel.bpm.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.calendar.BusinessCalendar;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name = "LOOM_CALENDARPROFIL")
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class CalendarProfil extends BasicEntityImpl {
    private static final long serialVersionUID = 4520707323059399924L;

    /**
     * There are 28 values in constructor order: start hour, start minute, end hour, end minute per
     * day. Monday to Friday run from 8:30 to 17:30, and Saturday and Sunday are all -1. For a -1
     * day, getTimeNumberFrom gives -1*100 + -1 = -101, which getDurationAsTimeNumber rejects, so
     * such a day has duration 0.
     */
    public static final int[] iDEFAULT_PARAMETER = new int[] { 8, 30,
	    17, 30, 8, 30, 17, 30, 8, 30, 17, 30, 8, 30, 17, 30, 8, 30,
	    17, 30, -1, -1, -1, -1, -1, -1, -1, -1 };

    /**
     * Each day keeps four separate ints. They are combined into hour*100+minute only in
     * getTimeNumberFrom and getTimeNumberTo.
     */
    private int mondayHourFrom;
    private int mondayMinuteFrom;
    private int mondayHourTo;
    private int mondayMinuteTo;

    private int tuesdayHourFrom;
    private int tuesdayMinuteFrom;
    private int tuesdayHourTo;
    private int tuesdayMinuteTo;

    private int wednesdayHourFrom;
    private int wednesdayMinuteFrom;
    private int wednesdayHourTo;
    private int wednesdayMinuteTo;

    private int thursdayHourFrom;
    private int thursdayMinuteFrom;
    private int thursdayHourTo;
    private int thursdayMinuteTo;

    private int fridayHourFrom;
    private int fridayMinuteFrom;
    private int fridayHourTo;
    private int fridayMinuteTo;

    private int saturdayHourFrom;
    private int saturdayMinuteFrom;
    private int saturdayHourTo;
    private int saturdayMinuteTo;

    private int sundayHourFrom;
    private int sundayMinuteFrom;
    private int sundayHourTo;
    private int sundayMinuteTo;

    /**
     * This is the persistent side of the holidays. holidayDateNumbers below is derived from it and
     * is not stored.
     */
    @XmlTransient
    private List<Holiday> holidays;
    /**
     * This is built from holidays on the first read and kept afterwards. Later changes to holidays
     * do not reach it unless setHolidayDateNumbers replaces it, for example with null to force a
     * rebuild.
     */
    @XmlTransient
    private Set<Integer> holidayDateNumbers;

    /**
     * These are default display patterns. None of the calculations in this class read them.
     */
    private String hourFormat = "HH:mm";
    private String dayFormat = "dd/MM/yyyy";

    public CalendarProfil() {
    }

    /**
     * values must hold at least 28 entries, or an ArrayIndexOutOfBoundsException is thrown. The
     * layout matches iDEFAULT_PARAMETER, so new CalendarProfil(iDEFAULT_PARAMETER) gives the 8:30
     * to 17:30 weekday profile.
     */
    public CalendarProfil(int[] values) {
	this(values[0], values[1], values[2], values[3], values[4],
		values[5], values[6], values[7], values[8], values[9],
		values[10], values[11], values[12], values[13], values[14],
		values[15], values[16], values[17], values[18], values[19],
		values[20], values[21], values[22], values[23], values[24],
		values[25], values[26], values[27]);
    }

    public CalendarProfil(int monFH, int monFM, int monTH, int monTM,
	    int tuesFH, int tuesFM, int tuesTH, int tuesTM, int wedFH,
	    int wedFM, int wedTH, int wedTM, int thursFH, int thursFM,
	    int thursTH, int thursTM, int friFH, int friFM, int friTH,
	    int friTM, int saturFH, int saturFM, int saturTH, int saturTM,
	    int sunFH, int sunFM, int sunTH, int sunTM) {
	this();
	setMondayHourFrom(monFH);
	setMondayMinuteFrom(monFM);
	setMondayHourTo(monTH);
	setMondayMinuteTo(monTM);

	setTuesdayHourFrom(tuesFH);
	setTuesdayMinuteFrom(tuesFM);
	setTuesdayHourTo(tuesTH);
	setTuesdayMinuteTo(tuesTM);

	setWednesdayHourFrom(wedFH);
	setWednesdayMinuteFrom(wedFM);
	setWednesdayHourTo(wedTH);
	setWednesdayMinuteTo(wedTM);

	setThursdayHourFrom(thursFH);
	setThursdayMinuteFrom(thursFM);
	setThursdayHourTo(thursTH);
	setThursdayMinuteTo(thursTM);

	setFridayHourFrom(friFH);
	setFridayMinuteFrom(friFM);
	setFridayHourTo(friTH);
	setFridayMinuteTo(friTM);

	setSaturdayHourFrom(saturFH);
	setSaturdayMinuteFrom(saturFM);
	setSaturdayHourTo(saturTH);
	setSaturdayMinuteTo(saturTM);

	setSundayHourFrom(sunFH);
	setSundayMinuteFrom(sunFM);
	setSundayHourTo(sunTH);
	setSundayMinuteTo(sunTM);
    }

    @Label(de = "Formatierung Tage", en = "Dayformat")
    public String getDayFormat() {
	return dayFormat;
    }

    public void setDayFormat(String dayFormat) {
	this.dayFormat = dayFormat;
    }

    @Label(de = "Freitag Stunde Von", en = "Freitag Stunde bis")
    public int getFridayHourFrom() {
	return fridayHourFrom;
    }

    public void setFridayHourFrom(int fridayHourFrom) {
	this.fridayHourFrom = fridayHourFrom;
    }

    public int getFridayHourTo() {
	return fridayHourTo;
    }

    public void setFridayHourTo(int fridayHourTo) {
	this.fridayHourTo = fridayHourTo;
    }

    public int getFridayMinuteFrom() {
	return fridayMinuteFrom;
    }

    public void setFridayMinuteFrom(int fridayMinuteFrom) {
	this.fridayMinuteFrom = fridayMinuteFrom;
    }

    public int getFridayMinuteTo() {
	return fridayMinuteTo;
    }

    public void setFridayMinuteTo(int fridayMinuteTo) {
	this.fridayMinuteTo = fridayMinuteTo;
    }

    /**
     * The list is eagerly loaded with the profile. Because of mappedBy, Holiday.getCalendarProfil
     * owns the link, so a Holiday added only to this list is not stored as belonging to this
     * profile.
     */
    @OneToMany(mappedBy = "calendarProfil", fetch = FetchType.EAGER)
    @XmlTransient
    @Label(de = "Feiertage", en = "Holidays")
    public List<Holiday> getHolidays() {
	return holidays;
    }

    public void setHolidays(List<Holiday> holidays) {
	this.holidays = holidays;
    }

    @Label(de = "Format Stunden", en = "Hour Format")
    public String getHourFormat() {
	return hourFormat;
    }

    public void setHourFormat(String hourFormat) {
	this.hourFormat = hourFormat;
    }

    public int getMondayHourFrom() {
	return mondayHourFrom;
    }

    public void setMondayHourFrom(int mondayHourFrom) {
	this.mondayHourFrom = mondayHourFrom;
    }

    public int getMondayHourTo() {
	return mondayHourTo;
    }

    public void setMondayHourTo(int mondayHourTo) {
	this.mondayHourTo = mondayHourTo;
    }

    public int getMondayMinuteFrom() {
	return mondayMinuteFrom;
    }

    public void setMondayMinuteFrom(int mondayMinuteFrom) {
	this.mondayMinuteFrom = mondayMinuteFrom;
    }

    public int getMondayMinuteTo() {
	return mondayMinuteTo;
    }

    public void setMondayMinuteTo(int mondayMinuteTo) {
	this.mondayMinuteTo = mondayMinuteTo;
    }

    public int getSaturdayHourFrom() {
	return saturdayHourFrom;
    }

    public void setSaturdayHourFrom(int saturdayHourFrom) {
	this.saturdayHourFrom = saturdayHourFrom;
    }

    public int getSaturdayHourTo() {
	return saturdayHourTo;
    }

    public void setSaturdayHourTo(int saturdayHourTo) {
	this.saturdayHourTo = saturdayHourTo;
    }

    public int getSaturdayMinuteFrom() {
	return saturdayMinuteFrom;
    }

    public void setSaturdayMinuteFrom(int saturdayMinuteFrom) {
	this.saturdayMinuteFrom = saturdayMinuteFrom;
    }

    public int getSaturdayMinuteTo() {
	return saturdayMinuteTo;
    }

    public void setSaturdayMinuteTo(int saturdayMinuteTo) {
	this.saturdayMinuteTo = saturdayMinuteTo;
    }

    public int getSundayHourFrom() {
	return sundayHourFrom;
    }

    public void setSundayHourFrom(int sundayHourFrom) {
	this.sundayHourFrom = sundayHourFrom;
    }

    public int getSundayHourTo() {
	return sundayHourTo;
    }

    public void setSundayHourTo(int sundayHourTo) {
	this.sundayHourTo = sundayHourTo;
    }

    public int getSundayMinuteFrom() {
	return sundayMinuteFrom;
    }

    public void setSundayMinuteFrom(int sundayMinuteFrom) {
	this.sundayMinuteFrom = sundayMinuteFrom;
    }

    public int getSundayMinuteTo() {
	return sundayMinuteTo;
    }

    public void setSundayMinuteTo(int sundayMinuteTo) {
	this.sundayMinuteTo = sundayMinuteTo;
    }

    public int getThursdayHourFrom() {
	return thursdayHourFrom;
    }

    public void setThursdayHourFrom(int thurdayHourFrom) {
	this.thursdayHourFrom = thurdayHourFrom;
    }

    public int getThursdayHourTo() {
	return thursdayHourTo;
    }

    public void setThursdayHourTo(int thurdayHourTo) {
	this.thursdayHourTo = thurdayHourTo;
    }

    public int getThursdayMinuteFrom() {
	return thursdayMinuteFrom;
    }

    public void setThursdayMinuteFrom(int thurdayMinuteFrom) {
	this.thursdayMinuteFrom = thurdayMinuteFrom;
    }

    public int getThursdayMinuteTo() {
	return thursdayMinuteTo;
    }

    public void setThursdayMinuteTo(int thurdayMinuteTo) {
	this.thursdayMinuteTo = thurdayMinuteTo;
    }

    public int getWednesdayHourFrom() {
	return wednesdayHourFrom;
    }

    public void setWednesdayHourFrom(int wednesdayHourFrom) {
	this.wednesdayHourFrom = wednesdayHourFrom;
    }

    public int getWednesdayHourTo() {
	return wednesdayHourTo;
    }

    public void setWednesdayHourTo(int wednesdayHourTo) {
	this.wednesdayHourTo = wednesdayHourTo;
    }

    public int getWednesdayMinuteFrom() {
	return wednesdayMinuteFrom;
    }

    public void setWednesdayMinuteFrom(int wednesdayMinuteFrom) {
	this.wednesdayMinuteFrom = wednesdayMinuteFrom;
    }

    public int getWednesdayMinuteTo() {
	return wednesdayMinuteTo;
    }

    public void setWednesdayMinuteTo(int wednesdayMinuteTo) {
	this.wednesdayMinuteTo = wednesdayMinuteTo;
    }

    /**
     * Passing null makes the next getHolidayDateNumbers call rebuild the set from the current
     * holidays.
     */
    public void setHolidayDateNumbers(Set<Integer> holidayDates) {
	this.holidayDateNumbers = holidayDates;
    }

    @Transient
    @XmlTransient
    public Set<Integer> getHolidayDateNumbers() {
	// The set is built on first access. It is @Transient, so it is never read from or written to
	// the table.
	if (holidayDateNumbers == null) {
	    generateHolidayDateNumbers();
	}
	return holidayDateNumbers;
    }

    /**
     * Each holiday with a non-null start is walked one day at a time while the cursor is before
     * its end, adding each day's date number. For example, 24 Dec 10:00 to 25 Dec 09:00 adds only
     * 24 Dec, because 25 Dec 10:00 is not before the end. A null end adds nothing, since
     * Calendar.before returns false for a non-Calendar argument.
     */
    private void generateHolidayDateNumbers() {

	// The empty set is assigned before the null check, so a profile without holidays still gets a
	// non-null set. The getter then does not regenerate on every call.
	holidayDateNumbers = new HashSet<Integer>();

	if (getHolidays() == null) {
	    return;
	}

	for (Holiday holiday : getHolidays()) {
	    Calendar calFromOrig = holiday.getFrom();

	    if (calFromOrig != null) {
		// The start is cloned so that stepping the cursor does not move the Holiday's own from
		// date.
		Calendar calHolodayFrom = (Calendar) calFromOrig.clone();

		while (calHolodayFrom.before(holiday.getTo())) {
		    calHolodayFrom.set(Calendar.MINUTE, 0);
		    int date = BusinessCalendar
			    .getDateNumber(calHolodayFrom);
		    // Overlapping holidays add the same date number more than once, and the set keeps it
		    // once.
		    holidayDateNumbers.add(new Integer(date));
		    calHolodayFrom.add(Calendar.DAY_OF_MONTH, 1);
		}
	    }
	}
    }

    public int getTuesdayHourFrom() {
	return tuesdayHourFrom;
    }

    public void setTuesdayHourFrom(int tuesdayHourFrom) {
	this.tuesdayHourFrom = tuesdayHourFrom;
    }

    public int getTuesdayHourTo() {
	return tuesdayHourTo;
    }

    public void setTuesdayHourTo(int tuesdayHourTo) {
	this.tuesdayHourTo = tuesdayHourTo;
    }

    public int getTuesdayMinuteFrom() {
	return tuesdayMinuteFrom;
    }

    public void setTuesdayMinuteFrom(int tuesdayMinuteFrom) {
	this.tuesdayMinuteFrom = tuesdayMinuteFrom;
    }

    public int getTuesdayMinuteTo() {
	return tuesdayMinuteTo;
    }

    public void setTuesdayMinuteTo(int tuesdayMinuteTo) {
	this.tuesdayMinuteTo = tuesdayMinuteTo;
    }

    @Transient
    public int getTimeNumberFrom(Calendar calGot) {
	int value = -1;

	if (!getHolidayDateNumbers().contains(
		BusinessCalendar.getDateNumber(calGot))) {
	    // DAY_OF_WEEK is re-read in each branch. All seven weekdays are covered, so the initial -1
	    // survives only for holiday dates.
	    if (Calendar.MONDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getMondayHourFrom() * 100;
		value += getMondayMinuteFrom();
	    } else if (Calendar.TUESDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getTuesdayHourFrom() * 100;
		value += getTuesdayMinuteFrom();
	    } else if (Calendar.WEDNESDAY == calGot
		    .get(Calendar.DAY_OF_WEEK)) {
		value = getWednesdayHourFrom() * 100;
		value += getWednesdayMinuteFrom();
	    } else if (Calendar.THURSDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getThursdayHourFrom() * 100;
		value += getThursdayMinuteFrom();
	    } else if (Calendar.FRIDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getFridayHourFrom() * 100;
		value += getFridayMinuteFrom();
	    } else if (Calendar.SATURDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getSaturdayHourFrom() * 100;
		value += getSaturdayMinuteFrom();
	    } else if (Calendar.SUNDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getSundayHourFrom() * 100;
		value += getSundayMinuteFrom();
	    }
	}
	return value;
    }

    @Transient
    public int getTimeNumberTo(Calendar calGot) {
	int value = -1;
	if (!getHolidayDateNumbers().contains(
		BusinessCalendar.getDateNumber(calGot))) {
	    if (Calendar.MONDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getMondayHourTo() * 100;
		value += getMondayMinuteTo();
	    } else if (Calendar.TUESDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getTuesdayHourTo() * 100;
		value += getTuesdayMinuteTo();
	    } else if (Calendar.WEDNESDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getWednesdayHourTo() * 100;
		value += getWednesdayMinuteTo();
	    } else if (Calendar.THURSDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getThursdayHourTo() * 100;
		value += getThursdayMinuteTo();
	    } else if (Calendar.FRIDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getFridayHourTo() * 100;
		value += getFridayMinuteTo();
	    } else if (Calendar.SATURDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getSaturdayHourTo() * 100;
		value += getSaturdayMinuteTo();
	    } else if (Calendar.SUNDAY == calGot.get(Calendar.DAY_OF_WEEK)) {
		value = getSundayHourTo() * 100;
		value += getSundayMinuteTo();
	    }
	}
	return value;
    }

    @Transient
    public int getDurationAsTimeNumber(Calendar calGot) {
	int duration = 0;
	if (!getHolidayDateNumbers().contains(
		BusinessCalendar.getDateNumber(calGot))) {
	    int iFrom = getTimeNumberFrom(calGot);
	    int iTo = getTimeNumberTo(calGot);

	    // Holidays give -1 and unset days give -101, so both lead to duration 0. The end check is
	    // strictly greater than 0, so an end of 00:00 also gives 0.
	    if (iFrom >= 0) {
		if (iTo > 0) {
		    // z.B. 11:30 - 10:15
		    int minutes = (iTo - ((iTo / 100) * 100) - (iFrom - ((iFrom / 100) * 100)));
		    // With minute fields from 0 to 59 the difference lies between -59 and 59, so integer
		    // division leaves hours at 0 here. Only larger minute values move whole hours out of
		    // the minute difference.
		    int hours = minutes / 60;
		    if (hours > 0) {
			minutes -= (hours * 60);
		    }
		    // z.B. 11:30 - 10
		    hours += ((iTo / 100) - (iFrom / 100));

		    // borrow an hour when the end minutes are below the start minutes
		    if (minutes < 0) {
			minutes += 60;
			hours--;
		    }

		    duration = hours * 100 + minutes;
		}
	    }
	}
	return duration;
    }
}
