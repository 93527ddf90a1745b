/*
 * Forwards an HTTP/REST call configured on a process node to the HttpRestManager bean. execute
 * gathers the handler's configured fields into a string map, looks the bean up through JNDI from
 * the execution context, and passes it the current token with that map. Boolean settings travel as
 * "true"/"false" strings, and the sending, authentication and response handling happen inside the
 * bean. When the call throws, execute retries itself through executeOnError, which tracks nesting
 * depth in onErrorRepetition, so the retry limit depends on that counter being raised before and
 * lowered after each nested call.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.HttpRestManager;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.util.JNDIHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class HttpRestHandler implements ActionHandler {

    private static final long serialVersionUID = -6180160486392486403L;
    private static final Log logger = LogFactory.getLog(HttpRestHandler.class);

    // -------------------------------------------------------------------
    // setting default parameter for testing
    // -------------------------------------------------------------------

    private String         hostName;
    private String         templatePath;
    private String         method                         = "POST";                  // either GET or POST
    private String         getParameter;
    private String         httpBody;

    // -------------------------------------------------------------------
    // name of variable to store response in
    // -------------------------------------------------------------------

    private String         responseVariable;
    private String         user;
    private String         pass;
    private String         authMethod;
    private String         oauth_client_id;
    private String         oauth_client_secret;
    private String         oauth_token_url;
    private String         additionalFields;
    /**
     * Defaults to the JSON MIME type, application/json, unless the node configuration sets another
     * content type.
     */
    private String         contentType                    = ContentType.APPLICATION_JSON.getMimeType();
    private String         newLineReplacement;

    private Boolean        urlEncoding                    = true;
    private Boolean        contentEncodingTest            = false;                   //# fallback test, if urlEncoding does not work
    private Boolean        convertBodyToJson              = false;
    private Boolean        addNote                        = false;                   // to write in note field
    private Boolean        addAllDocuments                = false; 
    private String         addLocalDocument;

    private Boolean        logResponse                    = true;
    private Boolean        logRequest                     = true;

    // older parameter; its content is copied to httpBody if the httpBody parameter is empty/null
    @Deprecated
    private String         postParameter;

    // on fault the handler call is repeated on exception
    private int            faultTolerance                 = 1;
    /**
     * Counts retries made through executeOnError. It lives on the handler instance and is restored
     * when each retry returns, so it does not carry over between executions of the same instance.
     */
    private int            onErrorRepetition              = 0;

    /**
     * Runs execute one level deeper. The counter is raised before the nested call and lowered in
     * finally, even when the nested call throws, so each level's catch in execute sees its own
     * depth.
     */
    public void executeOnError(ExecutionContext executionContext) throws Exception {
        onErrorRepetition++;
        try {
            execute(executionContext);
        } finally {
            onErrorRepetition--;
        }
    }

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {

        // Falls back to the old parameter only when httpBody is blank. The copy is written to the
        // field, so later executions of this instance already find it in httpBody.
        if (StringUtils.isBlank(httpBody) && (!StringUtils.isBlank(postParameter))) {
            logger.warn("Calling handler with deprecated parameter 'postParameter'. Content will be copied into httpBody.");
            httpBody = postParameter;
        }
        // Keys are the names the manager reads, and the OAuth fields are renamed here, e.g.
        // oauth_client_id becomes oAuthClientId. Unset fields are stored as null values.
        Map<String, String> parameterMap = new HashMap<>();

        parameterMap.put("hostName", hostName);
        parameterMap.put("templatePath", templatePath);
        parameterMap.put("method", method);
        parameterMap.put("getParameter", getParameter);
        parameterMap.put("httpBody", httpBody);
        parameterMap.put("additionalFields", additionalFields);
        parameterMap.put("responseVariable", responseVariable);
        parameterMap.put("user", user);
        parameterMap.put("pass", pass);
        parameterMap.put("authMethod", authMethod);
        parameterMap.put("oAuthClientId", oauth_client_id);
        parameterMap.put("oAuthClientSecret", oauth_client_secret);
        parameterMap.put("oAuthTokenUrl", oauth_token_url);
        parameterMap.put("contentType", contentType);
        parameterMap.put("urlEncoding", Boolean.toString(urlEncoding));
        parameterMap.put("contentEncodingTest", Boolean.toString(contentEncodingTest));
        parameterMap.put("convertBodyToJson", Boolean.toString(convertBodyToJson));
        parameterMap.put("newLineReplacement", newLineReplacement);
        parameterMap.put("addNote", Boolean.toString(addNote));
        parameterMap.put("addAllDocuments", Boolean.toString(addAllDocuments));
        parameterMap.put("addLocalDocument", addLocalDocument);
        parameterMap.put("logResponse", Boolean.toString(logResponse));
        parameterMap.put("logRequest", Boolean.toString(logRequest));

        // The bean is fetched on every execution from the JNDI context derived from the execution
        // context; nothing is kept on the handler.
        HttpRestManager httpRestManager = JNDIHelper.getJNDIObject(HttpRestManager.class, JNDIHelper.getJNDIContext(executionContext));

        logger.info("Making HttpRestRequest via Actionhandler to " + hostName);

        // Only the manager call is covered; an exception from the lookup above propagates
        // unchanged and is never retried.
        try {
            httpRestManager.executeHandler(executionContext.getToken(), parameterMap);
        } catch (Exception e) {
            // A faultTolerance of 0 turns retries off. Any other value allows them, and the number
            // of attempts is then set by the depth check below, not by this value.
            if (faultTolerance == 0) {
                throw new GenericException(HttpRestHandler.class.getSimpleName() + ": " + "ERROR " + e.getMessage());
            } else if (onErrorRepetition > 1) {
                throw new GenericException(HttpRestHandler.class.getSimpleName() + ": " + "ERROR " + e.getMessage());
            } else {
                // The retry runs from inside this catch, so an exception it throws leaves execute
                // directly and is not caught again at this level.
                logger.error(HttpRestHandler.class.getSimpleName() + ": " + "Calling again");
                executeOnError(executionContext);
            }
        }
    }
}
