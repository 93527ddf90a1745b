/*
 * Holds a String variable in the STRINGVALUE_ LOB under discriminator S. The named query
 * get_internal_softlink returns the value of the variable named INTERNAL_SOFT_LINK of the process
 * instance whose id is bound to :piId.
 */
package org.jbpm.context.exe.variableinstances;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQuery;

import org.jbpm.context.exe.VariableInstance;

/**
 * a String variable (column STRINGVALUE_, searched by native SQL).
 */
@Entity
@DiscriminatorValue("S")
@NamedQuery(name = "get_internal_softlink", query = "select o.value from org.jbpm.context.exe.variableinstances.StringInstance o "
		+ "where o.name = 'INTERNAL_SOFT_LINK' and o.processInstance.id = :piId")
public class StringInstance extends VariableInstance {

	private static final long serialVersionUID = 1L;

	private String value;

	@Override
	public boolean supports(Object valueGot) {
		// False for null, which goes to NullInstance.
		return valueGot instanceof String;
	}

	@Override
	@Lob
	@Column(name = "STRINGVALUE_", length = 16777215)
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(Object valueGot) {
		// A non-String value throws ClassCastException.
		value = (String) valueGot;
	}
}
