/*
 * Creates a cost centre with an hourly rate of 60, books a time effort of 90 against the first
 * task of a new task-process instance, and checks the effort's total and that it is listed for the
 * instance. A second test expects BadRequestException when efforts are requested with neither an
 * instance id nor a task id.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.torvovia.rest.dto.CostCenterDTO;
import com.torvovia.rest.dto.EffortDTO;
import com.torvovia.rest.vm.CreateEffortVM;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

public class EffortJobsTest extends JobsTestBase {

	@Test
	public void timeOnATaskIsPricedByItsCostCentreAndListedForTheInstance() throws Exception {
		CostCenterDTO costCenter = new CostCenterDTO();
		costCenter.setIdentifier(unique("CC"));
		costCenter.setDescription("review");
		costCenter.setHourly(60.0);
		costCenter.setCurrency("EUR");
		call(EffortController.class).createCostCenter(costCenter);
		assertTrue(call(EffortController.class).getCostCenters().stream().anyMatch(c -> costCenter.getIdentifier().equals(c.getIdentifier())));

		ProcessInstance pi = startTaskProcess();
		// The new instance has one task, from the approve node, so index 0 is the task to book
		// against.
		TaskInstance task = call(TaskManagerImpl.class).findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
		CreateEffortVM vm = new CreateEffortVM();
		vm.setTaskInstanceId(task.getId());
		vm.setEffortType("TimeEffort");
		vm.setCostcenter(costCenter.getIdentifier());
		vm.setCurrency("EUR");
		vm.setDescription("check");
		vm.setEffort("90");

		EffortDTO effort = call(EffortController.class).createEffort(vm);

		// For an effort of "90" at the centre's 60.0 hourly rate the expected total is 90.0,
		// compared within 0.001.
		assertEquals(90.0, effort.getTotal(), 0.001);
		assertEquals(effort.getId(), call(EffortController.class).getEfforts(pi.getId(), null).get(0).getId());
	}

	@Test(expected = javax.ws.rs.BadRequestException.class)
	public void effortsNeedAnInstanceOrATask() throws Exception {
		call(EffortController.class).getEfforts(null, null);
	}
}
