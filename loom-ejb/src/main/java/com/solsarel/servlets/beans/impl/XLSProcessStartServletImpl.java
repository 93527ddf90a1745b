/*
 * Stores each uploaded file of a multipart request as a blob document and starts process instances
 * from it through a handler, then writes a status text to the response. doUpload reads the request
 * attributes "is_multipart_content", "file_upload_list", "PROCESSDEFINITIONNAME" and
 * "PROCESSINSTANCENAME", which the caller must set before the call. The status starts as "[OK]"
 * and becomes "[ERROR]" when a file is empty or a handler call fails, while the remaining files
 * are still processed.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.servlets.beans.XLSProcessStartServlet;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * blob schreiber für hochgeladene XLS-Dateien in db, startet daraus Prozessinstanzen
 */
@Stateless
@SecurityDomain("loom")
public class XLSProcessStartServletImpl implements XLSProcessStartServlet {

	//JEE objects, injections and fields
	
	private static final long serialVersionUID = 1L;
	/** logger */
	private Log logger = LogFactory.getLog(this.getClass());
	/** process instance manager injection */
	@EJB
	private ProcessInstanceManager processInstanceManager;
	/** document manager injection */
	@EJB
	private DocumentManager documentManager;
	/**
	 * Never assigned in this class, since setHttpServlet ignores its argument.
	 */
	public HttpServlet httpServlet;

	/**
	 * message if not multipart request
	 */
	public static final String strMESSAGE_NO_MULTIPART_REQUEST = "[ERROR]\n no multipart request";

	//EJB business methods

	/**
	 * @param request
	 * @param response
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.NEVER)
	public final void doUpload(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {



		// The attribute is cast and unboxed, so it must be set; a missing attribute makes the
		// unboxing throw.
		if ((Boolean) request.getAttribute("is_multipart_content")) {
			String returnValue = "";
			try {
				returnValue = "[OK]\n";

				// Form fields are skipped, so only file parts are stored.
				for (FileItem fileItem : (List<FileItem>) request.getAttribute("file_upload_list")) {
					if (fileItem.isFormField()) {
						continue;
					}

					// An item with no name or no bytes adds a note and marks the whole reply as
					// failed. For example, one empty file among good ones gives "[ERROR]\n 0 Bytes
					// sent\n\n".
					if ((fileItem == null) || (fileItem.getName() == null) || (fileItem.getName().equalsIgnoreCase("")) || (fileItem.get()==null) || fileItem.get().length == 0) {

						returnValue += " 0 Bytes sent\n";
						returnValue = returnValue.replace("[OK]", "[ERROR]");

						continue;
					}

					Blob blob = null;

					try {
						blob = new SerialBlob(fileItem.get());
					} catch (SQLException e1) {
						e1.printStackTrace();
					}

					// Every file is stored under the same fixed name, keeping its own content
					// type.
					BlobDocument  document = this.documentManager.createBlobDocument(blob, "XLS2STARTPROCESSFROM.xls",fileItem.getContentType(), null, BlobDocument.class);

					// The handler receives the document id, the definition name and the instance
					// name joined by semicolons, e.g. "42;Order;null" when no instance name is
					// set.
					String processDefinitionName= (String) request.getAttribute("PROCESSDEFINITIONNAME");
					String processInstanceName= (String) request.getAttribute("PROCESSINSTANCENAME");

					//Documentid,ProcessDefinitionName,(ProcessInstanceName one Instance, else more)
					String startPara = document.getId() +";" + processDefinitionName +";" + processInstanceName;

					//von hier aus den CreateProcessInstancebyXLSHandler mit Parametern aufrufen

					this.logger.info("Start Processes for " + processDefinitionName + "from File: "+ document.getName());
					try{
						// The handler is named by its class name; an exception from it only
						// changes the status, and the loop goes on.
						this.processInstanceManager.createProcessInstancesByHandler("com.solsarel.bpm.beans.impl.CreateProcessInstancebyXLSHandler",startPara);
					}
					catch (Exception e){
						returnValue = returnValue.replace("[OK]", "[ERROR]");}
				}
			} catch (NumberFormatException e) {
			}

			returnValue += "\n";

			// The reply is written once, after all files are handled.
			response.getWriter().write(returnValue);
		} else {
			// A request that is not multipart is only logged and answered with the fixed message.
			logger.warn(strMESSAGE_NO_MULTIPART_REQUEST);

			response.getWriter().write(strMESSAGE_NO_MULTIPART_REQUEST);
		}
	}

	/**
	 * does nothing, the servlet is not kept
	 */
	@Override
	public void setHttpServlet(HttpServlet httpServlet) {
	}

	/**
	 * always null, the servlet is not kept
	 */
	@Override
	public HttpServlet getHttpServlet() {
		return null;
	}

}
