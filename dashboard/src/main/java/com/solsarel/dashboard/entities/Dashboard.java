/*
 * Persists a client-scoped dashboard: flags for default, public and manual execution, a refresh
 * interval, a layout number, a CSV of owner groups, and the list of widget placements. Both named
 * queries filter on client, and the second also on creationUser. Neither is declared here, so they
 * come from BasicEntityImpl. The first query returns every dashboard of a client, the second only
 * those a given user created. WidgetConfiguration owns the placement link, so this class only
 * reads it and cascades deletion to it.
 */
package com.solsarel.dashboard.entities;

import com.solsarel.base.BasicEntityImpl;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cascade;

@Entity
@Table(name="LOOM_DASHBOARD")
@NamedQueries(value = {
		@NamedQuery(name = "dashboard.all",
				query = "select d from Dashboard d where d.client = :client"),
		@NamedQuery(name = "dashboard.all.by.creator",
		query = "select d from Dashboard d where d.creationUser.id = :userId and d.client = :client")
})
public class Dashboard extends BasicEntityImpl {

	private Boolean defaultDashboard;
	private Boolean publicUse;
	private Boolean manualExecution;
	private int refreshInterval;
	private List<WidgetConfiguration> widgets;
	private int layout;
	private String ownerGroupsCsv;

	public Boolean isDefaultDashboard() {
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

	// This is the inverse side of WidgetConfiguration.dashboard. Adding to this list alone stores
	// no link; each configuration must have setDashboard called. Removing a dashboard deletes its
	// configurations through both the JPA and the Hibernate cascade.
	@OneToMany(mappedBy="dashboard", cascade=CascadeType.REMOVE)
	@Cascade({org.hibernate.annotations.CascadeType.DELETE})
	public List<WidgetConfiguration> getWidgets() {
		return widgets;
	}

	public void setWidgets(List<WidgetConfiguration> widgets) {
		this.widgets = widgets;
	}

	public int getLayout() {
		return layout;
	}

	public void setLayout(int layout) {
		this.layout = layout;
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
