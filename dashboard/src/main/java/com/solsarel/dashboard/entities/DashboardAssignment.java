/*
 * Stores one link between a dashboard and a group as two raw ids per client. Its queries find the
 * link for a given pair, the dashboard ids visible to a group, and every assignment of a
 * dashboard. The ids are plain longs rather than relations, so deleting a Dashboard does not
 * remove its assignments here.
 */
package com.solsarel.dashboard.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "LOOM_DASHBOARDASSIGN")
@NamedQueries(value = {
		@NamedQuery(
				name = "da.assignment.by.db.and.group",
				query = "select da from DashboardAssignment da where da.dashboardId = :dashboardId and "
					+ "da.groupId = :groupId and da.client = :client"),
		@NamedQuery(
				name = "dashboard.ids.by.group",
				query = "select da.dashboardId from DashboardAssignment da where da.groupId = :groupId and da.client = :client"),
		@NamedQuery(
				name = "da.by.dashboard",
				query = "select da from DashboardAssignment da where da.dashboardId = :dashboardId and da.client = :client")
		}
)
public class DashboardAssignment extends BasicEntityImpl {
	
	// Primitive, so an assignment that was never set holds 0.
	private long dashboardId;
	private long groupId;

	@Column(name="GROUP_ID")
	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	@Column(name="DASHBOARD_ID")
	public long getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(long dashboardId) {
		this.dashboardId = dashboardId;
	}
	
}
