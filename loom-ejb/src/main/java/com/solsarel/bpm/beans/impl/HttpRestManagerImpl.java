package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.blog.beans.BlogManager;
import com.solsarel.bpm.beans.HttpRestManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.SharepointHelper;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.resource.beans.ResourceManager;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.resource.entities.ResourceFolder;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.oAuthHelper;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.json.JSONObject;
import org.json.XML;
import org.jsoup.helper.StringUtil;

/**
 * REST facade and process handler for outgoing HTTP calls. Every entry point merges the given
 * parameters over the defaults below.
 */
@Provider
@Stateless
@Path("/HttpRestManager")
@Produces("application/json")
@PermitAll
public class HttpRestManagerImpl implements HttpRestManager {
	private static final Log logger = LogFactory.getLog(HttpRestManager.class);
	/**
	 * For example, the default variable names become "SYS.HttpRestManager_response",
	 * "SYS.HttpRestManager_xml_response" and "SYS.HttpRestManager_status".
	 */
	private static final String RESPONSE_VARIABLE_PREFIX = "SYS." + HttpRestManager.class.getSimpleName();
	private static final String CUSTOM_VARIABLE_PARAM = "customVariables";
	private static final String AUTH_METHOD_OAUTH = "oauth";
	private static final String AUTH_METHOD_BASIC = "basic";
	private static final String TEMPLATE_JSON = ".json";
	private static final String TEMPLATE_XML = ".xml";
	private static final String MULTIPART_NAME_DOCUMENTS = "filesPart";
	private static final String MULTIPART_NAME_BODY = "bodyPart";
	private static final String ENCODING_TESTSTRING = "{\"id\": 0,\"eMailAddress\": \"tester@mail.example\",\"firstName\": \"äöü\",\"lastName\": \"ÄÖÜ ß\",\"loginName\": \"test12345678\"}";

	// Names of JSON fiels to be used in the response.
	private static final String resultField = "result";
	private static final String statusField = "status";
	private static final String msgField = "message";
	private static final String requestInfoField = "request";
	private static final String responseField = "response";
	private static final String responseXMLField = "response-xml";

	/**
	 * Default values for request processing.
	 */
	private static final String hostName = "http://localhost:8080/loom-portal/dummy/";
	private static final String method = "POST";
	private static final String authMethod = AUTH_METHOD_BASIC;
	private static final String xmlResponse = RESPONSE_VARIABLE_PREFIX + "_xml_response";
	private static final String responseVariable = RESPONSE_VARIABLE_PREFIX + "_response";
	private static final String resultErrorVariable = RESPONSE_VARIABLE_PREFIX + "_status";
	private static final String contentType = ContentType.APPLICATION_JSON.getMimeType();
	private static final String newLineReplacement = "\\\n";
	/**
	 * Flags are kept as strings and read with Boolean.parseBoolean, so any value other than
	 * "true", in any case, counts as false.
	 */
	private static final String urlEncoding = Boolean.toString(true);
	private static final String contentEncodingTest = Boolean.toString(false);
	private static final String convertBodyToJson = Boolean.toString(false);
	private static final String addNote = Boolean.toString(false);
	private static final String addAllDocuments = Boolean.toString(false);
	private static final String addLocalDocument = null; // no local document by default
	private static final String logResponse = Boolean.toString(true);
	private static final String logRequest = Boolean.toString(true);

	@EJB
	private DocumentManager documentManager;

	@EJB
	private IdentityManager identityManager;

	@EJB
	private ResourceManager resourceManager;

	@EJB
	private ResourceDAO resourceDAO;

	@EJB
	private BlogManager blogManager;

	@EJB
	private ProcessInstanceManager processInstanceManager;

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	/**
	 * Executes an http request and returns a detailed JSON response.
	 *
	 * Parameters are expected to be passed as query params.
	 */
	@Override
	@GET
	@Path("/")
	public String httpRequest(@Context UriInfo ui) {

		String res = null;
		String msg = null;
		MultivaluedMap<String, String> queryParams = ui.getQueryParameters();
		Map<String, String> parameterMap = getParameterMapFromQueryParams(queryParams);
		// no token here, variables only come from the customVariables parameter

		try {
			res = execute(null, parameterMap);
			msg = "INFO: Request successful!";
		} catch (Exception e) {
			msg = "ERROR: " + e.getMessage();
			logger.error(msg);
		}
		// Always returns the JSON wrapper, even when execution failed.
		res = getDetailedResponse(msg, res);
		return res;

	}

