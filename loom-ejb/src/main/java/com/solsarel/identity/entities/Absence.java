/*
 * JPA entity for the LOOM_ABSENCE table that records one period of absence, given as a start and
 * an end Calendar, for a single User, along with a boolean switch. The mapping annotations sit on
 * the getters, not on the fields.
 */
package com.solsarel.identity.entities;

import com.solsarel.base.BasicEntityImpl;

import java.util.Calendar;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class for absences
 * 
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_ABSENCE")
public class Absence extends BasicEntityImpl {

	private static final long serialVersionUID = -44612847464466832L;
	private Calendar absentFrom;
	private Calendar absentTo;
	private User absentUser;
	/**
	 * Starts as false, so a new absence only takes anything over once the setter has been called
	 * with true.
	 */
	private boolean takeOverExistingInstances = false;

	public Calendar getAbsentFrom() {
		return absentFrom;
	}

	public void setAbsentFrom(Calendar absentFrom) {
		this.absentFrom = absentFrom;
	}

	public Calendar getAbsentTo() {
		return absentTo;
	}

	public void setAbsentTo(Calendar absentTo) {
		this.absentTo = absentTo;
	}

	public boolean isTakeOverExistingInstances() {
		return takeOverExistingInstances;
	}

	public void setTakeOverExistingInstances(boolean takeOverExistingInstances) {
		this.takeOverExistingInstances = takeOverExistingInstances;
	}

	/**
	 * Many-to-one, so several absence rows may point at the same user.
	 */
	@ManyToOne
	public User getAbsentUser() {
		return absentUser;
	}

	public void setAbsentUser(User absentUser) {
		this.absentUser = absentUser;

	}

}
