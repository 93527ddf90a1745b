/*
 * Runs a task listing inside ContextHolderInterceptor and checks what the interceptor leaves in
 * ContextHolder: the offset entry is cleared while resultset-size still holds the full count of
 * open tasks. Two instances are started first and their tasks assigned to the admin, so the count
 * is at least two, above the one row the listing asks for.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.util.ContextHolder;
import com.torvovia.interceptors.ContextHolderInterceptor;

import java.lang.reflect.Proxy;

import javax.interceptor.InvocationContext;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/** The result size of a paged list outlives the ContextHolder cleanup (ResultSetSizeFilter of 002 sends it as a header). */
public class HeaderJobsTest extends JobsTestBase {

	@Test
	public void resultSizeOfAPagedListIsKeptWhenTheContextIsCleaned() throws Exception {
		Long me = callerId();
		for (int i = 0; i < 2; i++) {
			ProcessInstance pi = startTaskProcess();
			TaskManagerImpl taskManager = call(TaskManagerImpl.class);
			taskManager.assigneTaskInstanceActor(taskManager.findTaskInstancesByProcessInstanceID(pi.getId()).get(0).getId(), me);
		}
		// The full count of the admin's open tasks, taken before the interceptor runs, is what
		// resultset-size must match.
		int open = call(TaskManagerImpl.class).getMyOpenTaskInstances().size();
		TaskController tasks = call(TaskController.class);
		// A proxy stands in for the container's InvocationContext: proceed runs the open-task
		// listing with the arguments 0 and 1, and every other method returns null.
		InvocationContext call = (InvocationContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { InvocationContext.class },
				(proxy, method, args) -> "proceed".equals(method.getName()) ? tasks.find("open", false, null, 0, 1, null, null) : null);

		new ContextHolderInterceptor().intercept(call);

		assertNull(ContextHolder.get("offset"));
		assertEquals(String.valueOf(open), ContextHolder.get("resultset-size").toString());
	}
}
