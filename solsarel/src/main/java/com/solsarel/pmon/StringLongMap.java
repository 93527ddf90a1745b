/*
 * Holds a name paired with a Long number for report lists, and orders these pairs by name through
 * compareTo.
 */
package com.solsarel.pmon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * General class to use in lists etc e.g. to create reports or lists.
 *
 */
public class StringLongMap implements ReportingDataContainer {

	private Log logger = LogFactory.getLog(this.getClass());

	private String name;
	private Long number;

	public StringLongMap() {

	}

	public StringLongMap(String strNameGot, Long numberGot) {
		this();
		this.name = strNameGot;
		this.number = numberGot;
	}

	/**
	 * Returns the String comparison of both names; it falls back to -1 when o is null, is not a
	 * ReportingDataContainer (a warning is logged), or when either name is null.
	 */
	public int compareTo(Object o) {
		int i = -1;
		if (o != null) {
			try {
				ReportingDataContainer rdc = (ReportingDataContainer) o;

				if (this.getName() != null && rdc.getName() != null)
					i = this.getName().compareTo(rdc.getName());
			} catch (ClassCastException e) {
				logger.warn(e);
			}
		}
		return i;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final Long getNumber() {
		return number;
	}

	public final void setNumber(Long number) {
		this.number = number;
	}

}
