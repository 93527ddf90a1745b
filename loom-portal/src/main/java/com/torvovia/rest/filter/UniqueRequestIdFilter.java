/*
 * Tags each request with a random 12-character alphanumeric id, stored in the log4j MDC under
 * "requestId". The remote user is also stored under "user" when the request has one. The id is
 * echoed in an X-Request-ID header before the request continues down the chain.
 */
package com.torvovia.rest.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.MDC;

public class UniqueRequestIdFilter implements Filter {

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException,
			ServletException {
		// generate a unique request id
		String requestId = RandomStringUtils.randomAlphanumeric(12);
		// Log lines written on this thread while the request runs can include the id through the
		// MDC.
		MDC.put("requestId", requestId);

		if (req instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) req;
			String user = request.getRemoteUser();
			// The "user" key is written only for authenticated requests.
			if (user != null) {
				MDC.put("user", user);
			}
		}

		if (res instanceof HttpServletResponse) {
			// The header is set before the chain runs, so it is added before any downstream code
			// can commit the response.
			HttpServletResponse response = (HttpServletResponse) res;
			// set HTTP header in response (in case client is interested!)
			response.setHeader("X-Request-ID", requestId);
		}

		filterChain.doFilter(req, res);
	}
}
