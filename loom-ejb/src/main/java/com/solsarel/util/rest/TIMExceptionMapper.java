/*
 * Turns any exception that reaches the JAX-RS layer into a JSON response with a matching HTTP
 * status. toResponse first unwraps an EJB wrapper, then sends the exception to one of four
 * handlers by type. LoomException gets a body with message keys and parameters, with status 400,
 * or 406 when no transition was selected. Client errors keep their own status, access denial gives
 * 403, and everything else gives 500. The last three share createResponse for a small
 * status/error/description body.
 */
package com.solsarel.util.rest;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.exceptions.NoTransitionSelectedException;

import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Provider
public class TIMExceptionMapper implements ExceptionMapper<Exception> {
	@Override
	public Response toResponse(Exception exception) {
		// The cause replaces the wrapper so the type checks below see the real exception; a
		// wrapper without a cause is kept, so a bare EJBAccessException still reaches the 403
		// branch.
		if (exception instanceof EJBException) {
			Exception unwrappedException = ((EJBException) exception)
					.getCausedByException();
			if (unwrappedException != null) {
				exception = unwrappedException;
			}
		}
		if (exception instanceof LoomException) {
			LoomException loomException = (LoomException) exception;
			return processLoomException(loomException);
		} else if (exception instanceof ClientErrorException) {
			ClientErrorException clientErrorException = (ClientErrorException) exception;
			return processClientErrorException(clientErrorException);
		} else if (exception instanceof EJBAccessException) {
			EJBAccessException ejbAccessException = (EJBAccessException) exception;
			return processEJBAccessException(ejbAccessException);
		} else {
			return processException(exception);
		}
	}
	
	private Response processLoomException(LoomException exception) {
		// Status 400 unless the exception is a NoTransitionSelectedException.
		Response.Status status = Response.Status.BAD_REQUEST;
		JSONObject json = new JSONObject();
		try {
			// Adds the node instance's id and name, so the client can tell which step lacks a
			// chosen transition.
			if (exception instanceof NoTransitionSelectedException) {
				json.put("key", "no_transition_selected");
				json.put("ni_id", exception.getParameterValue("nodeInstance-id"));
				json.put("ni_name", exception.getParameterValue("nodeInstance-name"));
				status = Response.Status.NOT_ACCEPTABLE;
			}
			String message =  exception.getMessage();
			if (StringUtils.isNotBlank(message)) {
				// A message beginning with "msg" in any case is sent as a key and replaces the
				// "key" set above; for example, "msg.x" with parameter a=1 gives
				// {"key":"msg.x","params":{"a":1},"status":400}.
				if (message.toLowerCase().startsWith("msg")) {
					json.put("key", message);
					if (exception.getParameterNames() != null && !exception.getParameterNames().isEmpty()) {
						JSONObject params = new JSONObject();
						for (String paramName : exception.getParameterNames()) {
							params.put(paramName, exception.getParameterValue(paramName));
						}
						json.put("params", params);
					} 
				} else {
					// Other messages go out as "message"; the two mandatory cases also copy their
					// label and file-type parameters.
					if ("mandatoryException".equalsIgnoreCase(message)) {
						json.put("label", exception.getParameterValue("label"));
					} else if ("mandatoryDocumentException".equalsIgnoreCase(message)) {
						json.put("label", exception.getParameterValue("label"));
						json.put("invalidFileTypes", exception.getParameterValue("invalidFileTypes"));
						json.put("validFileTypes", exception.getParameterValue("validFileTypes"));
					}
					json.put("message", message);
				}
			}
			// The status code is repeated in the body, so clients that read only the JSON still
			// see it.
			json.put("status", status.getStatusCode());
		} catch (JSONException e) {
		} 
		String jsonString = json.toString();
		return Response.status(status).entity(jsonString).type("application/json").build();
	}
	
	private Response processClientErrorException(ClientErrorException exception) {
		// Keeps the client error's own status and reason phrase, for example 404 with "Not Found".
		return createResponse(exception, exception.getResponse().getStatusInfo().getReasonPhrase(), exception.getResponse().getStatus());
	}
	
	private Response processEJBAccessException(EJBAccessException exception) {
		return createResponse(exception, "forbidden", Response.Status.FORBIDDEN.getStatusCode());
	}
	
	private Response processException(Exception exception) {
		return createResponse(exception, "general_error", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}
	
	/**
	 * Produces a body like {"status":403,"error":"forbidden","error_description":"..."}; the
	 * description is only added for a non-null exception.
	 */
	private Response createResponse(Exception exception, String errorSimple, int status) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", status);
			json.put("error", errorSimple);
			if (exception != null) {
				json.put("error_description", exception.getMessage());
			}
		} catch (JSONException e) {
		} 
		String jsonString = json.toString();
		return Response.status(status).entity(jsonString).type("application/json").build();
	}
}
