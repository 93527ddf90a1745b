/*
 * Checks critical-path and business calendar behaviour against the running engine: two
 * critical-path engines summing state durations, a client holiday removing work time, date and
 * time numbers, durations moved into work hours, and two id generator action handlers. Tests that
 * need a process or client create it through the base class helpers. They commit before any later
 * read must see stored changes, and read results back through InjectionHelper.entityManager.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.beans.impl.BusinessCalendarManagerImpl;
import com.solsarel.bpm.beans.impl.CPMCalculatorImpl;
import com.solsarel.bpm.beans.impl.CPMManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessVariableManagerImpl;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.Holiday;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.calendar.BusinessCalendar;

import java.util.Calendar;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * Critical path (newcpm through CPMManager, cpm through CPMCalculator), business calendar
 * and holidays, business ids.
 */
public class CalendarJobsTest extends BpmJobsTestBase {

	@Test
	public void bothCpmEnginesAddTheDurationsOfTheStatesInARow() throws Exception {
		String name = "cal-cpm";
		ProcessDefinition pd = deployAndPublish("<process-definition name='" + name + "'>"
				+ "<start-state name='start'><transition to='a'/></start-state>"
				+ "<state name='a'><transition to='b'/></state><state name='b'><transition to='end'/></state>"
				+ "<end-state name='end'/></process-definition>");
		bean(CPMManagerImpl.class);
		pd = InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId());
		// Count-critical and the durations of a and b are set on the stored definition and
		// committed before the instance starts.
		pd.setCountCritical(true);
		pd.getNode("a").setDuration(200);
		pd.getNode("b").setDuration(300);
		commit();
		setting("enable-cpm", "true");
		ProcessInstance pi = start(name);

		// Both engines must store the same sum on the instance: 200 for a plus 300 for b gives
		// 500, so start and end add nothing.
		bean(CPMManagerImpl.class).calculateCPM(pi.getId());
		assertEquals(500, InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).getDuration());
		commit();

		// The first engine's result is committed before CPMCalculatorImpl recalculates the same
		// instance, which must again store 500.
		bean(CPMCalculatorImpl.class).calculateCPM(pi.getId());
		assertEquals(500, InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).getDuration());
	}

	@Test
	public void aHolidayOfTheClientIsNoWorkTime() throws Exception {
		String name = unique("cal");
		bean(SystemManagerImpl.class).createClient(name);
		commit();
		Calendar wednesday = Calendar.getInstance();
		// Moving a week ahead and then setting the weekday gives a Wednesday in a coming week; at
		// 10:00 it must be work time under the new client's profile while no holiday exists.
		wednesday.add(Calendar.DAY_OF_YEAR, 7);
		wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		wednesday.set(Calendar.HOUR_OF_DAY, 10);
		BusinessCalendarManagerImpl calendarManager = bean(BusinessCalendarManagerImpl.class, name + "/admin");
		CalendarProfil profile = client(name).getCalendarProfil();
		assertTrue(BusinessCalendar.isWorkTime(wednesday, profile));
		Holiday holiday = calendarManager.createHolidayToCalendarProfile(profile.getId());
		// The holiday's from is a clone, so it is not the same object as wednesday, which is
		// checked again after the commit.
		holiday.setFrom((Calendar) wednesday.clone());
		Calendar thursday = (Calendar) wednesday.clone();
		thursday.add(Calendar.DAY_OF_YEAR, 1);
		holiday.setTo(thursday);
		commit();

		// The profile is read again through the manager after the commit so that its holidays
		// include the stored one; the same Wednesday 10:00 is then no work time.
		profile = bean(BusinessCalendarManagerImpl.class, name + "/admin").getCalendarProfileById(profile.getId());
		assertEquals(1, profile.getHolidays().size());
		assertFalse(BusinessCalendar.isWorkTime(wednesday, profile));
	}

	@Test
	public void aDateTimeNumberIsTheDateNumberFollowedByTheTime() throws Exception {
		Calendar fifthOfMarch = Calendar.getInstance();
		fifthOfMarch.set(2024, Calendar.MARCH, 5, 14, 5);
		// Calendar months count from zero, so March is 2 and the number reads 2024, 02, 05, 14,
		// 05: year, month field, day, hour, minute.
		assertEquals(202402051405L, BusinessCalendar.getDateTimeNumber(fifthOfMarch));
	}

	@Test
	public void aDurationCountsFromTheWorkTimeNextToAStartOutsideIt() throws Exception {
		// the default profile works from 8:30 to 17:30 on a Monday
		CalendarProfil profile = new CalendarProfil(CalendarProfil.iDEFAULT_PARAMETER);
		Calendar beforeWork = Calendar.getInstance();
		beforeWork.set(2030, Calendar.MAY, 6, 8, 10, 0);
		// With this profile a duration of 100 moves the time by one hour: 8:10 is before work, so
		// counting starts at 8:30 and ends at 9:30, time number 930.
		assertEquals(930, BusinessCalendar.getTimeNumber(BusinessCalendar.addDuration(beforeWork, 100, profile)));
		Calendar afterWork = Calendar.getInstance();
		afterWork.set(2030, Calendar.MAY, 6, 17, 50, 0);
		// Likewise 17:50 lies after work, so subtracting starts from 17:30 and gives 16:30.
		assertEquals(1630, BusinessCalendar.getTimeNumber(BusinessCalendar.subtractDuration(afterWork, 100, profile)));
	}

	@Test
	public void theIdGeneratorCountsPerCounterName() throws Exception {
		String name = "cal-ids";
		// The counter name is unique per run, so the count starts afresh and the two instances get
		// 0001 and 0002 in start order, four digits with leading zeros.
		String counter = unique("inv");
		deployAndPublish("<process-definition name='" + name + "'>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><event type='node-enter'><action class='com.solsarel.bpm.actionhandler.ExtendedIDGenerator'>"
				+ "<processVariable>number</processVariable><counterName>" + counter + "</counterName></action></event>"
				+ "<transition to='end'/></state><end-state name='end'/></process-definition>");
		ProcessInstance first = start(name);
		ProcessInstance second = start(name);

		ProcessVariableManagerImpl variables = bean(ProcessVariableManagerImpl.class);
		assertEquals("0001", variables.getProcessVariableStringValueByProcessInstance(first.getId(), "number"));
		assertEquals("0002", variables.getProcessVariableStringValueByProcessInstance(second.getId(), "number"));
	}

	@Test
	public void theIdGeneratorKeysTheInstanceWithoutAVariable() throws Exception {
		deployAndPublish("<process-definition name='cal-ids'>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><event type='node-enter'><action class='com.solsarel.bpm.actionhandler.IDGenerationActionHandler'/></event>"
				+ "<transition to='end'/></state><end-state name='end'/></process-definition>");
		ProcessInstance pi = start("cal-ids");

		bean(ProcessVariableManagerImpl.class);
		// IDGenerationActionHandler runs on entering wait with no parameters, and the instance is
		// expected to hold a key afterwards.
		assertNotNull(InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).getKey());
	}
}
