package com.solsarel.bpm.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlRootElement;

import org.jbpm.graph.exe.ProcessInstance;

/**	
 * Sections are groups of form fields on a task form which are shown or hidden depending on values of other form fields.
 * Users working on a task lock these sections when reading or writing values from these fields of the task.
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_SECTION_LOCK", uniqueConstraints = @UniqueConstraint(columnNames = { "SECTIONNAME",
		"PROCESSINSTANCE_ID_" }))
@NamedQueries( {
		// Both queries find locks through the creating user, so a lock belongs to the user who
		// made it.
		@NamedQuery(name = "sectionlock.by.user.and.processinstance", query = "select sl from SectionLock sl where sl.creationUser.id = :userId and sl.processInstance.id = :processInstanceId"),
		@NamedQuery(name = "sectionlock.by.user", query = "select sl from SectionLock sl where sl.creationUser.id = :userId ") })
public class SectionLock extends BasicEntityImpl {

	private static final long serialVersionUID = -4784980910133795885L;

	// Unique together with the process instance: each section of an instance can be locked by only
	// one row at a time, and a second lock fails on insert.
	private String sectionName;

	private ProcessInstance processInstance;

	@Column(name = "SECTIONNAME")
	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String name) {
		this.sectionName = name;
	}

	// The join column name must match the one in the unique constraint on the table.
	@ManyToOne
	@JoinColumn(name = "PROCESSINSTANCE_ID_")
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

}
