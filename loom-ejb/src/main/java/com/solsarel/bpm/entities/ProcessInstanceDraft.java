/*
 * JPA entity that stores what is needed to start a process instance later: the definition name and
 * id, a scheduled start, a description and its own list of jBPM variable instances. The variable
 * list is owned through the processInstanceDraft property of VariableInstance, loaded eagerly, and
 * saved, removed and orphan-deleted together with the draft. getProcessVariable reads that list by
 * name.
 */
package com.solsarel.bpm.entities;

import com.solsarel.base.BasicEntityImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.context.exe.VariableInstance;

/**
 * Saves Information used to draft a process instance and make it startable
 */

@Entity
@XmlRootElement
@Table(name = "LOOM_PROCESSINSTANCEDRAFT")
public class ProcessInstanceDraft extends BasicEntityImpl {

	private static final long serialVersionUID = -8039711318069145790L;

	/**
	 * Starts as an empty list, so a new draft can be searched without a null check.
	 */
	private List<VariableInstance> processVariables = new ArrayList<VariableInstance>();

	private String processDefinitionName;

	private Long processDefinitionId;

	private Calendar scheduledStart;

	private String description;

	/**
	 * XmlTransient keeps the variables out of XML output. Removing a variable from this list
	 * deletes its row.
	 */
	@XmlTransient
	@OneToMany(mappedBy = "processInstanceDraft", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	public List<VariableInstance> getProcessVariables() {
		return processVariables;
	}

	public void setProcessVariables(List<VariableInstance> processVariables) {
		this.processVariables = processVariables;
	}

	/**
	 * Returns the first process variable with the given name, or null if there is none.
	 */
	public VariableInstance getProcessVariable(String name) {
		// Linear scan in list order, so with duplicate names the earliest entry wins.
		for (VariableInstance vi : getProcessVariables()) {
			if (vi.getName().equals(name)) {
				return vi;
			}
		}
		return null;
	}

	public String getProcessDefinitionName() {
		return processDefinitionName;
	}

	public void setProcessDefinitionName(String processDefinitionName) {
		this.processDefinitionName = processDefinitionName;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public Calendar getScheduledStart() {
		return scheduledStart;
	}

	public void setScheduledStart(Calendar scheduledStart) {
		this.scheduledStart = scheduledStart;
	}

	/**
	 * Stored as a large object column, so the description is not bounded by a normal string column
	 * length.
	 */
	@Lob
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
