/*
 * Tests that an effort booked on a task is priced by the rate of a cost centre, whether it is
 * given as plain arguments or as a WSEntity of named properties. Each test starts a fresh instance
 * of a one-task process, creates a cost centre with a rate of 60.0 in EUR, and books "90" as a
 * TimeEffort on that task.
 */
package com.solsarel.costing;

import static org.junit.Assert.assertEquals;

import com.solsarel.bpm.BpmTestBase;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.costing.beans.EffortManager;
import com.solsarel.costing.beans.impl.EffortManagerImpl;
import com.solsarel.costing.entities.TimeEffort;
import com.solsarel.util.webservice.WSEntity;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

public class EffortJobsTest extends BpmTestBase {

	@Test
	public void timeOnATaskIsPricedByItsCostCentreAndReportedPerInstance() throws Exception {
		TaskInstance task = taskOfANewInstance();
		EffortManagerImpl effortManager = bean(EffortManagerImpl.class);
		String costCentre = unique("CC");
		// With a rate of 60.0 and a booked effort of "90", both tests expect a total of 90.0.
		effortManager.createCostcenter(costCentre, "review", 60.0, "EUR");

		TimeEffort effort = (TimeEffort) effortManager.createEffort(task.getId(), "TimeEffort", costCentre, "EUR", "check", "90");

		assertEquals(90.0, effort.getTotal(), 0.001);
		// The report is keyed first by currency and then by "total". The instance holds only this
		// one effort, so its EUR total equals the effort's own total.
		assertEquals(90.0, effortManager.getReportByProcessInstance(task.getProcessInstance().getId()).get("EUR").get("total"), 0.001);
	}

	@Test
	public void timeGivenAsAnEntityIsPricedByItsCostCentre() throws Exception {
		TaskInstance task = taskOfANewInstance();
		EffortManagerImpl effortManager = bean(EffortManagerImpl.class);
		String costCentre = unique("CC");
		effortManager.createCostcenter(costCentre, "review", 60.0, "EUR");
		WSEntity entity = new WSEntity();
		// The properties are keyed by EffortManager's constants. No currency is given, yet EUR is
		// expected, so the currency has to come from the cost centre.
		entity.setPropertyStringValue(EffortManager.strPARAMETER_EFFORTTYPE, "TimeEffort");
		entity.setPropertyStringValue(EffortManager.strPARAMETER_EFFORT, "90");
		entity.setPropertyStringValue(EffortManager.strPARAMETER_CCNAME, costCentre);

		TimeEffort effort = (TimeEffort) effortManager.createEffortForTaskInstance(entity, task.getId());

		assertEquals(90.0, effort.getTotal(), 0.001);
		assertEquals("EUR", effort.getCurrency());
	}

	/**
	 * Deploys a task process under a unique name, starts one instance with no properties or
	 * variables, and returns the first task found for it.
	 */
	private TaskInstance taskOfANewInstance() throws Exception {
		String name = unique("effort");
		deployAndPublish(taskProcess(name));
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(name, new WSEntity(), new WSEntity());
		return bean(TaskManagerImpl.class).findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
	}
}
