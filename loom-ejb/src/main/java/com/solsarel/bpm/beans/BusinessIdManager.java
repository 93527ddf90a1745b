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
	 * @param generatorId
	 * @param start
	 * @param increment
	 * @return
	 */
	long createGeneratorEntry(String generatorId, Integer start, Integer increment);
}
