package org.jbpm.context.log;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.jbpm.context.exe.VariableInstance;

/**
 * the change of a variable's value; the subclasses keep the old and new value.
 */
@Entity
@DiscriminatorValue("U")
public abstract class VariableUpdateLog extends VariableLog {

	private static final long serialVersionUID = 1L;

	public VariableUpdateLog() {
	}

	public VariableUpdateLog(VariableInstance variableInstanceGot) {
		super(variableInstanceGot);
	}

	/**
	 * Transient here; each subclass maps its own columns and gives its own value type.
	 */
	@Transient
	public abstract Object getOldValue();

	@Transient
	public abstract Object getNewValue();
}
