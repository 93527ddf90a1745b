/*
 * Holds a variable whose value has the exact class java.util.Date, stored in DATEVALUE_ under
 * discriminator D.
 */
package org.jbpm.context.exe.variableinstances;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.context.exe.VariableInstance;

/**
 * a Date variable.
 */
@Entity
@DiscriminatorValue("D")
public class DateInstance extends VariableInstance {

	private static final long serialVersionUID = 1L;

	private Date value;

	@Override
	public boolean supports(Object valueGot) {
		// Subclasses of Date are rejected, which matches the choice made in
		// VariableInstance.createForValue.
		return valueGot != null && valueGot.getClass() == Date.class;
	}

	@Override
	@Column(name = "DATEVALUE_")
	public Date getValue() {
		return value;
	}

	@Override
	public void setValue(Object valueGot) {
		// A non-Date value throws ClassCastException. A null value is stored as null.
		value = (Date) valueGot;
	}
}
