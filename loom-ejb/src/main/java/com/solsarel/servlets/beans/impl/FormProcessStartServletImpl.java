/*
 * Starts a workflow process instance from a submitted form and then hands the same request on to
 * the document upload. doStartProcessInstance reads name/value pairs from a JSON request body or
 * from request attributes. It separates control keys (process definition, naming fields,
 * separator, mandant, forward, schedule) from form values and asks ProcessInstanceManager to
 * create an instance of the latest definition with that name. It then calls DMSManager.doUpload
 * with the new instance stored as request attributes, and redirects either to a per-mandant
 * response page or to a forward address that isForwardToThisHost accepts.
 * generateProcessInstanceName builds the instance name recursively from the chosen form fields.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DMSManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.servlets.beans.FormProcessStartServlet;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class FormProcessStartServletImpl.
 * <p>
 * This class helps to process start form submit actions
 * </p>
 */
@Stateless
@Interceptors(LicenseInterceptor.class)
public class FormProcessStartServletImpl implements FormProcessStartServlet {

	private static final long serialVersionUID = 1L;

	private Log logger = LogFactory.getLog(this.getClass());

	@EJB
	private GenericEntityManager genericEntityManager;

	@EJB
	private ProcessInstanceManager processInstanceManager;

	@EJB
	private ProcessDefinitionManager processDefinitionManager;

	@EJB
	private DocumentManager documentManager;

	@EJB
	private DMSManager dmsManager;

	/**
	 * Holds the servlet given through setHttpServlet and returned by getHttpServlet.
	 */
	public HttpServlet httpServlet;

