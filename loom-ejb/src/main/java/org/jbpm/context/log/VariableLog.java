/*
 * A process log entry that references the variable instance it concerns through the
 * VARIABLEINSTANCE_ column, under discriminator V.
 */
package org.jbpm.context.log;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.context.exe.VariableInstance;
import org.jbpm.logging.log.ProcessLog;

/**
 * a log about a process variable.
 */
@Entity
@DiscriminatorValue("V")
public class VariableLog extends ProcessLog {

	private static final long serialVersionUID = 1L;

	private VariableInstance variableInstance;

	/**
	 * No-argument constructor used by JPA when loading rows; the variable stays null until set.
	 */
	public VariableLog() {
	}

	/**
	 * Stores only the reference; the inherited log fields are left unset here.
	 */
	public VariableLog(VariableInstance variableInstanceGot) {
		variableInstance = variableInstanceGot;
	}

	@ManyToOne
	@JoinColumn(name = "VARIABLEINSTANCE_")
	@XmlTransient
	public VariableInstance getVariableInstance() {
		return variableInstance;
	}

	public void setVariableInstance(VariableInstance variableInstance) {
		this.variableInstance = variableInstance;
	}
}
