/*
 * Finds the parent process instance, either through the super process token of a regular
 * subprocess or through the id stored in INTERNAL_SOFT_LINK for a soft-linked one. It then sets
 * that parent's folder as the parent folder of every document in the current instance's folder. An
 * empty or missing document list only produces a warning.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.JNDIHelper;

import java.util.List;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Verschiebt die Dokumente des Unterprozesses in den Ordner des Hauptprozesses
 */
public class WriteBackDocumentHandler	implements ActionHandler 
{
	private Log logger = LogFactory.getLog(getClass());
	
	private static final long serialVersionUID = -1843091861707042919L;

	@Override
	public void execute(ExecutionContext executionContext)
	throws Exception 
	{
		Token tokenParent = executionContext.getToken().getProcessInstance().getSuperProcessToken();
		if (null==tokenParent)
		{
			logger.debug("keinen Hauptprozess gefunden. Muss ein SoftLinked sein.");
			// A soft-linked subprocess must carry INTERNAL_SOFT_LINK, holding the parent instance
			// id as text; when the variable is missing, toString throws.
			Long piId = Long.parseLong(executionContext.getVariable("INTERNAL_SOFT_LINK").toString());
			Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
			ProcessInstanceManager processInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, jndiContext);
			// The root token is only used to reach its process instance and that instance's folder
			// below.
			tokenParent = processInstanceManager.findProcessInstanceByID(piId).getRootToken();
		}
		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		DocumentManager documentManager = JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);
		ProcessInstance pi = executionContext.getProcessInstance();
		List<Document> lDoc = pi.getParentFolder().getDocuments();
		Folder parentFolder = tokenParent.getProcessInstance().getParentFolder();
		if (null != lDoc && !lDoc.isEmpty())
		{
			for (Document document : lDoc) {
				document.setParentFolder(parentFolder);
				logger.debug("Added Document: "+document.getName()+" to ProcessInstance: "+tokenParent.getProcessInstance().getId());
			}
		}
		else
		{
			logger.warn("keine Dokumente auf "+pi.getId()+": "+pi.getName()+" gefunden. Kann nicht auf den Hauptprozess zur\u00fcck geschrieben werden.");
		}
	}

}
