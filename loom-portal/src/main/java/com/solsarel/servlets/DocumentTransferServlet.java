package com.solsarel.servlets;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.util.HttpHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

public class DocumentTransferServlet extends BasicServlet {

	private static final long serialVersionUID = 1L;
	public static final String strMESSAGE_NO_MULTIPART_REQUEST = "[ERROR]\n no multipart request";
	private Log logger = LogFactory.getLog(this.getClass());
	
	@EJB(name = "java:app/loom-ejb/GenericEntityManagerImpl")
	private GenericEntityManager genericEntityManager;
	@EJB(name = "java:app/loom-ejb/ProcessInstanceManagerImpl")
	private ProcessInstanceManager processInstanceManager;
	@EJB(name = "java:app/loom-ejb/ProcessDefinitionManagerImpl")
	private ProcessDefinitionManager processDefinitionManager;
	@EJB(name = "java:app/loom-ejb/DocumentManagerImpl")
	private DocumentManager documentManager;

	/**
	 * Creates a new processinstance according to a chosen processdefinition
	 * with the user's input.
	 * Furthermore, this servlet generated the name of the processinstance
	 * according to a given schema, in this case a string [separator] (given by request attributes).
	 * 
	 * @param HttpServletRequest
	 * @param HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doCreateProcessInstance(HttpServletRequest httpServletRequestGot,
			HttpServletResponse httpServletResponseGot) throws ServletException,
			IOException {
		// prepare output message for caller
		String strOutput = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"><title>Formular Upload</title></head><body><table border=\"0\" id=\"result\" width=\"800\" cellspacing=\"0\" cellpadding=\"3\" style=\"font-family:Arial,sans-serif;\"><tr><td colspan=\"4\" width=\"200\" style=\"border-style: solid;  border-width: 1px; border-spacing:10px\"></td></tr><tr> <td colspan=\"4\" width=\"800\" style=\"border: solid 1px;padding:15px 15px 15px 15px;\"><b>Das Formular wurde versendet und erfolgreich verarbeitet. Vielen Dank.</b></td></tr></table></body></html>";
		
		// create map of "variable-name - value" pairs for variables of processinstance
		Enumeration<String> parameters = httpServletRequestGot.getAttributeNames();
		Map<String, String> formularValues = new HashMap<String, String>();
		String namingFields = "";
		
		// The servlet init parameter is only the default; a "processdefinition" request attribute,
		// if present, overrides it.
		String strProcessDefinitionName = getInitParameterByName("processDefinition");
		while(parameters.hasMoreElements()) {
			String strParameterName = parameters.nextElement();
			Object parameterValue = httpServletRequestGot.getAttribute(strParameterName);
			boolean processVariable = true;

			// Only String-valued attributes are considered; any other attribute type is neither a
			// control value nor a process variable.
			if ((parameterValue != null) && String.class.equals(parameterValue.getClass())) {

				String strParameterValue = (String) parameterValue;
				
				// Control attributes are matched case-insensitively and kept out of the process
				// variables, so "processdefinition", "namingfields" and "separator" never reach
				// the process context.
				if ("processdefinition".equalsIgnoreCase(strParameterName)) {
					strProcessDefinitionName = strParameterValue.trim();
					processVariable = false;
				}
				if ("namingfields".equalsIgnoreCase(strParameterName)) {
					namingFields = strParameterValue.trim();
					processVariable = false;
				}
				if ("separator".equalsIgnoreCase(strParameterName)) {
					processVariable = false;
				}
				
				if (processVariable == true) {
					formularValues.put(strParameterName, strParameterValue);
				}
			}
		}
		// The lookup result is not checked here; a missing definition surfaces as a
		// NullPointerException at getId() and is handled by the catch below.
		ProcessDefinition processDefinition = this.processDefinitionManager
				.findLatestProcessDefinitionByName(strProcessDefinitionName);

		try {
			// All base properties start as empty strings; the real name is set later once the form
			// values are in the context.
			WSEntity wsProcessInstance = new WSEntity();
			wsProcessInstance.setPropertyStringValue("name", "");
			wsProcessInstance.setPropertyStringValue("parameter", "");
			wsProcessInstance.setPropertyStringValue("description", "");
			wsProcessInstance.setPropertyStringValue("tags", "");
			wsProcessInstance.setPropertyStringValue("scheduledStart", "");
			wsProcessInstance.setPropertyStringValue("scheduledEnd", "");

			ProcessInstance processInstance = this.processInstanceManager
					.createProcessInstance(processDefinition.getId(),
							wsProcessInstance, new WSEntity());

			ContextInstance context = processInstance
					.getInstance(ContextInstance.class);
			
			// put "variable - value" pairs into the processinstance - context
			for(Map.Entry<String, String> formEntry : formularValues.entrySet()) {
				context.setVariable(formEntry.getKey(), formEntry.getValue());
			}

			// The name is read from request attributes, not from formularValues, so naming fields
			// may also use attributes that were filtered out above.
			String strProcessInstanceName = generateProcessInstanceName(namingFields, httpServletRequestGot);
			
			// internal fallback to ensure a non-null PI-name
			if (strProcessInstanceName == null || strProcessInstanceName.isEmpty()) {
				strProcessInstanceName = "Instance of " + strProcessDefinitionName;
			}
			processInstance.setName(strProcessInstanceName);
			
			// Merging after setName persists the generated name; without it the name change may
			// not be stored.
			this.genericEntityManager.merge(processInstance);

			// upload the file to the BlobDocumentDirectory of the created process instance
			this.uploadDocumentForCandidate(httpServletRequestGot, processInstance);
		}
		// can occur when something went wrong with finding/processing the processdefinition by name
		catch(NullPointerException e) {
			logger.warn("Processdefinition [" + strProcessDefinitionName + "] not found.");
			// The definition name comes from the request and is escaped before being put into the
			// HTML.
			strOutput = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"><title>Formular Upload</title></head><body><table border=\"0\" id=\"result\" width=\"800\" cellspacing=\"0\" cellpadding=\"3\" style=\"font-family:Arial,sans-serif;\"><tr><td colspan=\"4\" width=\"200\" style=\"border-style: solid;  border-width: 1px; border-spacing:10px\"></td></tr><tr> <td colspan=\"4\" width=\"800\" style=\"border: solid 1px;padding:15px 15px 15px 15px;\"><b>Die angegebene Prozessdefinition wurde nicht gefunden. Bitte stellen Sie sicher, da&szlig; der Prozess<br/><br/><i><u>\""+ StringEscapeUtils.escapeHtml(strProcessDefinitionName) + "\"</u></i><br/><br/>korrekt deployed ist.</b></td></tr></table></body></html>";
		}

		// always prepare and send a message that will work for the user
		PrintWriter writer = httpServletResponseGot.getWriter();
		writer.write(strOutput);
	}

	/**
	 * Recursive generation of the processinstance - names.
	 * The var. namingFields is a String that contains a list of variables
	 * (separated by ,) to prepare the final name.
	 * The last field must not end with ,
	 * 
	 * e.g.: fieldA,fieldB,fieldC
	 * 
	 * When using the separator (Default is a space), it is automatically appended to a (suitable)
	 * piece of the name.
	 * 
	 * Since this method is a recursive one, it may break the assembly of the final name, if
	 * there is a field, which is neither there nor has a value.
	 * 
	 * @param String
	 * @param HttpServletRequest
	 * @return	null, String when incorrect <code>namingFields</code>
	 */
	private String generateProcessInstanceName(String namingFields, HttpServletRequest httpServletRequestGot) {
		
		// Example: namingFields "a,b" with a="X", b="Y" and separator "-" gives "X-Y". If "a" has
		// no value the whole result is null; if only "b" is missing it gives "X-null".
		String strInstanceName = null;
		// The separator is read from the request attribute itself and defaults to a single space
		// when absent.
		String strSeparator = (String) httpServletRequestGot.getAttribute("separator");
		
		if (strSeparator == null) {
			strSeparator = " ";
		}
		
		// This is a reference comparison, so an empty string built at runtime still passes and
		// ends in getAttribute("").
		if (namingFields != null && namingFields != "") {
			
			int i = namingFields.indexOf(",");
			if (i != -1) {
				// Everything after the first comma is handled by the recursive call, one field per
				// level.
				String subNameField = namingFields.substring(i+1);
				String fieldValue = (String) httpServletRequestGot.getAttribute(namingFields.substring(0, namingFields.indexOf(",")).trim());
				String namePart = (fieldValue == null) ? null : fieldValue;
				
				if (namePart != null) {
					strInstanceName = namePart + strSeparator + generateProcessInstanceName(subNameField, httpServletRequestGot);
				}
			}
			else {
				String fieldValue = (String) httpServletRequestGot.getAttribute(namingFields.trim());
				strInstanceName = (fieldValue == null) ? null : fieldValue;
			}
		}
		return strInstanceName;
	}

