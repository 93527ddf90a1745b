/*
 * Resolves a CAS service ticket to a user name. It validates unknown tickets against the CAS
 * server named by the login-provider-host property and caches the result. Three static maps,
 * created lazily in handleAuthentication and guarded by the class lock, hold each ticket's user,
 * each user's validation time and each ticket's target location. A repeated ticket is answered
 * from the cache without contacting the server. getNameByTicket and getLocationByTicket read the
 * same maps for other callers.
 */
package com.solsarel.security.providers;

import com.solsarel.DefaultConfiguration;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;

/**
 * handles authentification via CAS
 * 
 */
public class CASLoginProvider extends LoginProvider
{

	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Ticket to the principal name CAS returned; static, so every provider instance shares one
	 * cache.
	 */
	private static TreeMap<String, String> userMap;
	/**
	 * User name to the time its ticket was validated; a second ticket for the same user overwrites
	 * the earlier time.
	 */
	private static TreeMap<String, Calendar> sessionTimeout;
	/**
	 * Ticket to the service URL it was validated for, read by getLocationByTicket.
	 */
	private static TreeMap<String, String> locationMap;

	/**
	 * Protected, so instances come from subclasses or from code in this package such as
	 * LoginProvider.getInstance.
	 */
	protected CASLoginProvider ()
	{

	}

	@Override
	public String handleAuthentication ( String strTicket, String strTargetLocation )
			throws LoginException
	{
		// Creating the maps under the class lock keeps two concurrent first calls from each
		// building a map and overwriting the other's entries.
		synchronized (CASLoginProvider.class)
		{
			if (userMap == null)
			{
				userMap = new TreeMap<String, String>();
			}
			if (sessionTimeout == null)
			{
				sessionTimeout = new TreeMap<String, Calendar>();
			}
			if (locationMap == null)
			{
				locationMap = new TreeMap<String, String>();
			}
		}

		// check if ticket was previously received, and username could be
		// resolved
		String strUserName = getUserNameForTicket(strTicket);
		logger
				.info("Handle AUTH for ticket: " + strTicket);
		// A null result means no cached entry, so the ticket is checked at the CAS server.
		if (strUserName == null)
		{// yes, ticket is unknown
			// check ticket in JASIG server
			AttributePrincipal principal = null;

			String strCasUrl = DefaultConfiguration
					.getPropertyValue("login-provider-host");
			Cas20ServiceTicketValidator sv = new Cas20ServiceTicketValidator(
					strCasUrl);
			try
			{
				// CAS accepts a ticket only for the service URL it was issued to, so the caller's
				// target location must match that URL.
				String strService = strTargetLocation;
				logger.debug("Using Service:" + strService);
				Assertion assertion =
						sv.validate(strTicket, strService);
				principal = assertion.getPrincipal();
				logger
						.info("user name: " + principal.getName() + " / Ticket valid till " + assertion.getValidUntilDate());
			}
			catch (TicketValidationException e)
			{
				// Only a validation failure becomes a LoginException; runtime errors, such as an
				// unreachable server, propagate unchanged.
				throw new LoginException("Ticket not valid!");
			}

			// The three puts share the lock used by getLocationByTicket, which is static
			// synchronized on this class, so readers see a ticket's user and location together.
			synchronized (CASLoginProvider.class)
			{
				userMap.put(strTicket, principal.getName());
				// Stores the local validation time, not the ticket's valid-until date.
				sessionTimeout.put(principal.getName(), Calendar.getInstance());
				locationMap.put(strTicket, strTargetLocation);
			}
			strUserName = principal.getName();
		}
		logger.debug("Ticket relate to username: " + strUserName);
		return strUserName;
	}

	/**
	 * Returns the user name for the specified ticket
	 * 
	 * @param strTicket
	 * @return the user name, or null if the ticket is unknown
	 * @throws LoginException
	 */
	private String getUserNameForTicket ( String strTicket ) throws LoginException
	{
		synchronized (CASLoginProvider.class)
		{
			if (userMap.get(strTicket) != null)
			{
				return userMap.get(strTicket);
			}
			return null;
		}
	}

	/**
	 * Collects tickets whose user was validated before the given time, then removes those tickets
	 * and the users' timestamps; e.g. a user validated at 09:00 loses every ticket when called
	 * with 10:00. Collecting first avoids changing userMap while iterating it, and locationMap
	 * entries stay.
	 */
	private void flushSessionsBefore ( Calendar today )
	{
		TreeMap<String, String> userMapTemp = new TreeMap<String, String>();
		for (String strUser : sessionTimeout.keySet())
		{
			if (sessionTimeout.get(strUser).before(today))
			{
				for (Map.Entry<String, String> entry : userMap.entrySet())
				{
					if (entry.getValue().equals(strUser))
					{
						userMapTemp.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		for (Map.Entry<String, String> entry : userMapTemp.entrySet())
		{
			userMap.remove(entry.getKey());
			sessionTimeout.remove(entry.getValue());
		}

	}

	/**
	 * Precondition: userMap exists only after the first handleAuthentication call.
	 */
	public String getNameByTicket ( String ticket )
	{
		synchronized (CASLoginProvider.class)
		{
			return userMap.get(ticket);
		}
	}

	/**
	 * Returns the fixed text "Not instantiated" before any authentication, and null for an unknown
	 * ticket.
	 */
	public static synchronized String getLocationByTicket ( String ticket )
	{
		String location = "Not instantiated";
		if (locationMap != null)
		{
			location = locationMap.get(ticket);
		}
		return location;
	}
}
