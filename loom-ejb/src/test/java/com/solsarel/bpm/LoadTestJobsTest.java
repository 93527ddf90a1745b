package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.demo.beans.impl.DemoManagerImpl;
import com.solsarel.demo.entities.DemoEntity;
import com.solsarel.testing.beans.impl.TestManagerImpl;
import com.solsarel.util.InjectionHelper;

import org.jbpm.graph.def.ProcessDefinition;
import org.junit.Test;

/**
 * Load-test helpers (TestManager) and DemoManager. TestManagerPr only sleeps 30 s (a
 * long-running timer target): nothing to check.
 */
public class LoadTestJobsTest extends BpmJobsTestBase {

	/**
	 * Three instances are created and signalled along 'approve'. None of that definition may still
	 * be open afterwards.
	 */
	@Test
	public void createdInstancesAreSignalledAlongThePath() throws Exception {
		String name = "load-path";
		ProcessDefinition pd = deployAndPublish(taskProcess(name));
		bean(TestManagerImpl.class).createInstances(pd.getId(), 3);
		commit();

		TestManagerImpl testManager = bean(TestManagerImpl.class);
		// the client setting that finishing a task reads: the owners of a definition delegate its tasks
		client("super").getClientProfile().setDelegationExpression("processmanager");
		// signalInstances runs bean-managed, so it is handed a user transaction before the call.
		giveUserTransaction(testManager, false);
		testManager.signalInstances(false, name, "approve");
		// the bean-managed bean ends with no transaction; the test's commit wants one
		InjectionHelper.entityManager.getTransaction().begin();

		bean(TestManagerImpl.class);
		// A count of 0 open instances means all three passed their task and reached the end.
		assertEquals(0L, InjectionHelper.entityManager.createQuery(
				"select count(pi) from org.jbpm.graph.exe.ProcessInstance pi where pi.processDefinition.name = :n and pi.end is null")
				.setParameter("n", name).getSingleResult());
	}

	@Test
	public void aDemoEntityIsListed() throws Exception {
		DemoEntity entity = bean(DemoManagerImpl.class).createDemoEntity();
		commit();
		boolean listed = false;
		for (DemoEntity one : bean(DemoManagerImpl.class).getDemoEntities()) {
			// |= keeps the flag true once the created entity is found, whatever follows it in the
			// list.
			listed |= one.getId().equals(entity.getId());
		}
		assertTrue(listed);
	}
}
