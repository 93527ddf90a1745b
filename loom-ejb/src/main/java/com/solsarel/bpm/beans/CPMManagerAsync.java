/*
 * Local EJB view offering one CPM calculation per process instance id.
 */
package com.solsarel.bpm.beans;

import javax.ejb.Local;

@Local
public interface CPMManagerAsync {

	void calculateCPM(Long piId);
}
