package com.solsarel.bpm.beans;

import com.solsarel.base.LoomException;

import javax.ejb.Local;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * Loop detection throws LoomException with its context when a loop is found.
 */
@Local
public interface CPMManager {

	void calculateCPM(long piId);



	/**
	 * @param processDef
	 * @throws LoomException when a loop is detected. context contains further information
	 */
	boolean detectLoops(ProcessDefinition processDef) throws LoomException;
	
	/**
	 * Checks whether the latest versions of all process definitions include endless loops.
	 * @throws LoomException
	 */
	void detectLoopsForLatestDefinitions() throws LoomException;

}
