/*
 * Mutable bean that links one dashboard, by its id and name, to one group, and records when the
 * link was created. The getters return exactly what the setters stored.
 */
package com.solsarel.dashboard.dto;

import java.util.Calendar;

public class DashboardAssignmentDTO {

	private long id;
	private long dashboardId;
	private long groupId;
	private String dashboardName;
	/**
	 * This is a Calendar reference, not a copy. Changing the object returned by
	 * getCreationTimeStamp also changes the value held by this DTO, and it is null until it is
	 * set.
	 */
	private Calendar creationTimeStamp;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(long dashboardId) {
		this.dashboardId = dashboardId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getDashboardName() {
		return dashboardName;
	}

	public void setDashboardName(String dashboardName) {
		this.dashboardName = dashboardName;
	}

	public Calendar getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Calendar creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

}
