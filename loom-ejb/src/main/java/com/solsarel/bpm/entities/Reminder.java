/*
 * Persists one reminder mail: its subject, its message text, a flag, the addressee as a User or as
 * a plain address, and the escalation model it came from. All JPA annotations sit on getters, so
 * the provider reads and writes the fields through them. The named query returns one user's open
 * reminders that fell due before a given time.
 */
package com.solsarel.bpm.entities;

import com.solsarel.escalation.entities.EscalationModel;
import com.solsarel.identity.entities.User;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A reminder mail about a task or node instance, sent at the remind time to the recipient (or to
 * the recipient e-mail address), stored in the Schedulable table with the discriminator REMINDER.
 */
@Entity
@DiscriminatorValue("REMINDER")
@XmlRootElement
@NamedQueries({
		// The time test is strict, so a reminder whose remindTime equals :time is left out;
		// remindTime and deleted are not declared in this class. A reminder with only
		// recipientEmail set never matches, because a null recipient never equals :recipient.
		@NamedQuery(name = "reminder.by.user.and.time", query = "select r from Reminder r where r.recipient = :recipient and r.remindTime < :time and r.deleted = false") })
public class Reminder extends Schedulable {

	private static final long serialVersionUID = 1L;

	private String message;

	private String subject;

	private boolean nodeMail;

	private User recipient;

	private String recipientEmail;

	private EscalationModel escalationModel;

	@Column(length = 4000)
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isNodeMail() {
		return nodeMail;
	}

	public void setNodeMail(boolean nodeMail) {
		this.nodeMail = nodeMail;
	}

	@ManyToOne
	public User getRecipient() {
		return recipient;
	}

	public void setRecipient(User recipient) {
		this.recipient = recipient;
	}

	public String getRecipientEmail() {
		return recipientEmail;
	}

	public void setRecipientEmail(String recipientEmail) {
		this.recipientEmail = recipientEmail;
	}

	@ManyToOne
	public EscalationModel getEscalationModel() {
		return escalationModel;
	}

	public void setEscalationModel(EscalationModel escalationModel) {
		this.escalationModel = escalationModel;
	}
}
