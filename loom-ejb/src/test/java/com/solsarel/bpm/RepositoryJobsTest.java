/*
 * Integration tests that drive ProcessRepositoryManagerImpl against deployed jBPM definitions,
 * then check each edit by starting instances through the base class helpers. Each test deploys its
 * own definition by name and edits it through the repository bean, often with a WSEntity of
 * property name and value pairs passed to mergeEntity. It then reads the result back from the
 * entity manager or the task manager. Edits are only seen by instances started after them, so in
 * each test the edits come first and the start calls last.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.actionhandler.RenameInstanceHandler;
import com.solsarel.bpm.beans.impl.ProcessRepositoryManagerImpl;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import java.util.List;
import java.util.TreeSet;

import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

/**
 * The process repository past publishing: restoring an old version and editing the
 * actions, tasks and swimlanes of a definition.
 */
public class RepositoryJobsTest extends BpmJobsTestBase {

	/**
	 * Returns the name of the node reached by the first leaving transition of the named node; it
	 * throws if the node is missing or has no leaving transition.
	 */
	private static String successor(ProcessDefinition pd, String node) {
		return pd.getNode(node).getLeavingTransitions().get(0).getTo().getName();
	}

	/**
	 * Collects task instance names into a sorted set so they can be compared with an expected set
	 * regardless of order; equal names collapse into one entry.
	 */
	private static TreeSet<String> names(List<TaskInstance> tasks) {
		TreeSet<String> names = new TreeSet<String>();
		for (TaskInstance one : tasks) {
			names.add(one.getName());
		}
		return names;
	}

