/*
 * Places one Widget on one Dashboard at a column and row, with per-placement fields, filter, sort
 * and custom name. This class owns the dashboard foreign key that Dashboard.widgets reads, and
 * deleting that Dashboard deletes these rows. widgetconfig.by.widgetid finds every placement of a
 * widget across a client's dashboards.
 */
package com.solsarel.dashboard.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name="LOOM_WIDGETCONFIG")
@NamedQueries(value = { @NamedQuery(name = "widgetconfig.by.widgetid",
		query = "select w from WidgetConfiguration w where w.widget.id = :widgetId and w.client = :client") })
public class WidgetConfiguration extends BasicEntityImpl {
	
	// Owning side of Dashboard.widgets; this must be set for the placement to appear in that list
	// after a reload.
	private Dashboard dashboard;
	private Widget widget;
	private String fields;
	private String filter;
	private String sort;
	private int colNum;
	private int rowNum;
	private String customName;
	
	@ManyToOne
	public Dashboard getDashboard() {
		return dashboard;
	}


	public void setDashboard(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	
	@ManyToOne
	public Widget getWidget() {
		return widget;
	}


	public void setWidget(Widget widget) {
		this.widget = widget;
	}

	@Lob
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
	public int getColNum() {
		return colNum;
	}
	public void setColNum(int colNum) {
		this.colNum = colNum;
	}


	// Stored in column rowNum_ instead of the default derived from the property name; keep that
	// name when changing the schema.
	@Column(name="rowNum_")
	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
	public String getCustomName() {
		return customName;
	}
	public void setCustomName(String customName) {
		this.customName = customName;
	}
}
