/*
 * Logs a change of a binary variable by keeping the old and new ByteArray. These are persisted as
 * two LOB columns through byte[] accessors that unwrap on save and wrap again on load. getOldValue
 * and getNewValue are transient and return the ByteArray objects themselves.
 */
package org.jbpm.context.log.variableinstance;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.jbpm.bytes.ByteArray;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.context.log.VariableUpdateLog;

/**
 * the change of a binary value (subclassed by the document log).
 */
@Entity
@DiscriminatorValue("B")
public class ByteArrayUpdateLog extends VariableUpdateLog {

	private static final long serialVersionUID = 1L;

	private ByteArray oldValue;

	private ByteArray newValue;

	public ByteArrayUpdateLog() {
	}

	public ByteArrayUpdateLog(VariableInstance variableInstanceGot, ByteArray oldValueGot, ByteArray newValueGot) {
		super(variableInstanceGot);
		oldValue = oldValueGot;
		newValue = newValueGot;
	}

	@Override
	@Transient
	public Object getOldValue() {
		return oldValue;
	}

	@Override
	@Transient
	public Object getNewValue() {
		return newValue;
	}

	@Lob
	@Column(name = "OLDBYTES_", length = 16777215)
	public byte[] getOldBytes() {
		// A null old value is written as a null column.
		return oldValue != null ? oldValue.getBytes() : null;
	}

	public void setOldBytes(byte[] bytes) {
		// On load, null bytes stay null; otherwise a new ByteArray wraps the column bytes.
		oldValue = bytes != null ? new ByteArray(bytes) : null;
	}

	@Lob
	@Column(name = "NEWBYTES_", length = 16777215)
	public byte[] getNewBytes() {
		// A null new value is written as a null column.
		return newValue != null ? newValue.getBytes() : null;
	}

	public void setNewBytes(byte[] bytes) {
		newValue = bytes != null ? new ByteArray(bytes) : null;
	}
}