	/**
	 * Store the file sent by request to the referenced ProcessInstance - object.
	 * 
	 * @param HttpServletRequest
	 * @param ProcessInstance
	 * @return <code>true</code> - if successful <code>false</code> - if the
	 *         request is no multipart request or ProcessInstance is null
	 * @throws ServletException
	 * @throws IOException
	 */
	public final boolean uploadDocumentForCandidate(HttpServletRequest httpServletRequestGot,
			ProcessInstance processInstanceGot) throws ServletException, IOException {

		// The result stays true even when no file part is stored; false means only a non-multipart
		// request or a null instance.
		boolean sucess = true;

		// Unboxing throws a NullPointerException when the attribute is not set, so the attribute
		// must always be present.
		if ((Boolean) httpServletRequestGot.getAttribute("is_multipart_content")) {
			if (processInstanceGot != null) {
				@SuppressWarnings("unchecked")
				List<FileItem> file_upload_list = (List<FileItem>) httpServletRequestGot
						.getAttribute("file_upload_list");
				for (FileItem fileItem : file_upload_list) {
					// Only real file parts with a non-empty file name are stored; ordinary form
					// fields in the same list are skipped.
					if (!fileItem.isFormField() && fileItem.getName() != null
							&& !fileItem.getName().isEmpty()
							&& ProcessInstance.class
									.isAssignableFrom(processInstanceGot
											.getClass())) {

						// The client-supplied file name goes through validateFileName before it is
						// used as the document name.
						String strFileName = HttpHelper.validateFileName(fileItem.getName());

						this.documentManager.createDocumentForEntity(
								processInstanceGot.getId(), "ProcessInstance",
								fileItem.get(), strFileName,
								fileItem.getContentType(), "",
								BlobDocument.class);
					}
				}
			} else {
				logger.warn("given ProcessInstance = null");
				sucess = false;
			}
		} else {
			logger.warn(strMESSAGE_NO_MULTIPART_REQUEST);
			sucess = false;
		}
		return sucess;
	}

	/**
	 * Returns the Initparameter-value specified by its name.
	 * Returns an empty string if the parameter is not set.
	 * 
	 * @param String
	 *            Parametername
	 */
	private String getInitParameterByName(String strParameterName) {
		// An empty string, not null, is returned for an unset parameter, so callers can trim or
		// concatenate without a null check.
		String strInitParam = "";
		if (getServletConfig().getInitParameter(strParameterName) != null) {
			strInitParam = getServletConfig().getInitParameter(strParameterName);
		}
		return strInitParam;
	}
}
