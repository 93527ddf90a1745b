/*
 * Carries a dashboard's settings and creation metadata between layers through getter and setter
 * pairs, with no logic of its own. Primitive fields read as zero until set, while the Boolean,
 * String and Calendar fields read as null.
 */
package com.solsarel.dashboard.dto;

import java.util.Calendar;

public class DashboardDTO {
	
	/**
	 * Defaults to 0 when never set, the same as layout, createdUserId and refreshInterval.
	 */
	private long id;
	/**
	 * Boolean wrappers, like manualExecution, stay null until set, so callers that unbox them must
	 * check for null first.
	 */
	private Boolean defaultDashboard;
	private Boolean publicUse;
	private String name;
	private int layout;
	private long createdUserId;
	/**
	 * The setter stores the caller's Calendar reference and the getter returns it, so later
	 * changes to that Calendar show up here.
	 */
	private Calendar creationTimeStamp;
	private String creationUserName;
	
	private Boolean manualExecution;
	private int refreshInterval;
	/**
	 * Held as one string exactly as given; no parsing happens in this class.
	 */
	private String ownerGroupsCsv; 
	
	public Boolean getDefaultDashboard() {
		return defaultDashboard;
	}
	public void setDefaultDashboard(Boolean defaultDashboard) {
		this.defaultDashboard = defaultDashboard;
	}
	public Boolean getPublicUse() {
		return publicUse;
	}
	public void setPublicUse(Boolean publicUse) {
		this.publicUse = publicUse;
	}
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
	public int getLayout() {
		return layout;
	}
	public void setLayout(int layout) {
		this.layout = layout;
	}
	public long getCreatedUserId() {
		return createdUserId;
	}
	public void setCreatedUserId(long createdUserId) {
		this.createdUserId = createdUserId;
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
	public Boolean getManualExecution() {
		return manualExecution;
	}
	public void setManualExecution(Boolean manualExecution) {
		this.manualExecution = manualExecution;
	}
	public int getRefreshInterval() {
		return refreshInterval;
	}
	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
	public String getOwnerGroupsCsv() {
		return ownerGroupsCsv;
	}
	public void setOwnerGroupsCsv(String ownerGroupsCsv) {
		this.ownerGroupsCsv = ownerGroupsCsv;
	}

}
