package com.solsarel.rulesmatrix.entities;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cell value holding a Long, used by LONG and RESULT_LONG columns.
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_MATRIX_VARIABLE_LONG")
public class MatrixVariableLong extends MatrixVariable {

	private Long value;

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	/**
	 * Returns an empty string for an unset value so callers need not check for null.
	 */
	@Override
	public String strValue() {
		// Decimal text, e.g. 42 gives "42" and -7 gives "-7". As text, "10" sorts before "9".
		return value != null ? value.toString() : "";
	}
}
