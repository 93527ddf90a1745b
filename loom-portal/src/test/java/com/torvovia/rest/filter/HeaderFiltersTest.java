/*
 * Runs both header filters directly. UniqueRequestIdFilter handles two requests on one thread: a
 * signed-in one with an empty chain, then an anonymous one whose chain holds a filter that copies
 * the MDC values while the call is in progress. The checks are a twelve-character alphanumeric id,
 * different ids for the two responses, and an empty MDC afterwards. Next, ResultSetSizeFilter gets
 * a proxy response that exposes only its header map. The test checks that a value put in
 * ContextHolder becomes a header once and is then removed.
 */
package com.torvovia.rest.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.filters.UniqueRequestIdFilter;
import com.solsarel.util.ContextHolder;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServlet;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.MDC;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The request-id header (com.solsarel.filters.UniqueRequestIdFilter, the @WebFilter on /* of the WAR) and the
 * result-size header (ResultSetSizeFilter, the JAX-RS response filter of /api).
 */
public class HeaderFiltersTest {

	@Test
	public void eachResponseTellsItsRequestIdAndAPagedListItsResultSize() throws Exception {
		MockHttpServletResponse first = new MockHttpServletResponse();
		MockHttpServletRequest signedIn = new MockHttpServletRequest();
		signedIn.setRemoteUser("ann");
		// A MockFilterChain with no servlet only records the request and response.
		new UniqueRequestIdFilter().doFilter(signedIn, first, new MockFilterChain());
		MockHttpServletResponse second = new MockHttpServletResponse();
		// An array is used because the lambda cannot assign to local variables.
		Object[] logged = new Object[2];
		// This filter never calls next, so the empty servlet never runs. It reads the MDC while
		// UniqueRequestIdFilter is still inside its chain call.
		MockFilterChain chain = new MockFilterChain(new HttpServlet() {}, (request, response, next) -> {
			logged[0] = MDC.get("requestId");
			logged[1] = MDC.get("user");
		});
		new UniqueRequestIdFilter().doFilter(new MockHttpServletRequest(), second, chain);
		String id = first.getHeader("X-Request-ID");
		// Twelve letters or digits.
		assertTrue(id, id.matches("[A-Za-z0-9]{12}"));
		assertNotEquals(id, second.getHeader("X-Request-ID"));
		// the anonymous request after a signed-in one on the same thread logs its own id and no user
		assertEquals(second.getHeader("X-Request-ID"), logged[0]);
		assertNull(logged[1]);
		// Once doFilter returns, the id must be gone from the thread's MDC.
		assertNull(MDC.get("requestId"));
		// MockFilterChain records the request only when it is invoked, so this proves the id
		// filter passed the call on.
		assertNotNull(chain.getRequest());

		MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
		ContainerResponseContext response = (ContainerResponseContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ContainerResponseContext.class }, (proxy, method, args) -> "getHeaders".equals(method.getName()) ? headers : null);
		ContextHolder.put("resultset-size", 42);
		new ResultSetSizeFilter().filter(null, response);
		// The Integer 42 has to arrive as the String "42" for this to pass.
		assertEquals("42", headers.getFirst("resultset-size"));
		// the next response of the thread has none
		new ResultSetSizeFilter().filter(null, response);
		// The second call adds no value, so the header still holds one entry.
		assertEquals(1, headers.get("resultset-size").size());
		assertFalse(ContextHolder.getMap().containsKey("resultset-size"));
	}
}
