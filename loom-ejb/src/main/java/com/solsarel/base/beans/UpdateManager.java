package com.solsarel.base.beans;

import javax.ejb.Local;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Local EJB view for updates: doUpdate runs through a servlet request and may throw, while update
 * needs no request.
 */
@Local
public interface UpdateManager {
	/**
	 * @throws Exception
	 *             Parameter
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract void doUpdate(HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	/**
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract void update();
}
