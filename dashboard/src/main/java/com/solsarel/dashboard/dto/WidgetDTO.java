/*
 * Mutable bean describing a widget: an id, a name, a type, a query, defaults and state as strings,
 * and the time and user name of its creation.
 */
package com.solsarel.dashboard.dto;

import java.util.Calendar;

public class WidgetDTO {

	private long id;
	private String name;
	private String type;
	private String query;
	private String defaults;
	private String state;
	/**
	 * This field holds the caller's Calendar reference, not a copy, so a change made later through
	 * that reference shows up here too.
	 */
	private Calendar creationTimeStamp;
	private String creationUserName;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getDefaults() {
		return defaults;
	}

	public void setDefaults(String defaults) {
		this.defaults = defaults;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Calendar getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Calendar creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public String getCreationUserName() {
		return creationUserName;
	}

	public void setCreationUserName(String creationUserName) {
		this.creationUserName = creationUserName;
	}

}
