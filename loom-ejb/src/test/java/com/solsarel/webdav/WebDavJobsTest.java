/*
 * Drives the two WebDAV stores, JPDLWebDavStorage and LoomWebDavStorage, both through a real
 * WebdavServlet and directly. The servlet helper initialises WebdavServlet with proxy-made
 * ServletConfig and ServletContext objects. Their init params name the store class and point
 * rootpath at a per-test temporary folder. get then sends a GET through proxy request and response
 * objects and collects the body in memory. The direct tests replace a store's bean fields with
 * proxies from fake, which answer chosen methods by name and fall back to defaults for everything
 * else.
 */
package com.solsarel.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.beans.BPMDeploymentManager;
import com.solsarel.bpm.beans.LoomBPMReportingManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.naming.Context;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.webdav.WebdavServlet;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both stores served by net.sf.webdav.WebdavServlet, configured as web.xml does
 * (init-params ResourceHandlerImplementation and rootpath).
 */
public class WebDavJobsTest {

	/**
	 * A fresh folder for each test, used both as the servlet's rootpath and as the root directory
	 * passed to the stores.
	 */
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void servletServesProcessDefinitionFilesAndProcessTree() throws Exception {
		// The JPDL store should serve this file from rootpath, so the GET body must equal the
		// written text byte for byte.
		Files.write(new File(root.getRoot(), "order.jpdl.xml").toPath(), "<process-definition/>".getBytes(StandardCharsets.UTF_8));

		assertEquals("<process-definition/>", get(servlet(JPDLWebDavStorage.class), "/order.jpdl.xml"));
		// Only containment of "pd" in the root listing of the Loom store is checked, not the rest
		// of the listing.
		assertTrue(get(servlet(LoomWebDavStorage.class), "/").contains("pd"));
	}

	@Test
	public void uploadedDefinitionKeepsItsUtf8Characters() throws Exception {
		String jpdl = "<process-definition name='Pr\u00fcfung'/>";
		// A one-element array lets the lambda record the argument; it stays null if deployFromJPDL
		// is never called.
		String[] deployed = new String[1];
		// The store is built with -1 and the temporary root and used without any servlet around
		// it.
		JPDLWebDavStorage store = new JPDLWebDavStorage(-1, root.getRoot());
		store.bpmDeploymentManager = fake(BPMDeploymentManager.class, (p, m, a) -> {
			// Only a deployFromJPDL call overwrites the captured text; any other method keeps the
			// earlier value and returns null.
			deployed[0] = "deployFromJPDL".equals(m.getName()) ? (String) a[0] : deployed[0];
			return null;
		});

		// The content arrives as UTF-8 bytes, so the assertion holds only if the store decodes
		// them as UTF-8 and the ü survives the round trip.
		store.setResourceContent("/pruefung.jpdl.xml", new ByteArrayInputStream(jpdl.getBytes(StandardCharsets.UTF_8)), null, null);
		assertEquals(jpdl, deployed[0]);
	}

	@Test
	public void reportPdfLengthIsTheLengthOfTheReport() throws Exception {
		LoomWebDavStorage store = new LoomWebDavStorage(-1, root.getRoot());
		// The instance lookup answers with a new ProcessInstance and the PDF report call with 300
		// zero bytes, so the expected length 300 is the report's size.
		store.processInstanceManager = fake(ProcessInstanceManager.class, (p, m, a) -> "findProcessInstanceByID".equals(m.getName()) ? new ProcessInstance() : null);
		store.reportingManager = fake(LoomBPMReportingManager.class, (p, m, a) -> "getProcessDescriptionByProcessInstanceIDAsPDF".equals(m.getName()) ? new byte[300] : null);

		assertEquals(300, store.getResourceLength(null, "/pd/order/5_order/report.pdf"));
	}

	private WebdavServlet servlet(Class<?> store) throws Exception {
		// no JNDI here (other tests may have installed theirs): the stores' @EJB lookups fail and are logged
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		// These two init params are all the servlet can see through getInitParameterNames and
		// getInitParameter.
		Map<String, String> params = Map.of("ResourceHandlerImplementation", store.getName(), "rootpath", root.getRoot().getPath());
		// Only getMimeType is answered, always with text/xml; every other context call gets null
		// or a default from fake.
		ServletContext context = fake(ServletContext.class, (p, m, a) -> "getMimeType".equals(m.getName()) ? "text/xml" : null);
		WebdavServlet servlet = new WebdavServlet();
		// The config proxy answers the servlet context, an enumeration of the parameter names and
		// each value by name; anything else gets null or fake's defaults.
		servlet.init(fake(ServletConfig.class, (p, m, a) -> "getServletContext".equals(m.getName()) ? context
				: "getInitParameterNames".equals(m.getName()) ? Collections.enumeration(params.keySet())
				: "getInitParameter".equals(m.getName()) ? params.get(a[0]) : null));
		return servlet;
	}

	private String get(WebdavServlet servlet, String path) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A minimal ServletOutputStream: every byte goes into body, isReady is always true and
		// write listeners are ignored.
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		// The request proxy reports method GET and the same path for getPathInfo and
		// getRequestURI; the response proxy hands out the capturing stream.
		servlet.service(fake(HttpServletRequest.class, (p, m, a) -> "getMethod".equals(m.getName()) ? "GET"
				: "getPathInfo".equals(m.getName()) || "getRequestURI".equals(m.getName()) ? path : null),
				fake(HttpServletResponse.class, (p, m, a) -> "getOutputStream".equals(m.getName()) ? out : null));
		// The collected bytes are decoded as UTF-8.
		return body.toString("UTF-8");
	}

	/**
	 * Fallbacks for null answers: primitives get false, 0 or 0L by type, and Enumeration gets an
	 * empty one so callers can iterate without a null check.
	 */
	private static final Map<Class<?>, Object> DEFAULTS = Map.of(Enumeration.class, Collections.emptyEnumeration(),
			boolean.class, false, int.class, 0, long.class, 0L);

	/** A servlet API object answering the named methods, defaults otherwise. */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, InvocationHandler answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// toString and hashCode are answered before the handler, so logging or hashing a proxy
			// never depends on the answers given.
			if ("toString".equals(method.getName())) {
				return type.getSimpleName();
			}
			// The identity hash keeps each proxy distinct.
			if ("hashCode".equals(method.getName())) {
				return System.identityHashCode(proxy);
			}
			Object answer = answers.invoke(proxy, method, args);
			Class<?> r = method.getReturnType();
			// A non-null answer is returned as is, as is null for reference types other than
			// Enumeration. Example: an unanswered int getter gets 0 and getHeaderNames gets an
			// empty enumeration. void methods count as primitive and get null from the map.
			if (answer != null || !r.isPrimitive() && r != Enumeration.class) {
				return answer;
			}
			return DEFAULTS.get(r);
		});
	}
}
