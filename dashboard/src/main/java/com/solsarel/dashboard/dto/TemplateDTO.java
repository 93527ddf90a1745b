/*
 * Mutable bean for a template: an id, a name, the id of the owning dashboard and its binary
 * content.
 */
package com.solsarel.dashboard.dto;

public class TemplateDTO {

	private long id;
	private String name;
	private long dashboardId;
	private byte[] content;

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

	public long getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(long dashboardId) {
		this.dashboardId = dashboardId;
	}

	/**
	 * The array itself is returned, not a copy, so writes into it by a caller change this DTO's
	 * content.
	 */
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

}
