/*
 * Extends the default Hibernate Envers revision entity with a timestamp and the user who made the
 * change, stored in LOOM_REVISION. Envers creates one instance per revision and hands it to
 * TimRevisionListener, which sets these two fields before the row is written.
 */
package com.torvovia.hibernate.audit;

import com.solsarel.identity.entities.User;

import java.util.Calendar;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.DefaultRevisionEntity;
import org.hibernate.envers.RevisionEntity;

/**
 * A revision of the audited entities (history), with the time and the user of the change, filled in by
 * {@link TimRevisionListener}.
 */
@Entity
@Table(name = "LOOM_REVISION")
@RevisionEntity(TimRevisionListener.class)
public class TimRevisionEntity extends DefaultRevisionEntity {

	private static final long serialVersionUID = -1517326425961473294L;

	private Calendar lastModificationTimeStamp;
	/**
	 * Mapped as a foreign key to the User entity; many revisions may point to the same user.
	 */
	@ManyToOne
	private User lastModificationUser;

	public Calendar getLastModificationTimeStamp() {
		return lastModificationTimeStamp;
	}

	public void setLastModificationTimeStamp(Calendar lastModificationTimeStamp) {
		this.lastModificationTimeStamp = lastModificationTimeStamp;
	}

	public User getLastModificationUser() {
		return lastModificationUser;
	}

	public void setLastModificationUser(User lastModificationUser) {
		this.lastModificationUser = lastModificationUser;
	}
}
