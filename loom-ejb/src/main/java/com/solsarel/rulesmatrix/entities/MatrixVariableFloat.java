package com.solsarel.rulesmatrix.entities;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cell value holding a Float, used by FLOAT and RESULT_FLOAT columns.
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_MATRIX_VARIABLE_FLOAT")
public class MatrixVariableFloat extends MatrixVariable {

	private Float value;

	public Float getValue() {
		return value;
	}

	public void setValue(Float value) {
		this.value = value;
	}

	/**
	 * Returns an empty string for an unset value so callers need not check for null.
	 */
	@Override
	public String strValue() {
		// Float.toString gives "1.5", but "1.0E10" for large values, so comparing these strings is
		// not numeric comparison.
		return value != null ? value.toString() : "";
	}
}
