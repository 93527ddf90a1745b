package com.solsarel.autocomplete.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Autocomplete search result, keep the value (the ID) and the label. Additional information about
 * the result object including the entity class.
 * 
 */
public class AutocompleteResult {

	private final Long value;
	private final String label;
	private final Class entityClass;

	/**
	 * @param value
	 *            Value of this entry.
	 * @param label
	 *            Label to be displayed for the entry.
	 * @param entityClass
	 *            Entity class of this entry.
	 */
	public AutocompleteResult(Long value, String label, Class entityClass) {
		super();
		this.value = value;
		this.label = label;
		this.entityClass = entityClass;
	}

	/**
	 * Excluded from JSON; clients see the class only through the "type" property.
	 */
	@JsonIgnore
	public Class getEntityClass() {
		return entityClass;
	}

	/**
	 * Serialized as "type" with the entity class's simple name, so a null entityClass makes
	 * serialization throw a NullPointerException.
	 */
	@JsonProperty("type")
	public String getType() {
		return getEntityClass().getSimpleName();
	}

	/**
	 * @return Value of this entry.
	 */
	public Long getValue() {
		return value;
	}

	/**
	 * @return Label to be displayed for the entry.
	 */
	public String getLabel() {
		return label;
	}

}
