package com.solsarel.rulesmatrix.entities;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cell value holding a String, used by STRING and RESULT_STRING columns.
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_MATRIX_VARIABLE_STRING")
public class MatrixVariableString extends MatrixVariable {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Returns an empty string for an unset value so callers need not check for null.
	 */
	@Override
	public String strValue() {
		// An empty stored string and a null value both yield "", so the result cannot tell them
		// apart.
		return value != null ? value.toString() : "";
	}
}
