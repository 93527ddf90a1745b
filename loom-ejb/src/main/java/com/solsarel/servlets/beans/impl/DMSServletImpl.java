/*
 * Attaches uploaded files as documents to an entity, and serves documents and smart forms by
 * numeric id. doUpload reads the entity class name, entity id, comment and the uploaded items from
 * request attributes. It stores each file through DocumentManager as a BlobDocument and builds a
 * plain-text report that starts with [OK] or [ERROR]. The GET handlers parse the "id" parameter
 * and pass the response to DocumentManager or ProcessVariableManager, which write the content
 * themselves. An id that is not numeric is answered with a plain-text error line.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.servlets.beans.DMSServlet;
import com.solsarel.util.HttpHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.persistence.PersistenceContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@SecurityDomain("loom")
@Deprecated
public class DMSServletImpl implements DMSServlet {

	private static final long serialVersionUID 						= 1L;
    
	private Log 									logger 							= LogFactory.getLog(getClass());

	/**
	 * Creates the stored documents during uploads and writes document content for doGetDocument.
	 */
	@PersistenceContext(unitName="dooris-portal")
	@EJB
	private DocumentManager 						documentManager;
	
	/**
	 * Writes smart forms for a process instance id.
	 */
	@EJB
	private ProcessVariableManager 					processVariableManager;

	public HttpServlet getHttpServlet() {
		return this.httpServlet;
	}
	public HttpServlet httpServlet;
	
	@Override
	public void setHttpServlet(HttpServlet httpServlet) {
		this.httpServlet = httpServlet;
	}
	
	public final static String strMESSAGE_NO_MULTIPART_REQUEST = "[ERROR]\n no multipart request";
	
	@Override
	public final void doUpload(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// Precondition: is_multipart_content must be set as a Boolean request attribute.
		if (((Boolean) request.getAttribute("is_multipart_content"))
				.booleanValue()) {
			String strReturnValue 			= 	"";
			String strClassName 			=	(String) request.getAttribute("entityClassName");
			String strIDFolder 				= 	(String) request.getAttribute("id");
			String strComment 				=	(String) request.getAttribute("comment");
			
			try {
				// The id is parsed before the status is set, so an invalid id stores nothing and
				// the reply has no tag, e.g. "given Folder id is wrong:abc \n\n".
				Long 	idEntity	=	Long.valueOf(strIDFolder);
				List<FileItem> itemList = (List<FileItem>) request.getAttribute("file_upload_list");
				strReturnValue = "[OK]\n";
				Iterator<FileItem> it = itemList.iterator();
				
				while (it.hasNext()) {
					FileItem fileItem = it.next();
					
					if (!fileItem.isFormField()) {
						
						if ((fileItem != null)
								&& (fileItem.getName() != null)
								&& (!fileItem.getName().equalsIgnoreCase(""))
								&& (fileItem.get() != null)
								&& (fileItem.get().length != 0)) {
							
							// The name from validateFileName is used both for storing the document
							// and in the report line.
							String strFileName = HttpHelper.validateFileName(fileItem.getName());
							
								// Each file becomes its own document on the same entity, and every
								// document gets the same comment.
								Document document = documentManager.createDocumentForEntity(idEntity, 
																							strClassName, 
																							fileItem.get(), 
																							strFileName, 
																							fileItem.getContentType(),
																							strComment,
																							BlobDocument.class);
								// Both branches append the same line, e.g. "a.pdf
								// (application/pdf) 2048 Bytes"; a null document also switches the
								// tag to [ERROR].
								if (document != null) {
									strReturnValue = strReturnValue
											+ strFileName + " ("
											+ fileItem.getContentType() + ") "
											+ fileItem.getSize() + " Bytes\n";
								} else {
									strReturnValue = strReturnValue
											+ strFileName + " ("
											+ fileItem.getContentType() + ") "
											+ fileItem.getSize() + " Bytes\n";
									strReturnValue = strReturnValue.replace("[OK]", "[ERROR]");
								}
						} else {
							// Reached for items without a name or content; these also mark the
							// whole upload as failed.
							strReturnValue = strReturnValue + " 0 Bytes sent\n";
							strReturnValue = strReturnValue.replace("[OK]",
									"[ERROR]");
		
						}
					}
				}
				
			} catch (NumberFormatException e) {

				strReturnValue = strReturnValue + "given Folder id is wrong:" + strIDFolder + " \n";
			}
			strReturnValue +=  "\n";
			response.getWriter().write(strReturnValue);
		} else {
	  		logger.warn("[ERROR]\n no multipart request");
			response.getWriter().write("[ERROR]\n no multipart request");
		}
	}
	
	@Override
	public final void doGetDocument(HttpServletRequest request, HttpServletResponse response) 	throws ServletException, IOException {

		// A missing parameter reaches Long.valueOf as null, which throws NumberFormatException, so
		// the reply is "wrong document id: 'null'".
		String 	strIDFolder	= 	request.getParameter("id");

		try {
			Long 	idFolder	=	Long.valueOf(strIDFolder);

			// The document manager writes headers and body itself, so nothing here touches the
			// response on success.
			documentManager	.getDocumentContent	(	idFolder, 
													request,
													response);

		} catch (NumberFormatException e) {

			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write("wrong document id: '" + strIDFolder + "'");
		}
	}

	@Override
	public final void doGetImage(HttpServletRequest request, HttpServletResponse response) 		throws ServletException, IOException {
		
		// Images are served through the same id lookup as documents.
		doGetDocument(request, response);
	}

	@Override
	public final void doGetSmartForm(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String 	strIDProcessInstance= 	request.getParameter("id");
		
		try {
			
			Long 	idProcessInstance	=	Long.valueOf(strIDProcessInstance);
			
			processVariableManager		.	getSmartFormByProcessInstance	(	idProcessInstance,
																				response);

		} catch (NumberFormatException e) {

			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write("wrong document id: '" + strIDProcessInstance+ "'");
		}
	}
	/**
	 * Reads the same "id" parameter and makes the same call as doGetSmartForm, so both methods
	 * produce the same response.
	 */
	@Override
	public final void doGetSmartFormByName(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String 	strIDProcessInstance= 	request.getParameter("id");
		
		try {
			
			Long 	idProcessInstance	=	Long.valueOf(strIDProcessInstance);
			
			processVariableManager		.	getSmartFormByProcessInstance	(	idProcessInstance,
																				response);

		} catch (NumberFormatException e) {

			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write("wrong document id: '" + strIDProcessInstance+ "'");
		}
	}
}