	/**
	 * Executes an http request and returns a detailed JSON response.
	 *
	 * Parameters for the request are configured via parameters of third-party endpoint in configuration file.
	 * Apart from the optional process instance id, query params are not used.
	 */
	@Override
	@GET
	@Path("/{endpointName}")
	public String endpointRequest(@PathParam("endpointName") String endpointName, @QueryParam("processInstanceId") Long processInstanceIdGot) {

		String msg = null;
		String res = null;

		String propName = "third-party-endpoint";
		// For example, endpoint "crm" reads the property "third-party-endpoint-crm", which must
		// hold a JSON object.
		String configuration = DefaultConfiguration.getPropertyValue(propName + "-" + endpointName);
		JSONObject jsonConfig = null;
		boolean requestAllowed = false;

		if (StringUtils.isNotBlank(configuration)) {
			jsonConfig = new JSONObject(configuration);
			// check request permission
			try {
				String access = jsonConfig.getString("access");
				// A missing "access" key makes getString throw; the catch below then opens the
				// endpoint to all users, as does a blank value.
				requestAllowed = StringUtil.isBlank(access) ? true : checkRequestPermission(access);
			} catch (Exception e) {
				logger.info("No access parameter given. Endpoint is callable by all users.");
				requestAllowed = true;
			}

			if (requestAllowed) {
				Token token = null;
				if (processInstanceIdGot != null) {
					// The root token makes the process instance's variables available and lets the
					// response be written back to them.
					token = processInstanceManager.getRootTokenByProcessInstanceID(processInstanceIdGot);
				}

				Map<String, String> parameterMap = getParameterMapFromConfiguration(jsonConfig);
				// Execute request
				try {
					res = execute(token, parameterMap);
					msg = "INFO: Request successful!";
				} catch (Exception e) {
					msg = "ERROR Executing HttpRequest: " + e.getMessage();
					logger.error(HttpRestManager.class.getSimpleName() + msg);
				}
			} else {
				msg = "ERROR: Access on endpoint '" + endpointName + "' not allowed for current user.";
				logger.error(msg);
			}
		} else {
			msg = "ERROR: Endpoint not specified in properties file.";
			logger.error(msg);
		}

		res = getDetailedResponse(msg, res);
		return res;
	}

	/**
	 * Default handler executing an http request with the given parameters merged into the default parameters.
	 *
	 * @param token
	 *            current token
	 * @param parameterMap
	 *            map of parameters overwriting the default values
	 */
	@Override
	public void executeHandler(Token token, Map<String, String> parameterMap) throws Exception {
		// execute itself does not merge defaults; direct callers must pass a complete map. Both
		// REST endpoints already merge defaults when building their maps.
		Map<String, String> allParameters = overwriteDefaultParameterMap(parameterMap);
		execute(token, allParameters);
	}

