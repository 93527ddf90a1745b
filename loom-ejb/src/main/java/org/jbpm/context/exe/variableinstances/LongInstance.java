/*
 * Holds a Long variable in LONGVALUE_ under discriminator L.
 */
package org.jbpm.context.exe.variableinstances;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.context.exe.VariableInstance;

/**
 * a Long variable.
 */
@Entity
@DiscriminatorValue("L")
public class LongInstance extends VariableInstance {

	private static final long serialVersionUID = 1L;

	private Long value;

	@Override
	public boolean supports(Object valueGot) {
		// Only Long matches; Integer or Short values are handled by SerializableInstance instead.
		return valueGot instanceof Long;
	}

	@Override
	@Column(name = "LONGVALUE_")
	public Long getValue() {
		return value;
	}

	@Override
	public void setValue(Object valueGot) {
		// A value of another type throws ClassCastException.
		value = (Long) valueGot;
	}
}
