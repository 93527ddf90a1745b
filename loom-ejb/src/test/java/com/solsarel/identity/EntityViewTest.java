/*
 * Checks that the caller's read marks on a task can be set, read back and removed. A process with
 * one task is deployed and started, and its first task instance is the entity being marked. The
 * task is marked read twice: once by id and once through the list form. After a commit, the test
 * expects exactly one EntityView row, so a repeated mark adds no second row. Marking the task
 * unread then removes the caller's mark again, in the same transaction.
 */
package com.solsarel.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.solsarel.bpm.BpmJobsTestBase;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.identity.beans.impl.EntityViewManagerImpl;
import com.solsarel.util.InjectionHelper;

import java.util.Arrays;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

/**
 * Read marks of the caller on a task, the entity that is Viewable (EntityViewManager).
 */
public class EntityViewTest extends BpmJobsTestBase {

	@Test
	public void aTaskIsMarkedReadOnceAndUnreadAgain() throws Exception {
		deployAndPublish(taskProcess("bpm-task"));
		ProcessInstance pi = start("bpm-task");
		TaskInstance task = bean(TaskManagerImpl.class).findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
		EntityViewManagerImpl views = bean(EntityViewManagerImpl.class);
		// Before any mark is set, the lookup for the current user gives null, not an empty result.
		assertNull(views.getViewsforEntityWithCurrentUser(task));

		views.setEntityRead("TaskInstance", task.getId());
		// This marks the same id a second time, so the count query at 37 can show that repeated
		// marking keeps a single row.
		views.setEntitiesRead("TaskInstance", Arrays.asList(task.getId()));
		commit();
		// The bean is fetched again after the commit instead of reusing the instance from before
		// it.
		views = bean(EntityViewManagerImpl.class);
		assertNotNull(views.getViewsforEntityWithCurrentUser(task));
		assertEquals(1L, InjectionHelper.entityManager.createQuery("select count(v) from EntityView v where v.entityId = :id and v.entityClassName = 'TaskInstance'")
				.setParameter("id", task.getId()).getSingleResult());

		views.setEntityUnread("TaskInstance", task.getId());
		// No commit comes between unmarking and this check, so the removal has to be visible
		// within the same transaction.
		assertNull(views.getViewsforEntityWithCurrentUser(task));
	}
}
