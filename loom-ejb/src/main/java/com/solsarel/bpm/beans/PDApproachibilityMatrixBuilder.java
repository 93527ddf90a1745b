/*
 * Local EJB view building a matrix for one process definition id.
 */
package com.solsarel.bpm.beans;

import javax.ejb.Local;

@Local
public interface PDApproachibilityMatrixBuilder {

	/**
	 * @param id
	 */
	void buildMatrixForProcessDefinition(long id);
}
