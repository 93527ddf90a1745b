/*
 * Persists one escalation rule owned by an identity: a direction, a period string, the mail
 * subject and text, and the users who receive it. Annotations sit on getters, so JPA uses property
 * access.
 */
package com.solsarel.escalation.entities;

import com.solsarel.base.LoomSerializableImpl;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Reminder rule of an identity: reminders are due the period time (a TimPeriodParser string)
 * before (NEGATIVE) or after (POSITIVE) a due date, and go with subject and message to the
 * recipients.
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_ESCALATIONMODEL")
public class EscalationModel extends LoomSerializableImpl {

	private static final long serialVersionUID = 1L;

	private Direction direction;

	private String time;

	private Identity owner;

	private String subject;

	private String message;

	/**
	 * Starts empty, so a new model returns a list rather than null; setRecipients stores the given
	 * list itself, which may be null.
	 */
	private List<User> recipients = new ArrayList<>();

	/**
	 * Stored as the constant's name, so reordering the Direction constants keeps existing rows
	 * valid but renaming one does not.
	 */
	@Enumerated(EnumType.STRING)
	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Loaded lazily and left out of both JSON and XML, so a deserialized model has owner null.
	 */
	@JsonIgnore
	@XmlTransient
	@ManyToOne(fetch = FetchType.LAZY)
	public Identity getOwner() {
		return owner;
	}

	public void setOwner(Identity owner) {
		this.owner = owner;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Fetched eagerly, so loading a model also loads all its recipients through the join table
	 * LOOM_ESCALATIONMODEL_RECIPIENT.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "LOOM_ESCALATIONMODEL_RECIPIENT")
	public List<User> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<User> recipients) {
		this.recipients = recipients;
	}
}
