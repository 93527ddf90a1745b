package org.jbpm.jpdl.exe;

import com.solsarel.bpm.entities.NodeInstance;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * the instance of a milestone node: records when the milestone was reached.
 */
@Entity
public class MilestoneInstance extends NodeInstance {

	private static final long serialVersionUID = 1L;

	/**
	 * The time the milestone was reached. It is null until set.
	 */
	private Calendar milestoneDate;

	@Column(name = "MILESTONEDATE_")
	public Calendar getMilestoneDate() {
		return milestoneDate;
	}

	public void setMilestoneDate(Calendar milestoneDate) {
		this.milestoneDate = milestoneDate;
	}
}
