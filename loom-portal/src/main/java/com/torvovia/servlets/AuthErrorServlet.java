package com.torvovia.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default Authentication Error Servlet.
 * Returns HTTP 400 Bad Request instead of the default 401 Unauthorized response
 * when an authorization header was sent.
 */
public class AuthErrorServlet extends HttpServlet {

	/**
	 * Serve GET.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doExecute(request, response);
	}

	/**
	 * Serve POST.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doExecute(request, response);
	}

	/**
	 * Actual method for handling http request.
	 * 
	 * @param request
	 *            The http request.
	 * @param response
	 *            The http response.
	 */
	private void doExecute(HttpServletRequest request, HttpServletResponse response) {
		// continue only if an authorization header is present
		if (request.getHeader("authorization") == null) {
			// Without an authorization header the response is left untouched, so the default 401
			// behaviour stays.
			return;
		}

		Integer statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
		String message = (String) request.getAttribute("javax.servlet.error.message");

		response.setCharacterEncoding("UTF-8");

		// A 401 is recognised either by its status code or by the "Unauthorized" message in any
		// case.
		if ((statusCode != null && statusCode.intValue() == HttpServletResponse.SC_UNAUTHORIZED)
				|| "Unauthorized".equalsIgnoreCase(message)) {
			// 400 Bad request instead of 401 Unauthorized response code
			try {
				// A failure to send the 400 is ignored, because nothing more can be written to the
				// client at that point.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Wrong username/password");
			} catch (IOException e) {
			}
		}
	}

}
