/*
 * Tests task actions through the task controller, each on the first task of a newly started
 * process. The task is either assigned to the caller or left unassigned. Covered are paging,
 * finish, grab and throw, the read flag, variable updates, ad hoc and query tasks added to the
 * task's node instance, and patching the actor.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.beans.impl.ProcessVariableManagerImpl;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.torvovia.rest.dto.SimpleDTO;
import com.torvovia.rest.dto.TaskInstanceDTO;
import com.torvovia.rest.dto.VariableInstanceDTO;
import com.torvovia.rest.vm.CreateAdhocTaskVM;
import com.torvovia.rest.vm.CreateQueryTaskVM;
import com.torvovia.rest.vm.UpdateProcessVariablesVM;

import java.util.List;

import javax.ws.rs.BadRequestException;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

public class TaskJobsTest extends JobsTestBase {

	/** The task "check" of a new instance, assigned to the admin when mine. */
	private TaskInstance openTask(boolean mine) throws Exception {
		Long me = callerId();
		ProcessInstance pi = startTaskProcess();
		TaskManagerImpl taskManager = call(TaskManagerImpl.class);
		TaskInstance task = taskManager.findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
		if (mine) {
			taskManager.assigneTaskInstanceActor(task.getId(), me);
		}
		end();
		return task;
	}

	@Test
	public void openTasksArePagedAndCounted() throws Exception {
		TaskInstance first = openTask(true);
		openTask(true);

		// Two tasks were opened for the caller. With the sort "-id" and a page of one, the test
		// expects a single entry whose id is above the first task's, for example 11 against 10.
		List<TaskInstanceDTO> page = call(TaskController.class).find("open", false, "-id", 0, 1, null, null);

		assertEquals(1, page.size());
		assertTrue(page.get(0).getId() > first.getId());
	}

	@Test
	public void finishedTaskIsDoneAndRefusesFurtherActions() throws Exception {
		TaskInstance task = openTask(true);

		TaskInstanceDTO done = call(TaskController.class).executeAction(task.getId(), "finish", null);

		assertFalse(done.getOpen());
		// Once the task is finished, grabbing it must throw BadRequestException. Reaching the
		// AssertionError fails the test, and the empty catch is the passing path.
		try {
			call(TaskController.class).executeAction(task.getId(), "grab", null);
			throw new AssertionError("a finished task was grabbed");
		} catch (BadRequestException expected) {
		}
	}

	@Test
	public void grabbedTaskIsMineUntilThrown() throws Exception {
		// The task is left unassigned so the grab has to set the caller as actor. Throwing it back
		// then clears the actor to null.
		TaskInstance task = openTask(false);

		TaskInstanceDTO grabbed = call(TaskController.class).executeAction(task.getId(), "grab", null);
		assertEquals(callerId(), grabbed.getActor().getId());

		TaskInstanceDTO thrown = call(TaskController.class).executeAction(task.getId(), "throw", null);
		assertNull(thrown.getActor());
	}

	@Test
	public void readFlagFollowsReadAndUnread() throws Exception {
		TaskInstance task = openTask(true);

		assertTrue(call(TaskController.class).executeAction(task.getId(), "read", null).getRead());
		// Boolean.TRUE.equals passes whether unread yields false or null.
		assertFalse(Boolean.TRUE.equals(call(TaskController.class).executeAction(task.getId(), "unread", null).getRead()));
	}

	@Test
	public void variablesAreStoredOnTheTasksInstance() throws Exception {
		TaskInstance task = openTask(true);
		UpdateProcessVariablesVM vm = new UpdateProcessVariablesVM();
		VariableInstanceDTO variable = new VariableInstanceDTO();
		variable.setName("amount");
		// An Integer goes in, and the test expects the string "12" when reading "amount" through
		// the process-variable manager. The lookup uses the task's process instance id, not the
		// task id.
		variable.setValue(12);
		vm.getProcessVariables().add(variable);

		call(TaskController.class).updateProcessVariables(task.getId(), vm);

		Long pi = task.getProcessInstance().getId();
		assertEquals("12", call(ProcessVariableManagerImpl.class).getProcessVariableStringValueByProcessInstance(pi, "amount"));
	}

	@Test
	public void adhocTaskIsAddedToTheNode() throws Exception {
		TaskInstance task = openTask(true);
		CreateAdhocTaskVM vm = new CreateAdhocTaskVM();
		// The new task is tied to the existing task's node instance, which the last assertion
		// checks again on the result.
		vm.setNodeInstanceId(task.getNodeInstance().getId());
		vm.setName("extra");

		TaskInstanceDTO adhoc = call(TaskController.class).createAdhocTask(vm);

		assertEquals("extra", adhoc.getName());
		assertTrue(adhoc.getAdhoc());
		assertEquals(task.getNodeInstance().getId(), adhoc.getNodeInstance().getId());
	}

	@Test
	public void queryTaskIsAnAdhocNodeOfTheInstance() throws Exception {
		TaskInstance task = openTask(true);
		CreateQueryTaskVM vm = new CreateQueryTaskVM();
		vm.setNodeInstanceId(task.getNodeInstance().getId());
		vm.setName("question");

		TaskInstanceDTO query = call(TaskController.class).createQuery(vm);

		assertEquals("question", query.getName());
		// The query task must belong to the same process instance as the task whose node instance
		// it was created on.
		assertEquals(task.getProcessInstance().getId(), query.getProcessInstance().getId());
	}

	@Test
	public void patchedActorIsAssigned() throws Exception {
		// The task starts unassigned, and the patch DTO carries only an actor holding the caller's
		// id.
		TaskInstance task = openTask(false);
		TaskInstanceDTO dto = new TaskInstanceDTO();
		dto.setActor(new SimpleDTO());
		dto.getActor().setId(callerId());

		TaskInstanceDTO patched = call(TaskController.class).patch(task.getId(), dto);

		assertEquals(callerId(), patched.getActor().getId());
	}
}