	/**
	 * Starts a process instance from the submitted form or JSON values.
	 * 
	 * @param httpServletRequestGot
	 *            the http servlet request
	 * @param httpServletResponseGot
	 *            the http servlet response
	 * @throws ServletException
	 *             the servlet exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	public void doStartProcessInstance(HttpServletRequest httpServletRequestGot,
			HttpServletResponse httpServletResponseGot)
					throws ServletException, IOException {
		String strDefaultOutput = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>Formular Upload</title></head><body><table border=\"0\" id=\"result\" width=\"800\" cellspacing=\"0\" cellpadding=\"3\" style=\"font-family:Arial,sans-serif;\"><tr><td colspan=\"4\" width=\"200\" style=\"border-style: solid;  border-width: 1px; border-spacing:10px\"></td></tr><tr> <td colspan=\"4\" width=\"800\" style=\"border: solid 1px;padding:15px 15px 15px 15px;\"><b>Das Formular wurde versendet und erfolgreich verarbeitet. Vielen Dank.</b></td></tr></table></body></html>";
		// Mandant used in the redirect path when the request carries no mandant key.
		String strMandant = "super";
		String strForward = null;
		// Switched to response_error.htm by either catch block below.
		String strResponseFilename = "response_success.htm";
		String strErrorMessage = "";
		String strScheduledStart = "";
		String strScheduledEnd = "";
		// Receives only String values that were not consumed as control keys; description lands
		// both here and in the instance description.
		Map<String, String> formularValues = new HashMap<String, String>();
		String strProcessDefinitionName = null;
		String strNamingFields = "";
		String strSeparator = "";
		String strProcessInstanceDescription = null;
		
		HashMap<String, Object> parameters = new HashMap<>();
		// Only the media type before any ';' is compared, case-insensitively, so
		// "application/json; charset=UTF-8" matches; a missing content type gives null and falls
		// to the attribute branch.
		if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(StringUtils.trim(StringUtils.substringBefore(httpServletRequestGot.getContentType(), ";")))) {
			
			// Must run before getReader so the body is decoded as UTF-8.
			httpServletRequestGot.setCharacterEncoding(StandardCharsets.UTF_8.name());
			
			// Both paths are dot-separated and come from the query string, not from the body.
			String jsonRootPath = httpServletRequestGot.getParameter("jsonRootPath");
			String jsonValuePath = httpServletRequestGot.getParameter("jsonValuePath");
			
			JSONObject jsonObject = null;
			StringBuffer jb = new StringBuffer();
      String line = null;
      try {
      	BufferedReader reader = httpServletRequestGot.getReader();
        // Lines are joined without separators before parsing.
        while ((line = reader.readLine()) != null) {
      		jb.append(line);
        }
      } catch (Exception e) { }
      
      try {
      	// A body that is not a JSON object ends the method with an IOException, before any
      	// instance is created.
      	jsonObject = new JSONObject(jb.toString());
      	logger.debug(jb.toString());
      } catch (JSONException e) {
        // crash and burn
        throw new IOException("Error parsing JSON request string");
      }
      
      if (jsonRootPath != null) {
      // Example: jsonRootPath "data.form" descends to body.data.form; a step that is missing or
      // not an object throws JSONException out of the method.
      String [] jsonRootPathSteps = jsonRootPath.split("\\.");
      for(int i=0; i<jsonRootPathSteps.length;i++) {
      	 jsonObject = jsonObject.getJSONObject(jsonRootPathSteps[i]);
      }
      }
      // The top-level keys of the selected object become parameter names.
      String[] jsonParameters = JSONObject.getNames(jsonObject);
      for (String strParameterName : jsonParameters) {
      	try {
      		String finalValue = null;
      		JSONObject jsonValueObject = jsonObject;
      		// Example: jsonValuePath "value" with {"city":{"value":"Bonn"}} maps city to Bonn;
      		// with "a.b" it descends into city.a and reads string b.
      		if (jsonValuePath != null) {
      			String [] jsonValuePathStep = jsonValuePath.split("\\.");
      			 jsonValueObject = jsonValueObject.getJSONObject(strParameterName);
      			 for(int i=0; i<jsonValuePathStep.length;i++) {
       				 
       				 if (i<(jsonValuePathStep.length - 1)) {
       					jsonValueObject = jsonValueObject.getJSONObject(jsonValuePathStep[i]);
       				} else {
       					// Only the last path step is read as a string; all earlier steps must be
       					// objects.
       					finalValue = jsonValueObject.getString(jsonValuePathStep[i]);
       				}
       			 }
      		
      		} else {
      			finalValue =  jsonValueObject.getString(strParameterName);
      		}
      		parameters.put(strParameterName, finalValue);
      	} catch (JSONException e) {
      		// Fehlerprotokolierung und gegebenenfalls Fehlerbehandlung, falls eine der benötigten Eigenschaften nicht vorhanden ist
      		logger.warn("error while fetching single property " + e.getMessage());
      	}
      }            
		} else {
			
			// Outside JSON, values are taken from request attributes, not request parameters, so
			// they must already be set on the request before this method runs.
			Enumeration<String> attrs = httpServletRequestGot.getAttributeNames();
			while (attrs.hasMoreElements()) {
				String strParameterName = attrs.nextElement();
				if (StringUtils.isNotBlank(strParameterName)) {
					parameters.put(strParameterName, httpServletRequestGot.getAttribute(strParameterName));
				}
			}
		}
		for (String strParameterName : parameters.keySet()) {
			Object parameterValue = parameters.get(strParameterName);
			boolean processVariable = true;
			// Values of any other type are neither control values nor form values and are dropped
			// here.
			if (parameterValue != null && String.class.equals(parameterValue.getClass())) {
				String strParameterValue = (String) parameterValue;
				// Key matching ignores case; a control key is kept out of the form values by
				// clearing processVariable.
				if ("processdefinition".equalsIgnoreCase(strParameterName)) {
					strProcessDefinitionName = strParameterValue.trim();
					processVariable = false;
				}
				if ("description".equalsIgnoreCase(strParameterName)) {
					strProcessInstanceDescription = strParameterValue.trim();
					processVariable = true;
				}
				if ("namingfields".equalsIgnoreCase(strParameterName)) {
					strNamingFields = strParameterValue.trim();
					processVariable = false;
				}
				if ("separator".equalsIgnoreCase(strParameterName)) {
					// Not trimmed, so a separator such as " - " keeps its spaces.
					strSeparator = strParameterValue;
					processVariable = false;
				}
				if ("mandant".equalsIgnoreCase(strParameterName)) {
					strMandant = strParameterValue.trim();
					processVariable = false;
				}
				if ("forward".equalsIgnoreCase(strParameterName)) {
					strForward = strParameterValue.trim();
					processVariable = false;
				}
				if ("scheduledStart".equalsIgnoreCase(strParameterName)) {
					strScheduledStart = strParameterValue.trim();
					processVariable = false;
				}
				if ("scheduledEnd".equalsIgnoreCase(strParameterName)) {
					strScheduledEnd = strParameterValue.trim();
					processVariable = false;
				}
				if (processVariable) {
					formularValues.put(strParameterName, strParameterValue);
				}
			}
		}
		// If no definition is found, the processDefinition.getName() call in the try block throws
		// NullPointerException, which the first catch turns into the "not found" error.
		ProcessDefinition processDefinition = processDefinitionManager.findLatestProcessDefinitionByNameNoInterception(strProcessDefinitionName);
		try {
			WSEntity wsProcessInstance = new WSEntity();
			String strProcessInstanceName = generateProcessInstanceName(
					strNamingFields, strSeparator, formularValues);
			
			// Example: no naming fields and definition "Order" give the name "Instance of Order".
			if (strProcessInstanceName == null
					|| "".equalsIgnoreCase(strProcessInstanceName)) {
				strProcessInstanceName = "Instance of " + strProcessDefinitionName;
			}
			  wsProcessInstance.setPropertyStringValue("name",
					  strProcessInstanceName);
			wsProcessInstance.setPropertyStringValue("parameter", "");
			
			wsProcessInstance.setPropertyStringValue("description", strProcessInstanceDescription);
			wsProcessInstance.setPropertyStringValue("tags", "");
			wsProcessInstance.setPropertyStringValue("scheduledStart", strScheduledStart);
			wsProcessInstance.setPropertyStringValue("scheduledEnd", strScheduledEnd);
			
			WSEntity wsEntitySmartFormFields = new WSEntity();
			for (Map.Entry<String, String> formEntry : formularValues.entrySet()) {
				String propName = formEntry.getKey(); 
				String propValue = formEntry.getValue(); 
				try {
					// Names and values are URL-encoded as UTF-8, e.g. "a b&c" becomes "a+b%26c";
					// if encoding fails the raw text is kept.
					propName = URLEncoder.encode(propName, "UTF-8");
				} catch (Exception e) {
				}
				try {
					propValue = URLEncoder.encode(propValue, "UTF-8");
				} catch (Exception e) {
				}
				wsEntitySmartFormFields.addPropertie(
						propName, propValue);
			}

			logger.info("processDefinition: " + processDefinition.getName());

			HibernateHelper.initProxy(processDefinition.getEvents());
			
			ProcessInstance processInstance = processInstanceManager.createProcessInstanceByPDName(processDefinition.getName(), wsProcessInstance, wsEntitySmartFormFields);
			// Spaces become &#160;, e.g. name "Order 1" with id 42 gives
			// "Started&#160;Instance:&#160;Order&#160;1&#160;(42)", which later goes into the
			// redirect fragment.
			strErrorMessage = "Started&#160;Instance:&#160;" + processInstance.getName().replaceAll(" ", "&#160;") + "&#160;(" + String.valueOf(processInstance.getId()) + ")";

			logger.info("started Instance: " + processInstance.getName() + "-" + processInstance.getId());

			// Upload
			logger.info("merge Done for Instance: " + processInstance.getName() + "-" + processInstance.getId());
			// These attributes tell doUpload which entity the uploaded documents belong to, so
			// they can only be set once the instance exists.
			httpServletRequestGot.setAttribute("entity", processInstance);
			httpServletRequestGot.setAttribute("comment", "via Process start");
			httpServletRequestGot.setAttribute("webform", "true");
			httpServletRequestGot.setAttribute("entityClassName", processInstance.getClassName());
			dmsManager.doUpload(httpServletRequestGot, httpServletResponseGot);
		} catch (NullPointerException e) {
			logger.error(e);
			// This message becomes the error text unless the exception has a cause, whose message
			// is preferred.
			String warnStr = "Processdefinition&#160;[" + strProcessDefinitionName + "]&#160;not&#160;found."; 
			logger.warn(warnStr);
			strResponseFilename = "response_error.htm";
			if (e.getCause() != null) {
				strErrorMessage = e.getCause().getMessage();
			}
			else {
				strErrorMessage = warnStr;
			}
			strDefaultOutput = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"><title>Formular Upload</title></head><body><table border=\"0\" id=\"result\" width=\"800\" cellspacing=\"0\" cellpadding=\"3\" style=\"font-family:Arial,sans-serif;\"><tr><td colspan=\"4\" width=\"200\" style=\"border-style: solid;  border-width: 1px; border-spacing:10px\"></td></tr><tr> <td colspan=\"4\" width=\"800\" style=\"border: solid 1px;padding:15px 15px 15px 15px;\"><b>Die angegebene Prozessdefinition wurde nicht gefunden. Bitte stellen Sie sicher, da&szlig; der Prozess<br/><br/><i><u>\""
					+ strProcessDefinitionName
					+ "\"</u></i><br/><br/>korrekt deployed ist.</b></td></tr></table></body></html>";
		} catch (Exception e) {
			// Any other failure, including one from doUpload, keeps the cause's message if
			// present, else the exception's own.
			logger.error(e.getMessage(), e);
			strErrorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
			strResponseFilename = "response_error.htm";
		}
		logger.info("Forwarding by form element \'forward\'? :" + strForward);
		logger.info("Errormessage :" + strErrorMessage);
		if (strForward == null || !isForwardToThisHost(strForward, httpServletRequestGot)) {
			httpServletResponseGot
					.sendRedirect(httpServletRequestGot.getContextPath()
							+ "/" + "custom" + "/" + strMandant + "/"
							+ strResponseFilename + "#err=" + strErrorMessage);
		} else {
			// Reached only when the forward address passed the same-host check.
			httpServletResponseGot.sendRedirect(strForward);
		}
	}

	/**
	 * Tells whether the forward address stays on the host the request came to: a relative address,
	 * or an absolute one naming that host.
	 */
	private static boolean isForwardToThisHost(String forward, HttpServletRequest request) {
		// Examples: "thanks.html" has no host and no scheme, so it is accepted; "mailto:x" has a
		// scheme but no host, so it is refused; an absolute URL is accepted only if its host
		// equals the request's server name.
		try {
			URI uri = new URI(forward);
			return uri.getHost() != null ? uri.getHost().equalsIgnoreCase(request.getServerName())
					: uri.getScheme() == null && !forward.startsWith("//");
		} catch (URISyntaxException e) {
			// An address that does not parse as a URI is never followed.
			return false;
		}
	}

