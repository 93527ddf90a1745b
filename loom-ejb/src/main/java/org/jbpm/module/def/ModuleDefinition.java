/*
 * Base of the persistent parts of a process definition. All parts are stored in
 * LOOM_MODULEDEFINITION and told apart by the CLASS_ character. Each part points back to its
 * process definition through PROCESSDEFINITION_, a link that XML output skips. createInstance lets
 * a definition part supply the matching runtime part when a new process instance is created.
 */
package org.jbpm.module.def;

import com.solsarel.base.LoomSerializableImpl;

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

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.module.exe.ModuleInstance;

/**
 * a part of a process definition (task management, files ...).
 */
@Entity
@Table(name = "LOOM_MODULEDEFINITION")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS_", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue("M")
public abstract class ModuleDefinition extends LoomSerializableImpl {

	private static final long serialVersionUID = 1L;

	private ProcessDefinition processDefinition;

	@ManyToOne
	@JoinColumn(name = "PROCESSDEFINITION_")
	@XmlTransient
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	/**
	 * the instance part a new process instance gets for this definition, or null.
	 */
	public ModuleInstance createInstance() {
		// Returning null means the part has no runtime counterpart; a subclass can override this
		// to provide one.
		return null;
	}
}
