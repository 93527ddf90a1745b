/*
 * Local EJB contract for calendar profiles and their holidays, each looked up or created through a
 * Long database id.
 */
package com.solsarel.bpm.beans;

import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.Holiday;

import java.util.List;

import javax.ejb.Local;

@Local
public interface BusinessCalendarManager {


	/**
	 * @param calendarProfileId
	 * @return
	 */
	Holiday createHolidayToCalendarProfile(Long calendarProfileId);

	/**
	 * Returns the holidays attached to the given calendar profile id.
	 */
	List<Holiday> getHolidaysByCalendarProfile(Long calendarProfileId);

	/**
	 * @param id
	 * @return
	 */
	Holiday getHolidayById(Long id);
	
	/**
	 * @param calendarProfilId
	 * @return
	 */
	CalendarProfil getCalendarProfileById(Long calendarProfilId); 
	
}
