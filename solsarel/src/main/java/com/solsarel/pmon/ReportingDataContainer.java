package com.solsarel.pmon;

/**
 * General interface to get lists of object suitable for reporting purposes.
 *
 */
public interface ReportingDataContainer extends Comparable {

	public String getName();
	
	public void setName(String name);
	
	
	/**
	 * The value reported for the name.
	 */
	public Long getNumber();
}
