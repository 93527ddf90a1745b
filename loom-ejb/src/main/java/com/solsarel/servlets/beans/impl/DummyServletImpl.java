/*
 * A servlet that writes nothing to the response and only logs the name and value of every request
 * parameter for GET and POST requests.
 */
package com.solsarel.servlets.beans.impl;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DummyServletImpl extends HttpServlet {
	/**
	 * Static, so one logger is shared by all instances.
	 */
	protected static Log logger = LogFactory.getLog(DummyServletImpl.class);
		
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		logger.info("POST DummyServlet gerufen.");
		// getParameterNames covers query-string parameters and, for form-encoded POSTs, body
		// parameters; getParameter logs only the first value of a multi-valued name.
		Enumeration<String> attributeNames = req.getParameterNames();
		while(attributeNames.hasMoreElements()){
			String name = attributeNames.nextElement();
			logger.info(name + ": " + req.getParameter(name));
		}
		
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		logger.info("GET DummyServlet gerufen.");
		Enumeration<String> attributeNames = req.getParameterNames();
		// Same logging loop as doPost; an empty parameter set logs only the call line.
		while(attributeNames.hasMoreElements()){
			String name = attributeNames.nextElement();
			logger.info(name + ": " + req.getParameter(name));
		}
	}
}
