/*
 * Abstract base for login modules, plus a factory that chooses the concrete module by the fully
 * qualified class name in the login-provider property. getInstance loads that class by reflection
 * and stores the instance in the static provider field, which later calls return directly.
 */
package com.solsarel.security.providers;

import com.solsarel.DefaultConfiguration;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for a login provider module
 * 
 */
public abstract class LoginProvider
{

	private static Log logger = LogFactory.getLog(LoginProvider.class);

	/**
	 * Set by getInstance on the first successful load.
	 */
	public static LoginProvider provider;

	/**
	 * Handle the authentication for an incoming ticket
	 * 
	 * @param strTicket
	 * @return the name of the user
	 * @throws LoginException
	 */
	public abstract String handleAuthentication ( String strTicket, String strTargetLocation )
			throws LoginException;

	/**
	 * Returns null when the property is absent, names no LoginProvider subclass, or loading fails;
	 * failures are logged rather than thrown, and a null result is retried on the next call.
	 */
	public static final LoginProvider getInstance ()
	{
		if(provider != null){
			return provider;
		}
		String strLoginProvider =
				DefaultConfiguration.getPropertyValue("login-provider");
		LoginProvider lp = null;
		try
		{
			// Class.forName either returns a class or throws, so the non-null test amounts to
			// loading the class.
			if ((strLoginProvider != null)
					&& (Class.forName(strLoginProvider) != null))
			{

				if (LoginProvider.class.isAssignableFrom(Class
						.forName(strLoginProvider)))
				{
					// newInstance needs an accessible no-argument constructor; its failures land
					// in the catch blocks below.
					lp = (LoginProvider) Class.forName(strLoginProvider).newInstance();
					provider = lp;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logger.error("Login provider not found: " + strLoginProvider);
		}
		catch (InstantiationException e)
		{
			logger
					.error("Login provider has no default constructor: " + strLoginProvider);
		}
		catch (IllegalAccessException e)
		{
			logger
					.error("Login provider has no public default constructor: " + strLoginProvider);
		}
		catch (Exception e)
		{
			// Any other exception, such as one thrown by the constructor, is logged as a warning.
			logger.warn(e);
		}
		return lp;
	}
}
