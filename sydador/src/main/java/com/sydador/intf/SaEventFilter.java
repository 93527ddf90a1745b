package com.sydador.intf;

import java.io.Serializable;

/**
 * An interface defining an event filter.<br>
 * 
 * An event filter gives the possibility to specify for which event
 * notifications should be sent.
 */
public interface SaEventFilter extends Serializable {

	/**
	 * Method to retrieve the filter number.<br>
	 * The number of the filter is a unique number and is used to identify the
	 * filter in update or delete operations.
	 * 
	 * @return Returns the filter number.
	 */
	int getNumber();

	/**
	 * Method to retrieve the affected or regarded database name.<br>
	 * 
	 * @return Returns the affected or regarded database name.
	 */
	String getDbName();

	/**
	 * Method to retrieve the filter values.<br>
	 * 
	 * @return Returns an array of filter values.
	 */
	SaFilterValue[] getFilters();

	/**
	 * Method to retrieve the type of the filters.
	 * 
	 * @return Returns the filter type.
	 */
	int getType();
	
	/**
	 * The unique ID of a client session
	 * @param	loginToken
	 */
	void setLoginToken(int loginToken);
	
	/**
	 * Method to retrieve the loginToken
	 * @return 	token
	 */
	int getLoginToken();
	
	/**
	 * Sets the tenant for changes
	 * 
	 * @param	mandant	The ID of the tenant
	 */	
	void setMandant(int mandant);
	
	/**
	 * Returns the current Tenant for the user 
	 * @return	The ID of the tenant
	 */
	int getMandant();

}
