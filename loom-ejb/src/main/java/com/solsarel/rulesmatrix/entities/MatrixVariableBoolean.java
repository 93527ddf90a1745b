package com.solsarel.rulesmatrix.entities;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cell value holding a Boolean, used by BOOLEAN and RESULT_BOOLEAN columns.
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_MATRIX_VARIABLE_BOOLEAN")
public class MatrixVariableBoolean extends MatrixVariable {

	private Boolean value;

	public Boolean getValue() {
		return value;
	}

	public void setValue(Boolean value) {
		this.value = value;
	}

	/**
	 * Returns an empty string for an unset value so callers need not check for null.
	 */
	@Override
	public String strValue() {
		// Gives "true" or "false", so an empty result always means no value is set.
		return value != null ? value.toString() : "";
	}
}
