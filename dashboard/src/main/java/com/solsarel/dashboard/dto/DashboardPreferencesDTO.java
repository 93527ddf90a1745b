/*
 * Mutable bean holding one user's dashboard preferences, with the record id, the user id and two
 * dashboard references.
 */
package com.solsarel.dashboard.dto;

/**
 * Preferences of one user; -1 in defaultDashboardId or lastOpenedDashboardId means "leave unchanged" on save.
 */
public class DashboardPreferencesDTO {

	private long id;
	private long userId;
	/**
	 * Both dashboard ids start at -1L, so a new instance keeps that marker until a setter replaces
	 * it. id and userId start at 0.
	 */
	private long defaultDashboardId = -1L;
	private long lastOpenedDashboardId = -1L;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getDefaultDashboardId() {
		return defaultDashboardId;
	}

	public void setDefaultDashboardId(long defaultDashboardId) {
		this.defaultDashboardId = defaultDashboardId;
	}

	public long getLastOpenedDashboardId() {
		return lastOpenedDashboardId;
	}

	public void setLastOpenedDashboardId(long lastOpenedDashboardId) {
		this.lastOpenedDashboardId = lastOpenedDashboardId;
	}

}
