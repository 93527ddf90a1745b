/*
 * Local EJB contract for critical path calculation per process definition, by id or object, plus
 * CPM per instance id.
 */
package com.solsarel.bpm.beans;

import javax.ejb.Local;

import org.jbpm.graph.def.ProcessDefinition;

@Local
public interface CPMCalculator {

	void calculateCriticalPath(Long pdId);

	void calculateCriticalPath(ProcessDefinition definition);

	void calculateCPM(Long processInstanceId);

}
