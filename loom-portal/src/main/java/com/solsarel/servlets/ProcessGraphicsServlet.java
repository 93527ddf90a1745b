/*
 * Streams process model files such as images, definitions and layout data. GET and POST both go to
 * doExecute, which takes a process definition id, an optional process instance id and a file name
 * from the request URI. It then asks the document manager to write that document to the response.
 * URIs containing /resrc/models use fixed segment positions, and all others are read from their
 * last one or two segments.
 */
package com.solsarel.servlets;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DocumentManager;

import java.io.IOException;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

public class ProcessGraphicsServlet extends HttpServlet {

	private static final long serialVersionUID = -8297700119202704881L;

	private Log logger = LogFactory.getLog(this.getClass());
	
	@EJB
	private ProcessInstanceManager processInstanceManager;
	
	@EJB
	private DocumentManager documentManager;
	
	public ProcessGraphicsServlet() {
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		doExecute(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		doExecute(request, response);
	}
	
	public void doExecute(HttpServletRequest request,
			HttpServletResponse response) {

		try {

			// Example: "/app/resrc/models/42/processimage.png" splits into "", "app", "resrc",
			// "models", "42", "processimage.png", so index 4 is the id and index 5 the file name,
			// which assumes a single segment before resrc.
			if (request.getRequestURI().contains("/resrc/models")){
				String[] uri = request.getRequestURI().split("/");
				// is a process instance used ?
				Long piId = null;
				Long pdId = null;
				// The number is tried first as an instance id; if an instance exists it supplies
				// its definition id, otherwise the number itself is the definition id and piId
				// stays null.
				ProcessInstance pi = processInstanceManager.findProcessInstanceByID(Long.parseLong(uri[4]));
				if (pi != null){
					piId = pi.getId();
					pdId = pi.getProcessDefinition().getId();
				} else {
					pdId = Long.parseLong(uri[4]);
				}
				// Here the file name from the URI is used as it is, unlike the other branch, which
				// maps it through getFileName.
				documentManager.getDocumentContentByEntity(piId, ProcessDefinition.class.getSimpleName(), pdId, uri[5], request, response);
			} else {
				String idContainingStr = getDocumentId(request);

				String piId = null;
				String pdId = null;
				String ext = null;
				// Example: "17/305.png" gives definition "17", instance "305" and extension "png",
				// while "17.svg" gives definition 17, extension "svg" and no instance.
				if (idContainingStr.contains("/")) {
					String[] split = idContainingStr.split("/");
					pdId = split[0];
					piId = split[1].split("\\.")[0];
					ext = split[1].split("\\.")[1];
				} else {
					pdId = idContainingStr.split("\\.")[0];
					ext = idContainingStr.split("\\.")[1];
				}
				
				Long pd = Long.parseLong(pdId);
				Long pi = null;
				if (piId != null){
					try {
						// A non-numeric instance part is ignored and pi stays null.
						pi = Long.parseLong(piId);
					} catch (NumberFormatException e) {}
				}
				
				// The name is rebuilt from the definition id, e.g. "17.png", and getFileName turns
				// that into the stored name "processimage.png".
				String documentFileName = pd + "." + ext;
				documentManager.getDocumentContentByEntity(pi, ProcessDefinition.class.getSimpleName(), pd, getFileName(documentFileName), request, response);

			}

		} catch (IOException e) {
			response.setContentType("text/plain");
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"No valid input or file not found for: "
								+ ProcessGraphicsServlet.getDocumentId(request));
			} catch (IOException e1) {
			}
			
			logger.error(e);
		}
	}
	
	/**
	 * Maps a requested name to the stored document name by its ending. .igx and .sgx return
	 * everything from the first dot, e.g. "17.igx" gives ".igx", and any other ending gives
	 * "processdefinition." plus the text after the first dot, e.g. "17.bpmn" gives
	 * "processdefinition.bpmn".
	 */
	private String getFileName(String strSignavioId) {
		
		if (strSignavioId.endsWith(".png")) {
			return "processimage.png";
		} else if (strSignavioId.endsWith(".igx") || strSignavioId.endsWith(".sgx") ) {
			return strSignavioId.substring(strSignavioId.indexOf('.'));
		} else if ( strSignavioId.endsWith(".js") || strSignavioId.endsWith(".json")) {
			return "processdefinition.json";
		} else if ( strSignavioId.endsWith(".svg")) {
			return "processimage.svg";
		} else if ( strSignavioId.endsWith("position.xml")) {
			return "position.xml";
		} else {
			return "processdefinition." + strSignavioId.split("\\.")[1];
		}
	}

	/**
	 * Returns the last two URI segments joined by "/" when the next-to-last one is a number, e.g.
	 * ".../17/305.png" gives "17/305.png", and otherwise only the last segment, e.g.
	 * ".../graphics/17.png" gives "17.png".
	 */
	public static String getDocumentId(HttpServletRequest request) {
		String strRequestedUri = request.getRequestURI();

		String[] arSplitUri = strRequestedUri.split("/");

		
		try {
			Long.parseLong(arSplitUri[arSplitUri.length - 2]);
			return arSplitUri[arSplitUri.length - 2] + "/"
					+ arSplitUri[arSplitUri.length - 1];
		} catch (NumberFormatException e) {
		}

		// Hier schneide ich den Pfad weg, nur der letzte Teil wird verwendet

		return arSplitUri[arSplitUri.length - 1];
	}
}
