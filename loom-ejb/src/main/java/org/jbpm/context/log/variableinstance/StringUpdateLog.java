/*
 * Logs a change of a variable with the old and new values as text in two LOB columns. The getters
 * override the transient abstract getters of VariableUpdateLog and map the columns here.
 */
package org.jbpm.context.log.variableinstance;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;

import org.jbpm.context.exe.VariableInstance;
import org.jbpm.context.log.VariableUpdateLog;

/**
 * the change of a variable, old and new value as text.
 */
@Entity
@DiscriminatorValue("S")
public class StringUpdateLog extends VariableUpdateLog {

	private static final long serialVersionUID = 1L;

	private String oldValue;

	private String newValue;

	public StringUpdateLog() {
	}

	/**
	 * Either value may be null, for example when the variable had no previous value.
	 */
	public StringUpdateLog(VariableInstance variableInstanceGot, String oldValueGot, String newValueGot) {
		super(variableInstanceGot);
		oldValue = oldValueGot;
		newValue = newValueGot;
	}

	@Override
	@Lob
	@Column(name = "OLDSTRINGVALUE_", length = 16777215)
	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	@Override
	@Lob
	@Column(name = "NEWSTRINGVALUE_", length = 16777215)
	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
}
