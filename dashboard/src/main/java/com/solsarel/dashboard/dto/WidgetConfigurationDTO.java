/*
 * Mutable bean for the placement and settings of one widget on one dashboard. It holds the ids of
 * both, the fields, filter and sort as strings, an optional custom name and a grid position given
 * by column and row.
 */
package com.solsarel.dashboard.dto;

public class WidgetConfigurationDTO {

	private long id;
	private long dashboardId;
	private long widgetId;
	/**
	 * fields, filter and sort are passed through as plain strings. This class neither parses nor
	 * validates them.
	 */
	private String fields;
	private String filter;
	private String sort;
	private String customName;
	/**
	 * col and row are primitive ints, so an unset position reads as column 0, row 0.
	 */
	private int col;
	private int row;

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

	public long getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(long widgetId) {
		this.widgetId = widgetId;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

}
