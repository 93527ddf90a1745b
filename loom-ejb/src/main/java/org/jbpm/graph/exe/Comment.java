/*
 * a stored comment holding who wrote it, when, and the text, linked to the token or task instance
 * it belongs to.
 */
package org.jbpm.graph.exe;

import com.solsarel.base.LoomSerializableImpl;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * a comment written on a task instance or token.
 */
@Entity
@Table(name = "LOOM_COMMENT")
public class Comment extends LoomSerializableImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * the author as a plain id string, not a link to a user entity.
	 */
	private String actorId;

	private Date time;

	private String message;

	private Token token;

	private TaskInstance taskInstance;

	public Comment() {
	}

	/**
	 * stamps the current time; the no-argument constructor leaves time null until set.
	 */
	public Comment(String actorIdGot, String messageGot) {
		actorId = actorIdGot;
		message = messageGot;
		time = new Date();
	}

	@Column(name = "ACTORID_")
	public String getActorId() {
		return actorId;
	}

	public void setActorId(String actorId) {
		this.actorId = actorId;
	}

	@Column(name = "TIME_")
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * the text is stored in a column of up to 4000 characters.
	 */
	@Column(name = "MESSAGE_", length = 4000)
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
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

	@ManyToOne
	@JoinColumn(name = "TASKINSTANCE_")
	@XmlTransient
	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}
}
