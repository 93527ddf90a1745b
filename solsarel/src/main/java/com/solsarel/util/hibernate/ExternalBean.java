/*
 * Contract for a bean from an external data source, identified by a string ID.
 */
package com.solsarel.util.hibernate;

public interface ExternalBean {

	public void setID(String strID);

	public String getID();

	public String getDataSourceName();

	public String getDataSourceUrl();

}
