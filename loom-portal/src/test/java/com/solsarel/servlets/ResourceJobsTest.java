/*
 * Stores one CSS resource per test in the client's root folder and checks how the servlets deliver
 * it. ResourceServlet serves it by client and super-client path and to an anonymous caller;
 * FileServlet serves it by name or from a configured external directory;
 * DownloadResourceFolderServlet returns it in a zip. The @Before method points
 * jboss.server.temp.dir at the temporary folder and creates the resource through
 * ResourceManagerImpl's private DAO, read by reflection. The @After method restores the property
 * and removes the resource by its id. The get helper turns a query string into the single fileName
 * parameter.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.DefaultConfiguration;
import com.solsarel.resource.beans.impl.ResourceManagerImpl;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.SessionContextImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Delivery of the resources stored for a client (/resource/*, /super-resource/*, the file servlet)
 * and the zip of the client's resource folder.
 */
public class ResourceJobsTest extends ServletTestBase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Unique file name of the stored resource, with a base-36 nanoTime part.
	 */
	private String name;

	private Long id;

	/**
	 * Earlier value of jboss.server.temp.dir, put back after each test.
	 */
	private String serverTemp;

	@Before
	public void storeResource() throws Exception {
		// setProperty returns the previous value, which is kept for @After.
		serverTemp = System.setProperty("jboss.server.temp.dir", temp.getRoot().getPath());
		name = "style" + Long.toString(System.nanoTime(), 36) + ".css";
		ResourceManagerImpl resourceManager = asAdmin(new ResourceManagerImpl());
		// The resource is created under the root folder's id with the content body{}.
		id = dao(resourceManager).createResource(name, resourceManager.getRoot().getId(), "body{}".getBytes(StandardCharsets.UTF_8)).getId();
		InjectionHelper.endTransaction();
	}

	@After
	public void removeResource() throws Exception {
		System.setProperty("jboss.server.temp.dir", serverTemp);
		asAdmin(new ResourceManagerImpl()).remove(Resource.class.getSimpleName(), id);
		InjectionHelper.endTransaction();
	}

	@Test
	public void storedResourceIsServedFromTheClientsAndTheSuperClientsFolder() throws Exception {
		MockHttpServletResponse response = get(new ResourceServlet(), "/loom-portal/resource/" + name);
		// The content type follows from the .css name, and the file goes out as an attachment
		// under its own name.
		assertEquals("text/css", response.getContentType());
		assertEquals("attachment; filename=\"" + name + "\"", response.getHeader("Content-Disposition"));
		assertEquals("body{}", response.getContentAsString());

		assertEquals("body{}", get(new ResourceServlet(), "/loom-portal/super-resource/" + name).getContentAsString());
		// A path with no stored resource answers 404.
		assertEquals(404, get(new ResourceServlet(), "/loom-portal/resource/css/missing.css").getStatus());
	}

	@Test
	public void anonymousCallerIsServedTheSuperClientsResource() throws Exception {
		ResourceServlet servlet = new ResourceServlet();
		// The servlet is injected as user anonymous; the identity manager's session context then
		// gets a plain Principal as caller.
		InjectionHelper.inject(servlet, "anonymous");
		// the caller without login as WildFly's Elytron gives it: named "anonymous", no SimplePrincipal, no roles
		Principal anonymous = () -> "anonymous";
		((SessionContextImpl) ReflectionTestUtils.getField(ReflectionTestUtils.getField(servlet, "identityManager"), "sessionContext"))
				.setCallerPrincipal(anonymous);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// service is called instead of doGet, so the dispatch by HTTP method runs too.
		servlet.service(new MockHttpServletRequest("GET", "/loom-portal/resource/" + name), response);
		InjectionHelper.endTransaction();

		assertEquals(200, response.getStatus());
		assertEquals("body{}", response.getContentAsString());
	}

	@Test
	public void fileServletReadsTheResourceElseTheConfiguredDirectoryButNothingOutsideIt() throws Exception {
		// A name found among the stored resources is served from there.
		assertEquals("body{}", get(new FileServlet(), "/loom-portal/FileServlet?fileName=" + name).getContentAsString());

		File directory = temp.newFolder("external");
		Files.write(new File(directory, "list.csv").toPath(), "a;b".getBytes(StandardCharsets.UTF_8));
		Files.write(temp.newFile("secret.csv").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		// The old value is saved so finally can restore or remove it, leaving the configuration as
		// it was for other tests.
		String old = DefaultConfiguration.getPropertyValue("externalfilepath-fileservlet");
		// The directory path is set with a trailing separator.
		DefaultConfiguration.properties.setProperty("externalfilepath-fileservlet", directory.getPath() + File.separator);
		try {
			assertEquals("a;b", get(new FileServlet(), "/loom-portal/FileServlet?fileName=list.csv").getContentAsString());
			// ../secret.csv points at a file beside the configured directory; it must not be read,
			// and the servlet's message comes back instead.
			assertEquals("No Data or wrong Task", get(new FileServlet(), "/loom-portal/FileServlet?fileName=../secret.csv").getContentAsString());
		} finally {
			// null means the property was unset before, so it is removed; Properties would reject
			// setting a null value.
			if (old == null) {
				DefaultConfiguration.properties.remove("externalfilepath-fileservlet");
			} else {
				DefaultConfiguration.properties.setProperty("externalfilepath-fileservlet", old);
			}
		}
	}

	@Test
	public void resourceFolderComesBackAsZip() throws Exception {
		MockHttpServletResponse response = get(new DownloadResourceFolderServlet(), "/loom-portal/DownloadResourceFolderServlet");

		assertEquals("application/zip", response.getContentType());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
		boolean found = false;
		// Every entry is scanned; found turns true only if one entry has the resource's name and
		// body{} as content, and readAllBytes reads just the current entry.
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			found |= entry.getName().equals(name) && new String(zip.readAllBytes(), StandardCharsets.UTF_8).equals("body{}");
		}
		assertTrue(found);
	}

	private static MockHttpServletResponse get(javax.servlet.http.HttpServlet servlet, String uri) throws Exception {
		// The query string is cut off and everything after fileName= becomes that parameter.
		// Example: /loom-portal/FileServlet?fileName=list.csv gives the URI
		// /loom-portal/FileServlet and fileName list.csv.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri.replaceAll("\\?.*", ""));
		if (uri.contains("?")) {
			request.setParameter("fileName", uri.replaceAll(".*fileName=", ""));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// service dispatches by method; the servlet is injected as admin on each call.
		asAdmin(servlet).service(request, response);
		InjectionHelper.endTransaction();
		return response;
	}

	/**
	 * Reads the manager's private resourceDAO field by reflection, so createResource can be called
	 * on the DAO directly.
	 */
	private static ResourceDAO dao(ResourceManagerImpl resourceManager) throws Exception {
		Field field = ResourceManagerImpl.class.getDeclaredField("resourceDAO");
		field.setAccessible(true);
		return (ResourceDAO) field.get(resourceManager);
	}
}
