/*
 * Turns a bean validation failure into an HTTP 400 response whose body is a JSON object with
 * status, error and error_description fields. For RESTEasy violation exceptions it adds a
 * violations array of name and message pairs when any exist, otherwise it falls back to the
 * wrapped exception's message. Other validation exceptions contribute their own message.
 */
package com.torvovia.rest.exception;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import java.util.List;

import javax.validation.ValidationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.api.validation.ResteasyConstraintViolation;
import org.jboss.resteasy.api.validation.ResteasyViolationException;
import org.jboss.resteasy.api.validation.ViolationReport;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a {@link ValidationException} to a JSON bad request response.
 */
@Provider
public class ValidationExceptionMapper implements ExceptionMapper<ValidationException> {

    @Override
    public Response toResponse(ValidationException exception) {

        // Fields already put stay in the body if a later put throws JSONException, because the
        // catch just continues to serialization.
        JSONObject json = new JSONObject();
        try {
            json.put("status", BAD_REQUEST.getStatusCode());
            json.put("error", "validation_failed");
            json.put("error_description", "Validation of data failed!");

            if(exception instanceof ResteasyViolationException) {

                ResteasyViolationException resteasyViolationException = ResteasyViolationException.class.cast(exception);

                ViolationReport violationReport = new ViolationReport(resteasyViolationException);
                List<ResteasyConstraintViolation> violations = null;

                if(violationReport.getPropertyViolations() != null && !violationReport.getPropertyViolations().isEmpty()) {
                    violations = violationReport.getPropertyViolations();
                }
                // This check runs after the property check, so when both lists are non-empty only
                // the parameter violations reach the response.
                if(violationReport.getParameterViolations() != null && !violationReport.getParameterViolations().isEmpty()) {
                    violations = violationReport.getParameterViolations();
                }
                // When both lists are empty, error_description is replaced by the message of the
                // exception wrapped by the RESTEasy exception, if there is one.
                if(violations != null) {
                    JSONArray violationsArray = new JSONArray();
                    for(ResteasyConstraintViolation violation : violations) {
                        JSONObject violationJson = new JSONObject();
                        violationJson.put("name", violation.getPath());
                        violationJson.put("message", violation.getMessage());
                        violationsArray.put(violationJson);

                    }
                    json.put("violations", violationsArray);
                } else if(resteasyViolationException.getException() != null) {
                    json.put("error_description", resteasyViolationException.getException().getMessage());
                }
            } else {
                json.put("error_description", exception.getMessage());
            }
        } catch (JSONException e) {
            // do nothing
        }

        String jsonString = json.toString();

        // The status is 400 in every branch, and the body is the serialized string typed as
        // application/json.
        return Response
                .status(BAD_REQUEST)
                .entity(jsonString)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
