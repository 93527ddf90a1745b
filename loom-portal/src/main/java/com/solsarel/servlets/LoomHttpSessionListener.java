/*
 * Logs a warning each time the container creates or destroys an HTTP session, without reading the
 * session.
 */
package com.solsarel.servlets;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoomHttpSessionListener implements HttpSessionListener {

	private Log logger = LogFactory.getLog(this.getClass());
	
	public void sessionCreated( HttpSessionEvent event )
	{
	    logger.warn("session created!");
	}

	public void sessionDestroyed( HttpSessionEvent event )
	{
		logger.warn("session dextroyed!");
    }
}
