/*
 * Represents a variable set to null; it maps no value column and is identified only by
 * discriminator N.
 */
package org.jbpm.context.exe.variableinstances;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.jbpm.context.exe.VariableInstance;

/**
 * a variable set to null.
 */
@Entity
@DiscriminatorValue("N")
public class NullInstance extends VariableInstance {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean supports(Object valueGot) {
		return valueGot == null;
	}

	@Override
	@Transient
	public Object getValue() {
		return null;
	}

	/**
	 * The argument is ignored, so getValue returns null whatever was passed.
	 */
	@Override
	public void setValue(Object valueGot) {
		// always null
	}
}
