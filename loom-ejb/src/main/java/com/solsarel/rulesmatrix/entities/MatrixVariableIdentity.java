/*
 * A matrix cell whose value is an Identity, stored in its own table alongside the id, type, client
 * and position columns inherited from MatrixVariable.
 */
package com.solsarel.rulesmatrix.entities;

import com.solsarel.identity.entities.Identity;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity
@XmlRootElement
@Table(name = "LOOM_MATRIX_VARIABLE_IDENTITY")
public class MatrixVariableIdentity extends MatrixVariable {

	private Identity value;

	/**
	 * The identity loads together with the cell and is marshalled through Entity2StringXMLAdapter
	 * rather than as a nested element.
	 */
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@ManyToOne(fetch = FetchType.EAGER)
	public Identity getValue() {
		return value;
	}

	public void setValue(Identity value) {
		this.value = value;
	}

	/**
	 * An unset identity gives the empty string instead of "null".
	 */
	@Override
	public String strValue() {
		return value != null ? value.toString() : "";
	}
}
