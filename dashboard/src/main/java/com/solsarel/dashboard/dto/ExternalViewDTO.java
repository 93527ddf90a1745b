/*
 * Mutable bean describing an external view: an id, a name, a query, an integer update interval and
 * the id of a datasource.
 */
package com.solsarel.dashboard.dto;

public class ExternalViewDTO {

	private long id;
	private String name;
	private String query;
	/**
	 * updateInterval and dsId are primitives, so they read 0 until set and can never be null.
	 */
	private int updateInterval;
	private long dsId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	public long getDsId() {
		return dsId;
	}

	public void setDsId(long dsId) {
		this.dsId = dsId;
	}

}
