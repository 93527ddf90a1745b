/*
 * Base of the persistent runtime parts of a process instance. They are kept in
 * LOOM_MODULEINSTANCE, one row per part, with the CLASS_ character naming the type: M here and L
 * for LoggingInstance. The only shared state is the link to the owning process instance through
 * PROCESSINSTANCE_, which XML output skips.
 */
package org.jbpm.module.exe;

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

import org.jbpm.graph.exe.ProcessInstance;

/**
 * a part of a process instance (variables, tasks, logs).
 */
@Entity
@Table(name = "LOOM_MODULEINSTANCE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS_", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue("M")
public abstract class ModuleInstance extends LoomSerializableImpl {

	private static final long serialVersionUID = 1L;

	private ProcessInstance processInstance;

	@ManyToOne
	@JoinColumn(name = "PROCESSINSTANCE_")
	@XmlTransient
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}
}
