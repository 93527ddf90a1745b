package com.solsarel.util.webservice;

import com.solsarel.util.hibernate.ExternalBean;
import com.solsarel.util.portal.GUI;

/**
 * Bean exposing id, data source name and URL for display; GUI Order places id first, then name,
 * then URL.
 */
public class WebserviceBasicBean implements ExternalBean {
	private String iD;
	private String dataSourceName;
	private String dataSourceUrl;
	private AbstractEntityManager entityManager;
	
	public WebserviceBasicBean() {

	}
	
	/**
	 * The entity manager is kept by reference and can only be reached by subclasses.
	 */
	public WebserviceBasicBean(AbstractEntityManager entityManagerGot) {
		setEntityManager(entityManagerGot);
	}

	/**
	 * @return the entityManager
	 */
	protected AbstractEntityManager getEntityManager() {
		return entityManager;
	}

	/**
	 * @param entityManager the entityManager to set
	 */
	protected void setEntityManager(AbstractEntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * @return the dataSourceName
	 */
	@GUI(Order=2)
	public final String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * @param dataSourceName the dataSourceName to set
	 */
	public final void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * @return the dataSourceUrl
	 */
	@GUI(Order=3)
	public final String getDataSourceUrl() {
		return dataSourceUrl;
	}

	/**
	 * @param dataSourceUrl the dataSourceUrl to set
	 */
	public final void setDataSourceUrl(String dataSourceUrl) {
		this.dataSourceUrl = dataSourceUrl;
	}

	/**
	 * Shown first; the property name follows the getter as "ID" while the field is named iD.
	 */
	@GUI(Order=1)
	public final String getID() {
		return iD;
	}

	public final void setID(String id) {
		iD = id;		
	}

}
