package com.solsarel.util.calendar;

import com.solsarel.bpm.entities.CalendarProfil;

import java.util.Calendar;

/**
 * This class holds start time and end time of a duration, optionally based on a business calendar profile
 *
 */
public class Duration {
  
  private CalendarProfil calendarProfil;
  private Calendar from;
  private Calendar to;
  private BusinessCalendar businessFrom;
  private BusinessCalendar businessTo;
  private boolean business = false;
  
  /**
   * Marks the duration as business-based. The calendars are stored as given, not copied.
   */
  public Duration(CalendarProfil calendarProfilGot, Calendar calFromGot, Calendar calToGot) {
    
    this.setFrom(calFromGot);
    this.setTo(calToGot);
    // The flag is only set; from, to and the profile are not used in any calculation here.
    business = true;
    this.setCalendarProfil(calendarProfilGot);

  }
  
  /** Creates normal Java calendar Duration without business calendar profile */
  public Duration(Calendar calFromGot, Calendar calToGot) {
    
    this.setFrom(calFromGot);
    this.setTo(calToGot);
    // The calendar profile stays null for this non-business variant.
    business = false;
  }
  
  
  public final boolean isBusiness() {
    return business;
  }

  public final void setBusiness(boolean business) {
    this.business = business;
  }

  public final CalendarProfil getCalendarProfil() {
    return calendarProfil;
  }

  public final void setCalendarProfil(CalendarProfil calendarProfil) {
    this.calendarProfil = calendarProfil;
  }


  public final Calendar getFrom() {
    return from;
  }

  public final void setFrom(Calendar from) {
    this.from = from;
  }

  public final Calendar getTo() {
    return to;
  }

  public final void setTo(Calendar to) {
    this.to = to;
  }
  
  /**
   * Returns 0 for every instance, whatever the from and to values are.
   */
  public int getTimeNumber() {
    // not implemented, always 0
    int number = 0;
    return number;
  }
  
  
  

}
