/*
 * Stand-in for de.easy.e3.comps.types.AttributeTO (client library of the EASY ENTERPRISE
 * archive, not served by any registry): an attribute value of a document.
 */
package de.easy.e3.comps.types;

import java.io.Serializable;

public class AttributeTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final AttributeType type;
	private final Object value;

	public AttributeTO(String name, AttributeType type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public AttributeType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
