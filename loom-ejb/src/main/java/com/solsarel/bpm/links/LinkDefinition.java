/*
 * Persists a link attached to a jBPM task definition in LOOM_LINK_DEFINITION: the name of a
 * handler class and up to three free string parameters for it.
 */
package com.solsarel.bpm.links;

import com.solsarel.base.BasicEntityImpl;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlIDREF;

import org.jbpm.taskmgmt.def.Task;

/**
 * The definition of a link on a task. Each task instance of the task gets a
 * {@link LinkInstance} with the same link handler class and parameters.
 */
@Entity
@Table(name = "LOOM_LINK_DEFINITION")
public class LinkDefinition extends BasicEntityImpl {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a class name string; nothing here loads or checks the class.
	 */
	private String linkHandlerClass;
	private String parameter1;
	private String parameter2;
	private String parameter3;
	private Task task;

	/**
	 * In XML the task appears as an ID reference, not as a nested element.
	 */
	@ManyToOne
	@XmlIDREF
	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public String getLinkHandlerClass() {
		return linkHandlerClass;
	}

	public void setLinkHandlerClass(String linkHandlerClass) {
		this.linkHandlerClass = linkHandlerClass;
	}

	public String getParameter1() {
		return parameter1;
	}

	public void setParameter1(String parameter1) {
		this.parameter1 = parameter1;
	}

	public String getParameter2() {
		return parameter2;
	}

	public void setParameter2(String parameter2) {
		this.parameter2 = parameter2;
	}

	public String getParameter3() {
		return parameter3;
	}

	public void setParameter3(String parameter3) {
		this.parameter3 = parameter3;
	}

	/**
	 * Overridden only to map the inherited archive timestamp to column ARCHIVATION_TIME_ in this
	 * table; the value still comes from the superclass.
	 */
	@Override
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		return super.getArchivationTimeStamp();
	}
}
