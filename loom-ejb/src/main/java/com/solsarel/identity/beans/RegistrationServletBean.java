package com.solsarel.identity.beans;

import javax.ejb.Local;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * This class handles the confirmation of a registration via email
 * and the registration of a new tenant via signavio.
 */
@Local
public interface RegistrationServletBean {
	
	/**
	 * Each method may throw any checked exception, so the calling servlet must catch or declare
	 * Exception itself.
	 */
	void doConfirmRegistration(HttpServletRequest req,
			HttpServletResponse resp) throws Exception;

	void doSignavioRegistration(HttpServletRequest request,
			HttpServletResponse response) throws Exception;
	
	void doSignavioActivation(HttpServletRequest request,
			HttpServletResponse response) throws Exception;
	
}
