/*
 * Admits the intercepted call only while LicenseManager reports the status VALID or
 * EXTENSION_PERIOD. Any other status ends the call with a RuntimeException naming that status,
 * before the target runs.
 */
package com.solsarel.interception;

import com.solsarel.license.LicenseManager;
import com.solsarel.license.enums.LicenseStatus;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

public class LicenseInterceptor {

	@EJB
	private LicenseManager licenseManager;

	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		// The status is fetched anew on every intercepted call.
		LicenseStatus licenseStatus = licenseManager.getCurrentLicenseStatus();
		
		if (licenseStatus == LicenseStatus.VALID || 
				licenseStatus == LicenseStatus.EXTENSION_PERIOD) {
			return context.proceed();
		}
		//TODO Create new exception for no valid status and throw that
		throw new RuntimeException("No valid or expired license! (" + licenseStatus.toString() + ")");
	}

}
