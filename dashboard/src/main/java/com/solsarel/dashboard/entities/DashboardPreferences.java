/*
 * Holds a user's per-client dashboard choices as raw ids: the last dashboard opened and the chosen
 * default. dp.by.user looks them up by user and client. No unique constraint is declared, so
 * callers get a list and must handle none or several rows.
 */
package com.solsarel.dashboard.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "LOOM_DASHBOARDPREF")
@NamedQueries(value = { @NamedQuery(name = "dp.by.user", query = "select dp from DashboardPreferences dp where" +
		" dp.userId = :userId and dp.client = :client") })
public class DashboardPreferences extends BasicEntityImpl {

	private long userId;
	// Primitive, so it reads 0 until a dashboard id is recorded.
	private long lastOpenedDashboardId;
	private long defaultDashboardId;

	@Column(name="USER_ID")
	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	@Column(name="LAST_DASH_ID")
	public long getLastOpenedDashboardId() {
		return lastOpenedDashboardId;
	}

	public void setLastOpenedDashboardId(long lastOpenedDashboardId) {
		this.lastOpenedDashboardId = lastOpenedDashboardId;
	}

	@Column(name="DEFAULT_DASH_ID")
	public long getDefaultDashboardId() {
		return defaultDashboardId;
	}

	public void setDefaultDashboardId(long defaultDashboardId) {
		this.defaultDashboardId = defaultDashboardId;
	}

}
