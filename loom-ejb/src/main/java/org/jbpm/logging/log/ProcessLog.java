/*
 * A persistent history entry: the token concerned, the date and the acting user, plus the logging
 * instance it belongs to. Every log kind shares the LOOM_LOG table and is told apart by the
 * one-character CLASS_ column, which is P for this base type. The class is not abstract, so plain
 * entries can be stored as well.
 */
package org.jbpm.logging.log;

import com.solsarel.base.BasicVersionedEntityImpl;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.graph.exe.Token;
import org.jbpm.logging.exe.LoggingInstance;

/**
 * an entry of the history of a process instance.
 */
@Entity
@Table(name = "LOOM_LOG")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS_", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue("P")
public class ProcessLog extends BasicVersionedEntityImpl {

	private static final long serialVersionUID = 1L;

	private Token token;

	private Date date;

	private String actor;

	private LoggingInstance loggingInstance;

	public ProcessLog() {
	}

	@ManyToOne
	@JoinColumn(name = "TOKEN_")
	@XmlTransient
	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	@Column(name = "DATE_")
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Column(name = "ACTOR_")
	public String getActor() {
		return actor;
	}

	public void setActor(String actor) {
		this.actor = actor;
	}

	/**
	 * Owning side of LoggingInstance.logs, set by LoggingInstance.addLog. XmlTransient keeps it,
	 * like the token, out of XML output.
	 */
	@ManyToOne
	@JoinColumn(name = "LOGGINGINSTANCE_")
	@XmlTransient
	public LoggingInstance getLoggingInstance() {
		return loggingInstance;
	}

	public void setLoggingInstance(LoggingInstance loggingInstance) {
		this.loggingInstance = loggingInstance;
	}
}
