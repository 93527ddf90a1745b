/*
 * Calls AliveCheckServlet directly with mock objects. In one test a MySQL data source is bound
 * under the portal's JNDI name, and in the other none is bound. The body's database1 flag must
 * read TRUE or FALSE accordingly. The op=css request must answer 200 or 503.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mysql.cj.jdbc.MysqlDataSource;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.PrincipalImpl;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AliveCheckServletTest extends ServletTestBase {

	@Test
	public void reportsTheDatabaseItReached() throws Exception {
		MysqlDataSource dataSource = new MysqlDataSource();
		dataSource.setURL("jdbc:mysql://localhost:3306/loom_test");
		dataSource.setUser("loom");
		dataSource.setPassword("loom");
		// The data source goes into the test naming map under the name of the portal database.
		TestNaming.BOUND.put("java:/doorisPortalDB", dataSource);

		// Without op the body carries the check results; with op=css only the status code is
		// asserted.
		MockHttpServletResponse response = get(null);
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("database1=TRUE"));
		assertEquals(200, get("css").getStatus());
	}

	@Test
	public void withoutItsDatabaseTheCheckAnswersUnavailable() throws Exception {
		// No data source is bound in this test, so the check must report FALSE and answer 503.
		MockHttpServletResponse response = get(null);
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("database1=FALSE"));
		assertEquals(503, get("css").getStatus());
	}

	private static MockHttpServletResponse get(String operation) throws Exception {
		AliveCheckServlet servlet = new AliveCheckServlet();
		// Each call builds a new servlet with its EJBs injected as admin.
		InjectionHelper.injectEJBs(servlet, new PrincipalImpl(ADMIN), true);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/AliveCheckServlet.do");
		if (operation != null) {
			request.setParameter("op", operation);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		return response;
	}
}
