/*
 * Holds a Double variable in DOUBLEVALUE_ under discriminator O.
 */
package org.jbpm.context.exe.variableinstances;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.context.exe.VariableInstance;

/**
 * a Double variable.
 */
@Entity
@DiscriminatorValue("O")
public class DoubleInstance extends VariableInstance {

	private static final long serialVersionUID = 1L;

	private Double value;

	@Override
	public boolean supports(Object valueGot) {
		// False for null, which goes to NullInstance, and false for Float or Integer, which are
		// not Double.
		return valueGot instanceof Double;
	}

	@Override
	@Column(name = "DOUBLEVALUE_")
	public Double getValue() {
		return value;
	}

	@Override
	public void setValue(Object valueGot) {
		// A value of another type throws ClassCastException.
		value = (Double) valueGot;
	}
}
