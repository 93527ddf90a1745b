/*
 * Declares the local time-calculation and escalation operations over node instances. Each is
 * offered for one node instance, one process instance, process definitions named in a CSV string,
 * or all at once, and several take a limit.
 */
package com.solsarel.bpm.beans;

import com.solsarel.bpm.entities.NodeInstance;
import java.util.Calendar;
import javax.ejb.Local;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Computes due, escalation and planned times of node instances and runs escalations.
 */
@Local
public interface TimeManager {

	public void calculateTimesForNI(NodeInstance ni);

	public void calculateTimesForNI(long id);

	public void calculateTimesForPI(ProcessInstance pi);

	public void calculateTimesForPIByNI(long niId);

	public void calculateTimesForPI(long id);

	public void calculateTimesForAll();

	public void deprecatedCalculateTimesForAll();

	public void doLimitedEscalation();

	public void doLimitedEscalation(long limit);

	/**
	 * The widest variant: an activity count, two Calendar bounds on process instances, and a boxed
	 * Long process instance id.
	 */
	public void doLimitedEscalation(long activitiesCount, Calendar processInstancesAfter, Calendar processInstancesBefore, Long processInstanceId);

	public void doEscalation();

	public void doSingleEscalation(long niId);

	public void calculateTimesForPDCSV(String namesCSV);

	public void doUpdateTimes();

	public void doUpdateTimes(long limit);

	public void doUpdateTimesInChildTransaction(Long niId);
}