	/**
	 * generates a process name depending on given values.
	 * 
	 * @param namingFields
	 *            a comma seperated list of keys to identify the names in the
	 *            formularValues map.
	 * @param separator
	 *            a separator to be put inbetween the values
	 * @param formularValues
	 *            the map holding the values
	 * @return the generated process name, this method uses a recursion to
	 *         identify the correct order and content.
	 */
	private String generateProcessInstanceName(final String namingFields,
			String separator, final Map<String, String> formularValues) {
		// Built by recursing on everything after the first comma and joining the head field's
		// value to that result.
		String strInstanceName = "";
		// Only null becomes a space; an empty separator stays empty and joins values directly.
		if (separator == null) {
			separator = " ";
		}
		if (namingFields != null && namingFields != "") { //  if fields have been provided
			// Example: fields "first, last", separator "-", first=Ann, last=Lee give "Ann-Lee";
			// with first missing the result is "Lee", with no leading separator.
			int i = namingFields.indexOf(",");
			if (i != -1) {							// Fallunterscheidung ob es sich um das letzte Feld handelt
				final String subNameField = namingFields.substring(i+1);
				// Field names are trimmed, so spaces after commas are allowed.
				String fieldValue = formularValues.get(namingFields.substring(0,namingFields.indexOf(",")).trim());
				if (fieldValue == null) {
					fieldValue = "";
				}
				final String strTempName = generateProcessInstanceName(subNameField, separator, formularValues);
				// The separator is added only when both sides are non-empty, so missing fields
				// leave no doubled or dangling separators.
				if (!"".equalsIgnoreCase(fieldValue) && !"".equalsIgnoreCase(strTempName))
				{
					strInstanceName = fieldValue + separator + strTempName;
				} else {
					strInstanceName = fieldValue + strTempName;
				}
			} else {
				// Last or only field: a missing or empty value contributes nothing.
				final String fieldValue = formularValues.get(namingFields.trim());
				if (fieldValue != null && !"".equalsIgnoreCase(fieldValue)) {
					strInstanceName = fieldValue;
				} else {
					strInstanceName = "";
				}
			}
		}
		return strInstanceName;
	}

	/**
	 * Setter for the HttpServlet
	 * 
	 * @param httpServletGot
	 */
	@Override
	public void setHttpServlet(HttpServlet httpServletGot) {
		// Stores the servlet reference with no checks.
		this.httpServlet = httpServletGot;
	}

	/**
	 * Gets this.httpServlet
	 * 
	 * @return the httpServlet
	 */
	@Override
	public HttpServlet getHttpServlet() {
		// Returns whatever was last set, or null if setHttpServlet was never called.
		return this.httpServlet;
	}
}
