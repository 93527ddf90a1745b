/*
 * Records one login-related message for a user name, with its creation time, as a row in its own
 * table. It implements Serializable directly instead of extending BasicEntityImpl, so it declares
 * its own identifier.
 */
package com.solsarel.base.entities;

import java.io.Serializable;
import java.util.Calendar;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A message of a login attempt of a user (see LoomSecurityManager.writeLoginEventLog).
 */
@Entity
@Table(name = "LOOM_LOGINEVENTLOG")
public class LoginEventLog implements Serializable {

	private static final long serialVersionUID = -5179620826349781720L;

	private Long id;
	private String username;
	private String eventMessage;
	private Calendar creationTimeStamp;

	/**
	 * The persistence provider generates the id with its default strategy when the entity is
	 * persisted. Until then the id is null.
	 */
	@Id
	@GeneratedValue
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEventMessage() {
		return eventMessage;
	}

	public void setEventMessage(String eventMessage) {
		this.eventMessage = eventMessage;
	}

	public Calendar getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Calendar creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}
}