	@Test
	public void restoredVersionIsTheNextVersionWithTheOldGraphAndRunsToItsEnd() throws Exception {
		String name = "repo-restore";
		// Version v holds start, approve (task check, transition ok) and end; the wait-state
		// deploy below makes v+1 without publishing it.
		ProcessDefinition old = deployAndPublish(taskProcess(name));
		// a later version without the task node
		deploy(waitStateProcess(name));

		// Restoring copies version v as a new version after the latest, so with v+1 in between the
		// expected number is v+2; the definition is reloaded by id so the checks read the stored
		// graph rather than the returned object.
		ProcessDefinition restored = bean(ProcessRepositoryManagerImpl.class).restoreProcessDefinitionFromVersion(name, old.getVersion());
		restored = bean(ProcessRepositoryManagerImpl.class).getProcessDefinitionForID(restored.getId());
		assertEquals(old.getVersion() + 2, (int) restored.getVersion());
		// Three nodes, start, approve and end, as in the old graph.
		assertEquals(3, restored.getNodes().size());
		assertEquals("approve", successor(restored, "start"));
		assertEquals("ok", restored.getNode("approve").getLeavingTransitions().get(0).getName());
		assertEquals("end", successor(restored, "approve"));
		List<Task> tasks = bean(ProcessRepositoryManagerImpl.class).getTasksForNodeID(restored.getNode("approve").getId());
		assertEquals(1, tasks.size());
		assertEquals("check", tasks.get(0).getName());

		// The restored version is published so that start(name) is expected to run it, which the
		// id comparison confirms.
		bean(ProcessRepositoryManagerImpl.class).publishProcessDefinition(restored.getId());
		ProcessInstance pi = start(name);
		assertEquals(restored.getId(), pi.getProcessDefinition().getId());
		TaskManagerImpl taskManager = bean(TaskManagerImpl.class);
		List<TaskInstance> open = taskManager.findTaskInstancesByProcessInstanceID(pi.getId());
		assertEquals("check", open.get(0).getName());
		// Completing the only task takes the ok transition to end, so the instance reread from the
		// entity manager must have ended.
		taskManager.setTaskInstanceToDone(open.get(0).getId());
		assertTrue(InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).hasEnded());
	}

	@Test
	public void actionTaskAndSwimlaneEditsShowInTheNextRun() throws Exception {
		String name = "repo-edit";
		ProcessDefinition pd = deployAndPublish("<process-definition name='" + name + "'>"
				+ "<swimlane name='clerk'/><swimlane name='spare'/>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check' swimlane='clerk'/><task name='old'/><transition name='ok' to='end'/></task-node>"
				+ "<end-state name='end'/></process-definition>");
		// Node id used by every action and task edit below.
		long approve = pd.getNode("approve").getId();

		// action: a new node-enter action of the node becomes a rename by its class and parameters
		Action action = bean(ProcessRepositoryManagerImpl.class).createAction(approve);
		// The WSEntity addresses the Action by entity type name and id, and mergeEntity copies its
		// properties onto it.
		WSEntity edit = new WSEntity(Action.class.getSimpleName(), action.getId());
		edit.addPropertie("actionClass", "RenameInstanceHandler");
		edit.addPropertie("parameters", "instanceName=renamed");
		bean(ProcessRepositoryManagerImpl.class).mergeEntity(edit);
		// The class given by its simple name is expected to be stored as the full class name.
		assertEquals(RenameInstanceHandler.class.getName(), bean(ProcessRepositoryManagerImpl.class).getActionsForNode(approve).get(0).getActionClass());
		// tasks: a new one in the swimlane of the node's other task, the old one goes
		Task added = bean(ProcessRepositoryManagerImpl.class).createTaskForNode(approve);
		ProcessRepositoryManagerImpl repository = bean(ProcessRepositoryManagerImpl.class);
		// Removes only the task named old, leaving check and the added task on the node.
		for (Task task : repository.getTasksForNodeID(approve)) {
			if (task.getName().equals("old")) {
				repository.removeTask(approve, task.getId());
			}
		}
		// swimlanes: the clerk is assigned to the admin, a reviewer is added and the spare one goes
		repository = bean(ProcessRepositoryManagerImpl.class);
		// Every swimlane other than clerk is removed, which in this definition is only spare.
		for (Swimlane swimlane : repository.getSwimlanesForProcessDefinition(pd.getId())) {
			if (swimlane.getName().equals("clerk")) {
				edit = new WSEntity(Swimlane.class.getSimpleName(), swimlane.getId());
				edit.addPropertie("assigneeExpression", "user(admin)");
				repository.mergeEntity(edit);
			} else {
				repository.removeSwimlane(pd.getId(), swimlane.getId());
			}
		}
		// With id -1 the call is expected to add a new swimlane named reviewer, as the check of
		// swimlane instances below shows.
		bean(ProcessRepositoryManagerImpl.class).saveSwimlane(pd.getId(), -1L, "reviewer", null);

		ProcessInstance pi = start(name);
		// The node-enter rename action has set the instance name when the token entered approve.
		assertEquals("renamed", pi.getName());
		assertEquals(new TreeSet<String>(List.of("clerk", "reviewer")), new TreeSet<String>(pi.getTaskMgmtInstance().getSwimlaneInstances().keySet()));
		List<TaskInstance> tasks = bean(TaskManagerImpl.class).findTaskInstancesByProcessInstanceID(pi.getId());
		// Both tasks of approve are open; the added task keeps the generated name read from the
		// Task that createTaskForNode returned.
		assertEquals(new TreeSet<String>(List.of("check", added.getName())), names(tasks));
		for (TaskInstance one : tasks) {
			// Each task instance, the added one included, must have the caller as actor, the
			// expected result of assigning the clerk swimlane to user(admin).
			assertEquals(caller.getId(), one.getActor().getId());
		}

		// Once the action is removed and committed, a new instance no longer gets the rename.
		bean(ProcessRepositoryManagerImpl.class).removeAction(approve, action.getId());
		commit();
		assertNotEquals("renamed", start(name).getName());
	}

	/** a merged role expression naming two identities gives the role a permission for each */
	@Test
	public void mergedOwnerExpressionOfTwoIdentitiesGivesEachAPermission() throws Exception {
		ProcessDefinition pd = deploy(waitStateProcess(unique("repo-owners")));
		ProcessRepositoryManagerImpl repository = bean(ProcessRepositoryManagerImpl.class);
		// An owner permission for user(admin) exists before the merge, so the merge must add the
		// group beside it rather than only create rows.
		repository.setContextRolePermission(pd.getId(), "user(admin)", "owner");
		WSEntity edit = new WSEntity(ProcessDefinition.class.getSimpleName(), pd.getId());
		edit.addPropertie("ownerExpression", "user(admin),group(sys.administration)");
		repository.mergeEntity(edit);

		// Reads the identity names of the non-archived owner permissions on this definition.
		List<?> owners = InjectionHelper.entityManager.createQuery("select crp.identity.name from ContextRolePermission crp "
				+ "where crp.contextName = 'ProcessDefinition' and crp.contextId = :id and crp.role = 'owner' and crp.archive = false")
				.setParameter("id", pd.getId()).getResultList();
		// Compared as sets, so the order of the query rows does not matter.
		assertEquals(new TreeSet<Object>(List.of("admin", "sys.administration")), new TreeSet<Object>(owners));
	}
}
