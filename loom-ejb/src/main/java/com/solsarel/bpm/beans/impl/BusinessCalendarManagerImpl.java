package com.solsarel.bpm.beans.impl;

import com.solsarel.base.BasicEntity;
import com.solsarel.bpm.beans.BusinessCalendarManager;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.Holiday;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * Serves as API for external access to calendar information, i.e. the
 * CalendarProfile and Holiday entities.
 * 
 */
@Stateless
@WebService(name = "BusinessCalendar", targetNamespace = "http://www.vendor.example/BusinessCalendar", portName = "BusinessCalendarSOAP")
@SecurityDomain("loom")
@Interceptors({ LicenseInterceptor.class,
		UniqueRequestIdInterceptor.class,
		WSExceptionInterceptor.class })
public class BusinessCalendarManagerImpl implements BusinessCalendarManager {

	private Log logger = LogFactory.getLog(getClass());

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@EJB
	private IdentityManager identityManager;

	@Resource
	private SessionContext sessionContext;

	/**
	 * Returns the holiday entry with the given primary key.
	 * 
	 * @param idHoliday
	 *            : the primary key
	 * @return the holiday or null
	 */
	@Override
	@WebMethod
	public Holiday getHolidayById(Long idHoliday) {
		// JPA find returns null for an unknown key and rejects a null key with
		// IllegalArgumentException.
		return entityManager.find(Holiday.class, idHoliday);
	}

	/**
	 * Returns all holiday entries belonging to the calendar profile with the
	 * given primary key.
	 * 
	 * @param idCalendarProfil
	 *            : the primary key of the calendar profile
	 * @return list of holidays
	 */
	@Override
	@WebMethod
	public List<Holiday> getHolidaysByCalendarProfile(Long idCalendarProfil) {
		List<Holiday> holidays = null;

		CalendarProfil calendarProfil = getCalendarProfileById(idCalendarProfil);
		// An unknown profile id gives an empty list rather than null, so callers can iterate the
		// result without a null check.
		if (calendarProfil == null) {
			return new ArrayList<Holiday>();
		}
		holidays = calendarProfil.getHolidays();

		return holidays;
	}

	/**
	 * Returns the calendar profile with the given primary key.
	 * 
	 * @param idCalendarProfil
	 *            : the primary key
	 * @return the calendar profile or null
	 */
	@Override
	@WebMethod
	public CalendarProfil getCalendarProfileById(Long idCalendarProfil) {
		return entityManager.find(CalendarProfil.class, idCalendarProfil);
	}

	/**
	 * Creates a new holiday entry just for the calendar profile with the given
	 * primary key.
	 * 
	 * @param idCalendarProfil
	 *            : primary key of the calendar profile
	 * @return the created holiday
	 */
	@Override
	@WebMethod
	public Holiday createHolidayToCalendarProfile(Long idCalendarProfil) {
		Holiday holiday = null;

		// The SUPER check runs before any lookup, so nothing is created or persisted for that
		// client.
		if (identityManager.isCurrentSuperClient()) {
			throw new SecurityException(
					"SUPER is not allowed to create holiday entries");

		}

		CalendarProfil calendarProfil = entityManager.find(
				CalendarProfil.class, idCalendarProfil);

		holiday = createBasicEntity(Holiday.class, "");
		holiday.setCalendarProfil(calendarProfil);
		entityManager.persist(holiday);

		return holiday;
	}
	
	// Instantiates through the no-argument constructor. For BasicEntity subclasses it also stamps
	// client, creator and last modifier from the current user. If instantiation fails, the
	// exception is only logged and null is returned.
	private <E> E createBasicEntity(Class<E> classGot, String strNameGot) {
		E entity = null;
		try {
			entity = classGot.newInstance();
			User user = identityManager.getCurrentUser();
			// The new entity's client is the current user's client, not one taken from the
			// calendar profile.
			Client client = user.getClient();
			// The same Calendar object is passed as creation and last-modification time, so a new
			// entity starts with both equal.
			Calendar calCreationTime = Calendar.getInstance();
			if(BasicEntity.class.isAssignableFrom(classGot)) { // Basic entity needs more
				((BasicEntity)entity).setClient(client);
				((BasicEntity)entity).setCreationTimeStamp(calCreationTime);
				((BasicEntity)entity).setCreationUser(user);
				((BasicEntity)entity).setLastModificationTimeStamp(calCreationTime);
				((BasicEntity)entity).setLastModificationUser(user);
				((BasicEntity)entity).setName(strNameGot);
			}
		} catch (InstantiationException e) {
			logger.error(e.getMessage() + ": " + e.getStackTrace());
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage() + ": " + e.getStackTrace());
		}
		return entity;
	}

}
