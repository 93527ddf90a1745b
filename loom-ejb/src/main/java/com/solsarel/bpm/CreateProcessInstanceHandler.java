/*
 * Contract for creating process instances from a manager and one string parameter.
 */
package com.solsarel.bpm;

import com.solsarel.bpm.beans.ProcessInstanceManager;

/**
 * 
 *         Description: Interface for handling ProcessInstance creation
 * 
 */
public abstract interface CreateProcessInstanceHandler {
	public void create(ProcessInstanceManager processInstanceManagerGot, String parameter) throws Exception;
}
