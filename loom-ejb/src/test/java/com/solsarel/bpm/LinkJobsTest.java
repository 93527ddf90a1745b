/*
 * Tests two bpm services on newly published wait-state processes. The first test expects asking
 * twice for one section's lock to give the same lock, and expects none to be left after release.
 * The second drives HttpRestManagerImpl against a local HttpServer that records the request body
 * and answers with JSON, which is expected to end up in a process variable.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.beans.impl.HttpRestManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessVariableManagerImpl;
import com.solsarel.bpm.beans.impl.SectionNodeMappingManagerImpl;
import com.solsarel.bpm.entities.SectionLock;
import com.solsarel.util.InjectionHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * Section locks (URL links on tasks are in BpmJobsTest); the HTTP/REST bridge.
 */
public class LinkJobsTest extends BpmJobsTestBase {

	@Test
	public void aSectionLockIsKeptUntilReleased() throws Exception {
		deployAndPublish(waitStateProcess("link-lock"));
		ProcessInstance pi = start("link-lock");
		// The lock is committed before it is asked for again, so the second getLock finds it in
		// the database and not in the same transaction.
		SectionLock lock = bean(SectionNodeMappingManagerImpl.class).getLock("form", pi.getId());
		commit();
		assertEquals(lock.getId(), bean(SectionNodeMappingManagerImpl.class).getLock("form", pi.getId()).getId());
		assertEquals(1, bean(SectionNodeMappingManagerImpl.class).getLocksOfProcessInstance(pi.getId()).size());

		bean(SectionNodeMappingManagerImpl.class).releaseLock("form", pi.getId());
		assertEquals(0, bean(SectionNodeMappingManagerImpl.class).getLocksOfProcessInstance(pi.getId()).size());
	}

	@Test
	public void theBridgeSendsVariablesAndStoresTheAnswer() throws Exception {
		// A one-element array, so the handler lambda can hand back what it received.
		final String[] received = new String[1];
		// Port 0 binds a free port, read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/orders", exchange -> {
			received[0] = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			byte[] answer = "{\"state\":\"booked\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			deployAndPublish(waitStateProcess("link-rest"));
			ProcessInstance pi = start("link-rest");
			// Called only to open a new transaction for the entity manager; the bean is not used.
			bean(ProcessVariableManagerImpl.class);
			// Sets order to A-17 on the instance so the body template below can refer to it.
			InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).getContextInstance().setVariable("order", "A-17");
			commit();

			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("hostName", "http://localhost:" + server.getAddress().getPort() + "/orders");
			// ${order} is expected to be filled with the variable's value, which the check on
			// received[0] confirms.
			parameters.put("httpBody", "{\"order\":\"${order}\"}");
			parameters.put("responseVariable", "answer");
			HttpRestManagerImpl httpRestManager = bean(HttpRestManagerImpl.class);
			// Runs the handler on the root token of the instance as loaded in this transaction.
			httpRestManager.executeHandler(InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).getRootToken(), parameters);
			commit();

			assertTrue(received[0], received[0].contains("A-17"));
			// The JSON answer stored in the variable "answer" is expected to contain booked.
			assertTrue(bean(ProcessVariableManagerImpl.class).getProcessVariableStringValueByProcessInstance(pi.getId(), "answer").contains("booked"));
		} finally {
			// stop(0) does not wait for open exchanges to finish.
			server.stop(0);
		}
	}
}