	/**
	 * Checks if a user is allowed to make a request to the current endpoint.
	 * The access option is configured in the properties file as comma separated identity expressions.
	 *
	 * @param access
	 * 			configured access rights for endpoint
	 * @return true, if current user is allowed to make the request, else false
	 */
	private boolean checkRequestPermission(String access) {
		boolean found = false;
		String[] accessExpression = access.split(",");
		User currentUser = identityManager.getCurrentUser();

		// Expressions are combined with OR and there is no early exit, so every expression is
		// resolved. Only identities of class client, group or user are considered; other classes
		// never grant access.
		for (String exp : accessExpression) {
			List<Identity> identitiesFromIdentityExpression = IdentityExpressionHelper.getIdentitiesFromIdentityExpression(exp, entityManager,
					identityManager);

			for (Identity identity : identitiesFromIdentityExpression) {
				String className = identity.getClassName().toLowerCase();
				if (StringUtils.equals(className, "client")) {
					// compare current client
					if (identityManager.getCurrentClient().getId().equals(identity.getId())) {
						found = true;
					}
				} else if (StringUtils.equals(className, "group")) {
					List<User> usersFromGroup = identityManager.getUsersByGroup(identity.getName());
					for (User user : usersFromGroup) {
						if (currentUser.getId().equals(user.getId())) {
							found = true;
						}
					}
				} else if (StringUtils.equals(className, "user")) {
					User user = (User) identity;
					if (currentUser.getId().equals(user.getId())) {
						found = true;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Create a variableMap out of parameters from token and map.
	 * There are three possible cases for the source of the parameters.
	 * One request triggered from process instance, other request triggered from endpoint and no query params.
	 *
	 * @param token
	 * 			token of the current process instance
	 * @param parameterMap
	 * 			map overwriting values from token or default map
	 * @return variableMap containing all requested parameters
	 */
	private Map<String, String> createVariableMap(Token token, Map<String, String> parameterMap) {
		// This stays null when there is no token and no customVariables; interpolation then runs
		// without variables.
		Map<String, String> variableMap = null;
		String customVariables = parameterMap.get(CUSTOM_VARIABLE_PARAM);
		if (token != null) {
			variableMap = createVariableMapPIScope(token, parameterMap);
		} else {
			// without token, variables can only come from the custom variables parameter
			if (StringUtils.isNotBlank(customVariables)) {
				variableMap = createMapFromQueryString(customVariables);
				variableMap = extendMapToVariableMap(variableMap);
			}
		}

		return variableMap;
	}

	/**
	 * Adds default parameters to map read from query string or properties
	 *
	 * @param parameterMap
	 *            Map of parameters overwriting the default values
	 * @return map with default value parameters
	 */
	private Map<String, String> overwriteDefaultParameterMap(Map<String, String> parameterMap) {
		Map<String, String> resultMap = getDefaultParameterMap();

		// Given entries override defaults, including with null, which removes the default value in
		// effect.
		for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
			resultMap.put(entry.getKey(), entry.getValue());
		}

		return resultMap;
	}

	/**
	 * Defines default parameter values.
	 *
	 * @return parameterMap with default parameter values
	 */
	private Map<String, String> getDefaultParameterMap() {
		Map<String, String> parameterMap = new HashMap<>();
		parameterMap.put("hostName", hostName);
		parameterMap.put("method", method);
		parameterMap.put("authMethod", authMethod);
		parameterMap.put("xmlResponse", xmlResponse);
		parameterMap.put("responseVariable", responseVariable);
		parameterMap.put("resultErrorVariable", resultErrorVariable);
		parameterMap.put("contentType", contentType);
		parameterMap.put("newLineReplacement", newLineReplacement);
		parameterMap.put("urlEncoding", urlEncoding);
		parameterMap.put("contentEncodingTest", contentEncodingTest);
		parameterMap.put("convertBodyToJson", convertBodyToJson);
		parameterMap.put("addNote", addNote);
		parameterMap.put("addAllDocuments", addAllDocuments);
		parameterMap.put("addLocalDocument", addLocalDocument);
		parameterMap.put("logResponse", logResponse);
		parameterMap.put("logRequest", logRequest);
		return parameterMap;
	}

	/**
	 * Maps configuration parameters to a parameter map
	 *
	 * @param jsonConfig
	 *            configuration in JSON format
	 * @return map with all given parameters from json.
	 */
	private Map<String, String> getParameterMapFromConfiguration(JSONObject jsonConfig) {
		Iterator<String> parameters = jsonConfig.keys();
		Map<String, String> parameterMap = new HashMap<>();
		while (parameters.hasNext()) {
			String key = parameters.next();
			// toString turns numbers and booleans into strings, and nested objects into JSON text.
			String value = jsonConfig.get(key).toString();
			parameterMap.put(key, value.toString());
		}

		parameterMap = overwriteDefaultParameterMap(parameterMap);

		return parameterMap;
	}

	/**
	 * Fetch all query parameters from UriInfo object
	 *
	 * @param queryParams
	 *            query parameters from URL
	 * @return map with all given query parameters.
	 */
	private Map<String, String> getParameterMapFromQueryParams(MultivaluedMap<String, String> queryParams) {
		Map<String, String> parameterMap = new HashMap<>();

		for (String key : queryParams.keySet()) {
			// Only the first value of a repeated query parameter is used.
			String queryParam = queryParams.getFirst(key);
			parameterMap.put(key, queryParam);
		}

		parameterMap = overwriteDefaultParameterMap(parameterMap);

		return parameterMap;
	}

	/**
	 * Replaces global properties/self defined parameters in all parameters.
	 *
	 * @param pMap
	 *            parameter map
	 * @param vMap
	 *            variableMap from process instance or custom variables
	 * @param token
	 *            current token
	 * @return parameterMap with interpolated parameters
	 */
	private Map<String, String> interpolateFieldsFromVariableMap(Map<String, String> pMap, Map<String, String> vMap, Token token) {
		ContextInstance ctxtInstance = null;
		if (token != null) {
			ctxtInstance = token.getProcessInstance().getContextInstance();
		}
		// loop over all entries of parameterMap to find variables/value placeholders and replace them
		for (Map.Entry<String, String> entry : pMap.entrySet()) {
			String key = entry.getKey();
			// Placeholders are replaced in place while iterating. This is safe only because put()
			// targets a key that already exists, so the map's structure never changes. Adding or
			// removing keys inside this loop would throw ConcurrentModificationException.
			String replaced = VariablesHelper.replaceVariablesFromProperties(entry.getValue(), ctxtInstance, vMap, true);
			pMap.put(key, replaced);
		}
		return pMap;
	}

	/**
	 * Loads a http template from the template path parameter.
	 *
	 * @param httpBody
	 *            body with the http request.
	 * @param templatePath
	 *            path to the template json or xml file, used in the httpRequest.
	 * @param contentType
	 *            String of the content type the template has to fit
	 * @return String with content of template file or http request from param.
	 */
	private String loadRequestBody(String httpBody, String templatePath, String contentType) {
		String requestBody = httpBody;
		if (StringUtils.isBlank(httpBody) && StringUtils.isNotBlank(templatePath)) {
			logger.info("No httpBody given, loading template from " + templatePath);
			try {
				// The extension must match the content type's suffix: ".json" with
				// "application/json", or ".xml" with "text/xml". The path is split on '/' and
				// resolved under the current client's resource folder.
				boolean fileFitsContent = templatePath.endsWith(TEMPLATE_JSON) && contentType.endsWith("json");
				fileFitsContent |= templatePath.endsWith(TEMPLATE_XML) && contentType.endsWith("xml");

				if (!fileFitsContent) {
					throw new GenericException("Template is not .json or .xml or does not fit specified content type.");
				}

				ResourceFolder rootFolder = identityManager.getCurrentClient().getResourceFolder();
				Resource templateFile = resourceDAO.lookup(rootFolder, templatePath.split("/"));
				byte[] fileContent = templateFile.getContent();
				requestBody = new String(fileContent, "UTF-8");
			} catch (Exception e) {
				throw new GenericException(" ERROR: Failed to load template: " + e.getMessage());
			}
		}
		return requestBody;
	}

	/**
	 * Executes a http request.
	 *
	 * @param token
	 *            current token
	 * @param pMap
	 *            parameters of the request
	 * @return String with response of the rest request
	 * @throws Exception
	 *             if the request could not be executed
	 */

	@Override
	public String execute(Token token, Map<String, String> pMap) throws Exception {
		String res = null;

		// create variableMap
		Map<String, String> variableMap = createVariableMap(token, pMap);
		// loop over all entries of parameterMap to find variables/value placeholders and replace them
		pMap = interpolateFieldsFromVariableMap(pMap, variableMap, token);

		String httpBody = pMap.get("httpBody");
		String templatePath = pMap.get("templatePath");
		String method = pMap.get("method");
		String responseVariable = pMap.get("responseVariable");

		String oAuthTokenUrl = pMap.get("oAuthTokenUrl");
		String oAuthClientId = pMap.get("oAuthClientId");
		String oAuthClientSecret = pMap.get("oAuthClientSecret");
		String user = pMap.get("user");
		String pass = pMap.get("pass");
		String hostName = pMap.get("hostName");
		String getParameter = pMap.get("getParameter");
		boolean urlEncoding = Boolean.parseBoolean(pMap.get("urlEncoding"));
		boolean convertBodyToJson = Boolean.parseBoolean(pMap.get("convertBodyToJson"));
		boolean contentEncodingTest = Boolean.parseBoolean(pMap.get("contentEncodingTest"));
		String newLineReplacement = pMap.get("newLineReplacement");
		String contentType = pMap.get("contentType");
		boolean addAllDocuments = Boolean.parseBoolean(pMap.get("addAllDocuments"));
		String addLocalDocument = pMap.get("addLocalDocument");

		boolean logResponse = Boolean.parseBoolean(pMap.get("logResponse"));
		boolean logRequest = Boolean.parseBoolean(pMap.get("logRequest"));
		boolean addNote = Boolean.parseBoolean(pMap.get("addNote"));
		String xmlResponse = pMap.get("xmlResponse");
		String resultErrorVariable = pMap.get("resultErrorVariable");
		String authMethod = pMap.get("authMethod");
		String additionalFields = convertAdditionalFields(pMap.get("additionalFields"));

		// load request body
		httpBody = loadRequestBody(httpBody, templatePath, contentType);

		ResponseHandler<String> handler = createResponseHandler(token, responseVariable, oAuthTokenUrl, oAuthClientId, oAuthClientSecret, user, pass,
				additionalFields, logResponse, addNote, xmlResponse, resultErrorVariable, authMethod);

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		// The interceptor runs on every request sent through this client and adds the
		// authentication and request logging.
		httpClientBuilder.addInterceptorLast(createRequestInterceptor(oAuthTokenUrl, oAuthClientId, oAuthClientSecret, user, pass, additionalFields, logRequest, authMethod));
		CloseableHttpClient client = httpClientBuilder.build();

		String finalUrl = getFinalUrl(hostName, getParameter, urlEncoding);
		HttpRequestBase httpMethod = getRequestMethod(finalUrl, method);
		logger.info("http " + method + " call to: " + finalUrl);

		String data = createDataFromBody(variableMap, token, httpBody, convertBodyToJson, contentEncodingTest, newLineReplacement);

		try {
			HttpEntity httpEntity = createHttpEntity(httpMethod, method, data, token, addAllDocuments, addLocalDocument, contentType);
			if (httpEntity != null) {
				// Only entity-enclosing methods (POST, PUT, PATCH) carry a body; for the others it
				// is dropped with a log line.
				if (HttpEntityEnclosingRequestBase.class.isAssignableFrom(httpMethod.getClass())) {
					((HttpEntityEnclosingRequestBase) httpMethod).setEntity(httpEntity);
				} else {
					logger.info("httpBody cannot be used with http Method: " + method);
				}
			}
			res = client.execute(httpMethod, handler);
		} catch (Exception e) {
			// The body is logged only on failure, to help diagnose it; the cause is reduced to its
			// message.
			if (StringUtils.isNotBlank(data)) {
				logger.info("httpBody request: " + data);
			}
			throw new GenericException(e.getMessage());
		}
		return res;
	}

	/****************
	 * All supporting functions
	 *****************/

	/**
	 * Creates a variableMap from the process instance context instance.
	 *
	 * Adds existing variables to map and sets response-variables to empty string.
	 *
	 * @param token
	 * 			current token
	 * @param pMap
	 * 			map with properties (mainly set variables)
	 * @return map with current values of process instance
	 */
	private Map<String, String> createVariableMapPIScope(Token token, Map<String, String> pMap) {
		String responseVariable = pMap.get("responseVariable");
		String xmlResponse = pMap.get("xmlResponse");
		String resultErrorVariable = pMap.get("resultErrorVariable");

		Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(token);
		ContextInstance ctxtInstance = token.getProcessInstance().getContextInstance();

		if (StringUtils.isNotBlank(responseVariable)) {
			// The variable map was filled before this reset, so it still holds the previous
			// response values. responseVariable is reset only when set, whereas xmlResponse and
			// resultErrorVariable are always reset. After a failed request the error variable
			// therefore stays empty instead of "success".
			ctxtInstance.setVariable(responseVariable, "");
		}

		ctxtInstance.setVariable(xmlResponse, "");
		ctxtInstance.setVariable(resultErrorVariable, "");
		return variablesMap;
	}

	/**
	 * Creates a variableMap from a String in format [key1=val1;key2=val2;key3=val3]
	 *
	 * @param queryString
	 * 			String with formatting specified above
	 * @return map with values
	 */
	private Map<String, String> createMapFromQueryString(String queryString) {
		Map<String, String> vMap = new HashMap<String, String>();

		if (queryString.startsWith("[") && queryString.endsWith("]")) {
			String queryParam = queryString.substring(1, queryString.length() - 1);
			String[] keyValPairs = queryParam.split(";");

			for (String pair : keyValPairs) {
				// The limit of 2 keeps '=' inside values. For example, "[a=1;b=x=y;c]" gives {a=1,
				// b=x=y, c=""}, and a repeated key keeps its last value.
				String[] keyVal = pair.split("=", 2);
				String key = keyVal[0];
				String val = keyVal.length >= 2 ? keyVal[1] : "";
				vMap.put(key, val);
			}

			return vMap;
		} else {
			throw new GenericException(
							HttpRestManager.class.getSimpleName() + ": ERROR parsing the given " + CUSTOM_VARIABLE_PARAM + " parameters. Please provide the parameter in the following format: " + CUSTOM_VARIABLE_PARAM + "=[key1=val1;key2=val2]");
		}
	}

	/**
	 * Extends the keyset of a given map with a "${}" for variablesMap processing.
	 *
	 * @param map
	 * 			map with key value pairs
	 * @return extendedMap with format: [${key1}=val1]
	 */
	private Map<String, String> extendMapToVariableMap(Map<String, String> map) {
		Map<String, String> vMap = new HashMap<String, String>();

		for (Map.Entry<String, String> entry : map.entrySet()) {
			// For example, {name=Bob} becomes {"${name}"=Bob}, matching the placeholder syntax
			// used in bodies and parameters.
			String key = "${" + entry.getKey() + "}";
			vMap.put(key, entry.getValue());
		}
		return vMap;
	}

	/**
	 * Converts the additional fields string to JSONObject and to String.
	 *
	 * @param additionalFields
	 *            string containing additional fields or empty string
	 * @return additional fields as JSONObject String
	 */
	private String convertAdditionalFields(String additionalFields) {
		String res = null;

		if (StringUtils.isNotBlank(additionalFields)) {

			JSONObject addFields = new JSONObject();
			// Accepts either the bracket list format or JSON object text. Values are then
			// converted to strings and filled from properties only, without process variables.
			if (additionalFields.startsWith("[") && additionalFields.endsWith("]")) {
				Map<String, String> addFieldsMap = createMapFromQueryString(additionalFields);
				for (Map.Entry<String, String> entry : addFieldsMap.entrySet()) {
					addFields.put(entry.getKey(), entry.getValue());
				}
				res = addFields.toString();
			} else {
				addFields = new JSONObject(additionalFields);
			}

			// replace values with properties
			Iterator<String> fields = addFields.keys();
			while (fields.hasNext()) {
				String field = fields.next();
				String value = addFields.get(field).toString();
				addFields.put(field, VariablesHelper.replaceVariablesFromProperties(value, null, null, null, false));
			}
			res = addFields.toString();
		}

		return res;
	}

	/**
	 * Creates responseHandler to handle Status Code and parse response.
	 *
	 * @param token
	 * 			current token
	 * @param responseVariable
	 * 			name of response variable in pi context instance
	 * @param oAuthTokenUrl
	 * 			address to oAuth endpoint
	 * @param oAuthClientId
	 * 			client id for oAuth authentication
	 * @param oAuthClientSecret
	 * 			client password for oAuth authentication
	 * @param user
	 * 			user name for basic authentication (oAuth by user/password)
	 * @param pass
	 * 			password for user
	 * @param additionalFields
	 * 			additional fields for request
	 * @param logResponse
	 * 			flag if response should be logged or not
	 * @param addNote
	 * 			flag if note should be created from response
	 * @param xmlResponse
	 * 			name of xml response variable in pi context instance
	 * @param resultErrorVariable
	 * 			name of error variable in pi context instance
	 * @param authMethod
	 * 			name of authentication method
	 * @return responseHandler to handle responses
	 */
	private ResponseHandler<String> createResponseHandler(Token token, String responseVariable, String oAuthTokenUrl, String oAuthClientId, String oAuthClientSecret,
					String user, String pass, String additionalFields, boolean logResponse, boolean addNote, String xmlResponse, String resultErrorVariable, String authMethod) {

		ResponseHandler<String> handler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
				JSONObject requestResponse = new JSONObject();
				requestResponse.put(statusField, response.getStatusLine().getStatusCode());

				String responseStr = "";
				if (response.getEntity() != null) {
					// The body is always decoded as UTF-8, whatever charset the response declares.
					responseStr = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
				}

				// Log the response
				if (logResponse) {
					HeadLogger.log(response);
					logger.info("\n" + responseStr);
				}

				// responses without body or content type header are treated like non-JSON content
				String responseContent = "";
				if (response.getEntity() != null && response.getEntity().getContentType() != null) {
					responseContent = response.getEntity().getContentType().getValue();
				}
				String originalResponse = null;
				// Only the media type is compared, so "application/json; charset=UTF-8" counts as
				// JSON. Anything else, including a missing entity or content type, is run through
				// the XML conversion.
				if (responseContent.split(";")[0].trim().equalsIgnoreCase(ContentType.APPLICATION_JSON.getMimeType())) {
					// A JSON body must be an object; an array or invalid text makes JSONObject
					// throw.
					requestResponse.put(responseField, new JSONObject(responseStr));
					requestResponse.put(responseXMLField, "none");
				} else {
					originalResponse = responseStr;
					JSONObject jsonResponse = XML.toJSONObject(responseStr);
					requestResponse.put(responseField, jsonResponse);
					requestResponse.put(responseXMLField, originalResponse);
				}

				// Only 200 to 207 count as success; every other status throws, so execute reports
				// failure.
				if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 207) {

					requestResponse.put(resultField, "success");
					if (token != null) {
						// Put response content in varibale and blog
						ProcessInstance pi = token.getProcessInstance();
						if (addNote) {
							blogManager.createBlogArticle(pi.getParentFolder().getId(), responseStr);
						}
						// The XML variable is written only when a response variable is configured
						// and the response was not JSON. Without a token, no process variables are
						// written at all.
						if (StringUtils.isNotBlank(responseVariable)) {
							// write response to process instance
							pi.getContextInstance().setVariable(responseVariable, responseStr);
							// write xml reponse to process instance (if available)
							if (StringUtils.isNotBlank(originalResponse)) {
								pi.getContextInstance().setVariable(xmlResponse, originalResponse);
							}
						}
						pi.getContextInstance().setVariable(resultErrorVariable, "success");
					}
					// OAuth failure error
				} else if (authMethod.toLowerCase().equalsIgnoreCase(AUTH_METHOD_OAUTH) && (response.getStatusLine().getStatusCode() == 401 || response.getStatusLine().getStatusCode() == 403)) {
					try {
						// Try to refresh Token now
						oAuthHelper.refreshOAuthAccessToken(oAuthTokenUrl, oAuthClientId, oAuthClientSecret, user, pass, additionalFields);
						throw new ClientProtocolException("Bad Status Code:  " + response.getStatusLine().getStatusCode() + " - " + responseStr);
					} catch (UnirestException e) {
						throw new ClientProtocolException(e.getMessage());
					}
				} else {
					throw new ClientProtocolException("Bad Status Code:  " + response.getStatusLine().getStatusCode() + " - " + responseStr);
				}

				// Indented with 4 spaces. getDetailedResponse parses this string back into JSON.
				return requestResponse.toString(4);
			}
		};

		return handler;
	}

	/**
	 * Interceptor to possibly add request authentication and log options
	 *
	 * @param oAuthTokenUrl
	 * 			oauth token url
	 * @param oAuthClientId
	 * 			oauth client id
	 * @param oAuthClientSecret
	 * 			oauth client secret
	 * @param user
	 * 			username for basic oauth flow
	 * @param pass
	 * 			password for basic oauth flow
	 * @param additionalFields
	 * 			additional Fields as String to be added to oauth request
	 * @param logRequest
	 * 			flag if request should logged to console
	 * @param authMethod
	 * 			auth method used in this request.
	 * @return http-Interceptor
	 */
	private HttpRequestInterceptor createRequestInterceptor(String oAuthTokenUrl, String oAuthClientId, String oAuthClientSecret, String user, String pass, String additionalFields, boolean logRequest, String authMethod) {
		return new HttpRequestInterceptor() {
			@Override
			public void process(final HttpRequest request, final HttpContext context) throws ClientProtocolException, IOException {

				String accessToken;
				// Authentication headers are added only when user is non-blank, even for OAuth. An
				// unknown authMethod adds no header. OAuth uses setHeader, replacing any existing
				// Authorization header, and fetches a token on every request the client sends.
				if (StringUtils.isNotBlank(user)) {
					switch (authMethod.toLowerCase()) {
						case AUTH_METHOD_BASIC:
							// Basic Authentication: USER:PASS --> base64
							System.out.println(user + " pass is set: " + StringUtils.isNotBlank(pass));
							request.addHeader("Authorization", BasicScheme
									.authenticate(new UsernamePasswordCredentials(user, pass),
											"UTF-8"));
							break;
						case AUTH_METHOD_OAUTH:
							// request accessToken
							try {
								accessToken = oAuthHelper.getOAuthAccessToken(oAuthTokenUrl, oAuthClientId, oAuthClientSecret, user, pass, additionalFields);
								// Authetication Header
								request.setHeader("Authorization", "Bearer " + accessToken);
							} catch (UnirestException e) {
								throw new ClientProtocolException(e.getMessage());
							}
							break;
						default:
							break;
					}
				}
				// Log the request
				if (logRequest) {
					HeadLogger.log(request);
				}
			}
		};
	}

	/**
	 * Create the request URL from hostName and getParameter and uses urlEncoding if specified in configuration.
	 *
	 * @param hostName
	 * 			url to request
	 * @param getParameter
	 * 			get parameter in format param1=val1&param2=val2
	 * @param urlEncoding
	 * 			flag if urlEncoding should be used (only for special characters)
	 * @return request url with get parameter
	 */
	private String getFinalUrl(String hostName, String getParameter, boolean urlEncoding) {
		String finalUrl = hostName;
		if (StringUtils.isNotBlank(getParameter)) {
			finalUrl += "?" + getParameter;
		}

		// URI-Encode the URL if requested
		if (urlEncoding) {
			try {
				URL url = new URL(finalUrl);
				// Encode Url to UrI
				URI uri;
				// The multi-argument URI constructor quotes illegal characters and always quotes
				// '%'. For example, "?q=ä b" becomes "?q=%C3%A4%20b", but an already encoded "%20"
				// becomes "%2520". Set urlEncoding to false for pre-encoded parameters.
				uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
				// ASCII Only String for request. (no special decimal characters)
				finalUrl = uri.toASCIIString();
			} catch (MalformedURLException | URISyntaxException e) {
				// If the URL cannot be parsed, the error is only printed and the unencoded URL is
				// used.
				e.printStackTrace();
			}
		}
		return finalUrl;
	}

	/**
	 * Creates request method to given url
	 *
	 * @param finalUrl
	 * 			url of request
	 * @param method
	 * 			name of request method
	 * @return HttpRequestBase to use in client execution
	 */
	private HttpRequestBase getRequestMethod(String finalUrl, String method) {
		HttpRequestBase httpMethod = null;

		// Any other method name leaves this null.
		switch (method.toLowerCase()) {
			case "delete":
				httpMethod = new HttpDelete(finalUrl);
				break;
			case "get":
				httpMethod = new HttpGet(finalUrl);
				break;
			case "head":
				httpMethod = new HttpHead(finalUrl);
				break;
			case "options":
				httpMethod = new HttpOptions(finalUrl);
				break;
			case "patch":
				httpMethod = new HttpPatch(finalUrl);
				break;
			case "post":
				httpMethod = new HttpPost(finalUrl);
				break;
			case "put":
				httpMethod = new HttpPut(finalUrl);
				break;
			default:
				break;
		}

		return httpMethod;
	}

	/**
	 * Creates a HTTP Entity out of given information.
	 *
	 * Supports string body and multipart body with attached documents and body
	 * @param httpMethod
	 * 			used request method to set body in entity
	 * @param method
	 * 			string with name of request type
	 * @param data
	 * 			string body
	 * @param token
	 * 			current token
	 * @param addAllDocuments
	 * 			should all process instance documents be included in request
	 * @param addLocalDocument
	 * 			local document to be included in request
	 * @param contentType
	 * 			content type of request
	 * @return http entity
	 * @throws IOException
	 * 			error creating request
	 * @throws Exception
	 * 			error fetching document content
	 */
	private HttpEntity createHttpEntity(HttpRequestBase httpMethod, String method, String data, Token token, boolean addAllDocuments, String addLocalDocument, String contentType) throws IOException, Exception {
		HttpEntity httpEntity = null;

		// Only PUT can produce a multipart body, and only when the process instance has documents
		// attached. In every other case the body is sent as a UTF-8 string entity. Without a
		// token, PUT always takes the string path.
		if (!method.equalsIgnoreCase("put")) {
			if (data != null) {
				httpEntity = new StringEntity(data, "UTF-8");
				httpMethod.addHeader("Content-Type", contentType);
			}
		} else {
			// check for attached Documents / attach multipart Document
			List<Document> attachedDocuments = null;
			boolean hasDocumentsAttached = false;
			// fetch Documents from token
			if (token != null) {
				Long piId = token.getProcessInstance().getId();
				attachedDocuments = this.documentManager.getDocumentsByEntity(ProcessInstance.class.getName(), piId);
				hasDocumentsAttached = !attachedDocuments.isEmpty();
			}

			if (hasDocumentsAttached) {
				List<Document> iterList = new ArrayList<Document>(attachedDocuments);

				// create multipart HTTP-Entitiy
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				// addAllDocuments takes precedence, so addLocalDocument is ignored when it is
				// true. If documents exist but neither option applies, the multipart entity holds
				// only the body part.
				if (addAllDocuments) {
					// put all Documents into entity
					String strDmsProps = DefaultConfiguration.getPropertyValue("dms-provider");
					for (Document doc : iterList) {
						byte[] fileBytes = null;
						if (!"sharepoint".equalsIgnoreCase(strDmsProps)) {
							// fetch from system
							Long idDocument = doc.getId();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							this.documentManager.getDocumentContent(idDocument, bos);
							fileBytes = bos.toByteArray();
						} else {
							// fetch from Sharepoint by document name and process definition / instance folder
							String pdName = token.getProcessInstance().getProcessDefinition().getName();
							String piName = token.getProcessInstance().getName();
							String pdpiFolder = pdName + "/" + piName;
							fileBytes = SharepointHelper.downloadDocument(doc.getName(), pdpiFolder);
						}

						// full file and meta data to entity
						ContentBody cd = new ByteArrayBody(fileBytes, doc.getName());
						builder.addPart(MULTIPART_NAME_DOCUMENTS, cd);
					}
				} else
				// check if a local file should be added
				if (StringUtils.isNotBlank(addLocalDocument)) {
					// addLocalDocument is a path on the server's file system, resolved relative to
					// the server's working directory when not absolute.
					File file = new File(addLocalDocument);
					// file to entity
					FileBody fileBody = new FileBody(file, ContentType.DEFAULT_BINARY);
					builder.addPart(MULTIPART_NAME_DOCUMENTS, fileBody);
				}
				// add request body
				if (data != null) {
					// ContentType.create rejects values containing ';'. For multipart bodies,
					// contentType must be a bare MIME type such as "application/json", without a
					// charset parameter.
					builder.addTextBody(MULTIPART_NAME_BODY, data, ContentType.create(contentType));
				}
				httpEntity = builder.build();
			} else if (data != null) {
				httpEntity = new StringEntity(data, "UTF-8");
				httpMethod.addHeader("Content-Type", contentType);
			}
		}

		return httpEntity;
	}

	/**
	 * Replace variables in body from process instance context and convert if
	 * requested
	 *
	 * @param variablesMap
	 * 			variableMap with placeholders to interpolate
	 * @param token
	 * 			current token
	 * @param httpBody
	 * 			http body template/content
	 * @param convertBodyToJson
	 * 			flag if body should be converted to json
	 * @param contentEncodingTest
	 * 			flag to check encoding of requests
	 * @param newLineReplacement
	 * 			placeholder for line breaks in body
	 * @return body with interpolated variables
	 */
	private String createDataFromBody(Map<String, String> variablesMap, Token token, String httpBody, boolean convertBodyToJson, boolean contentEncodingTest, String newLineReplacement) {
		String data = null;
		if (StringUtils.isNotBlank(httpBody)) {
			ContextInstance ctxtInstance = null;
			if (token != null) {
				ctxtInstance = token.getProcessInstance().getContextInstance();
			}

			// in case the httpBody relates to a property
			if (httpBody.trim().startsWith("${")) {
				httpBody = VariablesHelper.replaceVariablesFromProperties(httpBody, variablesMap, ctxtInstance, false);
			}

			// del \n in body
			httpBody = httpBody.replaceAll("\n", " ");

			// replace Placeholder with current Variables from PI-Scope
			data = VariablesHelper.replaceVariablesFromProperties(httpBody, ctxtInstance, variablesMap);
			if (convertBodyToJson) {
				// if there is a &, there is more than one key/value given. So let's convert it to json
				String[] dataArray = data.split("&");
				JSONObject jsonObject = new JSONObject();
				for (String param : dataArray) {
					String[] split = param.split("=", 2);
					String key = split.length >= 1 ? split[0] : "";
					String val = split.length >= 2 ? split[1] : "";
					jsonObject.put(key, val);
				}
				data = jsonObject.toString();
			}
			// Check Encoding if wanted
			if (contentEncodingTest) {
				// This discards the interpolated body and sends the fixed umlaut test string
				// instead.
				data = ENCODING_TESTSTRING;
			} else {
				// Replace \r
				data = data.replaceAll("\r", "");
				// Replace new lineBreaks with replacement character
				if (!"false".equalsIgnoreCase(newLineReplacement)) {
					data = data.replaceAll("\n", newLineReplacement);
				}
			}
		}
		return data;
	}

	/**
	 * Prepares the detailed JSON output of a request.
	 *
	 * @param message
	 * 			to add for detail response
	 * @param requestResponse
	 * 			result from request
	 * @return json string with result message and detailed request response
	 */
	private String getDetailedResponse(String message, String requestResponse) {
		// Detailed output from the response
		JSONObject managerResponse = new JSONObject();

		// Null means execute threw or never ran, so the result is reported as a 400 "bad request"
		// regardless of the remote status.
		if (requestResponse != null) {
			JSONObject resJson = new JSONObject(requestResponse);
			managerResponse.put(resultField, resJson.get(resultField));
			managerResponse.put(requestInfoField, "success");
			managerResponse.put(statusField, resJson.get(statusField));
			managerResponse.put(msgField, message);
			managerResponse.put(responseField, resJson.get(responseField));
			// getString works here because the handler always fills response-xml, with "none" for
			// JSON responses. The result, status and response fields must likewise always be set
			// by the handler, or this parse fails.
			managerResponse.put(responseXMLField, resJson.getString(responseXMLField));
		} else {
			managerResponse.put(resultField, "bad request");
			// Stored as a string, while the success path keeps the numeric status from the
			// handler.
			managerResponse.put(statusField, "400");
			managerResponse.put(requestInfoField, "error");
			managerResponse.put(msgField, message);
		}
		return managerResponse.toString(2);
	}

	/**
	 * Helper class for logging http request and response.
	 */
	private static final class HeadLogger {

		public static void log(final Object obj) {
			Header[] headers;
			// Anything that is not an HttpRequest is cast to HttpResponse, so only those two types
			// may be passed.
			if (obj instanceof HttpRequest) {
				logger.info("*** Request headers ***");
				headers = ((HttpRequest) obj).getAllHeaders();
			} else {
				logger.info("HTTP Status: " + ((HttpResponse) obj).getStatusLine().getStatusCode());
				logger.info("*** Response headers ***");
				headers = ((HttpResponse) obj).getAllHeaders();
			}

			for (Header header : headers) {
				// credentials must not end up in the log
				if ("Authorization".equalsIgnoreCase(header.getName())) {
					logger.info(header.getName() + ": ***");
				} else {
					logger.info(header);
				}
			}
			logger.info("***********************");
		}

	}
}
