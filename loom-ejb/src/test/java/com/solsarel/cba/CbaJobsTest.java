/*
 * Tests the CBA form integration in three parts: CbaFormProvider connecting an instance to a
 * CbaServer started in the test, CbaServlet listing rows from that server, and
 * CbaFacadeManagerImpl answering Select and ExecuteFunction. The first test replaces the static
 * Configuration.properties to point cba-ws at the running server, so a field keeps the previous
 * object and an @After method puts it back. Servlet requests are java.lang.reflect.Proxy objects
 * that answer only the query string and a session id.
 */
package com.solsarel.cba;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solsarel.bpm.BpmJobsTestBase;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.cba.beans.impl.CbaFacadeManagerImpl;
import com.solsarel.cba.providers.CbaFormProvider;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.util.InjectionHelper;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.After;
import org.junit.Test;

import stubs.cba.CbaServer;

/**
 * CBA form integration against the CBA/SaaSTec stand-in (stubs.cba.CbaServer).
 */
public class CbaJobsTest extends BpmJobsTestBase {

	/**
	 * Read when the test object is created, before any test replaces the static properties.
	 */
	private Properties cbaProperties = Configuration.properties;

	@After
	public void restoreCbaProperties() {
		// Restores the static properties so later tests do not see the cba-ws of a stopped server.
		Configuration.properties = cbaProperties;
	}

	@Test
	public void theFormProviderConnectsAndTheServletListsFacadeRows() throws Exception {
		CbaServer server = new CbaServer();
		String cbaWs = server.start(0);
		try {
			String sid = server.getFacade().login("sid=setup");
			// Stores one row in table docs: a tab-separated header of name and size, then
			// contract.pdf with size 12.
			server.getFacade().save(sid, "docs", "name\tsize\ncontract.pdf\t12", "");
			Configuration.properties = new Properties();
			Configuration.properties.setProperty("cba-ws", cbaWs);
			// Chooses CbaFormProvider as form provider before the instance is started.
			setting("form-provider", CbaFormProvider.class.getName());
			deployAndPublish(waitStateProcess("cba-form"));
			ProcessInstance pi = start("cba-form");

			IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
			// connect takes the instance reloaded from the entity manager and returns the session
			// id used by the servlet request.
			String session = ((CbaFormProvider) CbaFormProvider.getInstance()).connect(InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()),
					identityManager, false, null, false, false, null);
			assertNotNull(session);

			CbaServlet servlet = bean(CbaServlet.class);
			StringWriter out = new StringWriter();
			// The query asks callCBA for columns name and size of docs, and the output must hold
			// the stored row.
			servlet.doGet(request("fct_id=callCBA&table=docs&attributes=name,size", session), response(out));
			assertTrue(out.toString(), out.toString().contains("contract.pdf\t12"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}

	@Test
	public void theFacadeSelectsTheProcessWithItsVariables() throws Exception {
		deployAndPublish(waitStateProcess("cba-select"));
		ProcessInstance pi = start("cba-select");
		// Filters tim_process on pid; the CSV must start with a tab-separated header and hold a
		// row whose first two columns are both the instance id.
		String csv = bean(CbaFacadeManagerImpl.class).Select("sid", "tim_process", "pid=" + pi.getId(), "", "", 0, 0);
		assertTrue(csv, csv.startsWith("recid\tpid\tname\tdescription\tfilename"));
		assertTrue(csv, csv.contains(pi.getId() + "\t" + pi.getId()) && csv.contains("cba-select"));
	}

	@Test
	public void nextTaskWithoutAChosenTransitionAnswersTheChoice() throws Exception {
		deployAndPublish("<process-definition name='cba-select'>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check'/><transition name='accept' to='end'/><transition name='reject' to='rework'/></task-node>"
				+ "<state name='rework'/><end-state name='end'/></process-definition>");
		ProcessInstance pi = start("cba-select");
		TaskInstance task = bean(TaskManagerImpl.class).findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
		// Id of the node instance, which the error message is expected to name.
		Long approve = task.getNodeInstance().getId();
		try {
			// next-task with no transition name on a node with accept and reject cannot choose, so
			// it must throw a CbaException instead of completing the task.
			bean(CbaFacadeManagerImpl.class).ExecuteFunction("sid", "tim_task", task.getId().intValue(), "next-task", "", "");
			fail("a task with two transitions and none chosen was done");
		} catch (CbaException e) {
			// The message carries the choice: a line with X and the node instance id, a line with
			// val and approve, and the transitions, reject among them.
			assertTrue(e.getMessage(), e.getMessage().startsWith("\tX\t" + approve + "\nval\tapprove\n") && e.getMessage().contains("\treject\n"));
		}
	}

	/**
	 * Only getQueryString and getSession are answered, the session answering getId with the given
	 * id; every other method returns null.
	 */
	private static HttpServletRequest request(String strQueryGot, String strSessionGot) {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(CbaJobsTest.class.getClassLoader(), new Class[] { HttpSession.class },
				(proxy, method, args) -> "getId".equals(method.getName()) ? strSessionGot : null);
		return (HttpServletRequest) Proxy.newProxyInstance(CbaJobsTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> "getQueryString".equals(method.getName()) ? strQueryGot
						: "getSession".equals(method.getName()) ? session : null);
	}
}
