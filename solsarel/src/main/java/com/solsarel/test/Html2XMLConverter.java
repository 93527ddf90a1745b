/*
 * Builds a XINGEntityManager from a site address, stylesheet path and credentials, looks up one
 * entity by name, logs its ID, and then logs the elapsed seconds.
 */
package com.solsarel.test;

import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.hibernate.ExternalBean;
import com.solsarel.xing.XINGEntityManager;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * test runner: loads an entity through the XINGEntityManager and logs its ID
 */
public class Html2XMLConverter {

	private Log logger = LogFactory.getLog(this.getClass());

	public static void main(String args[]) {
		Log logger = LogFactory.getLog(Html2XMLConverter.class);
		// The start time is held as a double, so the division later keeps fractions of a second.
		double dDuration = System.currentTimeMillis();
		logger.warn("start");
		try {
			XINGEntityManager manager = new XINGEntityManager(
					"https://www.xing.com/",
					"D:/eclipsedev/loom-portal/WebRoot/templates/xing.xsl",
					"USERNAME_PLACEHOLDER", 
					"PASSWORD_PLACEHOLDER");
			
			ExternalBean object = (ExternalBean)manager.find(null, "Max_Mustermann");
			logger.warn(object.getID());
		}
		catch (IOException e) {
			// Only IOException is caught here. Any other exception ends main before "ready" and
			// the duration are logged.
			logger.error(ExceptionLogHelper.formatException(e),e);
		}
		logger.warn("ready");
		
		// Example: 2500 ms elapsed gives 2.5.
		dDuration = (System.currentTimeMillis() - dDuration) / 1000;
		logger.warn("lduration: " + dDuration);
	}
}
