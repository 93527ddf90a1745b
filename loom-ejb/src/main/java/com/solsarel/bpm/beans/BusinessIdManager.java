package com.solsarel.bpm.beans;

import javax.ejb.Local;

/**
 * Manager for creating unique IDs for business objects
 *
 */
@Local
public interface BusinessIdManager {

	/**
	 * 
	 * @param generatorId
	 * @return
	 */
	long inc(long generatorId);

	/**
	 * 
	 * @param counterName
	 * @param year
	 * @param startingValue
	 * @return
	 */
	long createGeneratorEntry(String counterName, Integer year, Integer startingValue);
}
