/*
 * Local EJB interface exposing one parameterless, void operation on current absences.
 */
package com.solsarel.bpm.beans;

import javax.ejb.Local;

@Local
public interface AbsenceManager {

	void handleActualAbsences();

}
