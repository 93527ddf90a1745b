package com.solsarel.base.entities;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An option of a select box: the first and second column of a query result row.
 */
@XmlRootElement
public class SelectOptionBean implements Serializable {

	private static final long serialVersionUID = -1254310921733419370L;

	private String key;
	private String value;

	/**
	 * JAXB needs a no-argument constructor to create instances when unmarshalling; key and value
	 * stay null until set.
	 */
	public SelectOptionBean() {
		super();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
