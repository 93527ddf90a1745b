package com.solsarel.dms.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.entities.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.bytes.ByteArray;
import org.jbpm.context.log.variableinstance.ByteArrayUpdateLog;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.LogAction;

/**
 *	Document log message.
 */
public class DocumentLog extends ByteArrayUpdateLog {
	private static final Log logger = LogFactory.getLog(DocumentLog.class);
	
	private static final long serialVersionUID = -1475172064039520765L;

	public DocumentLog()
	{
	}
	
	/**
	 * Constructor.
	 * 
	 * @param token token for jbpm workflow recording
	 * @param action the action which has been logged
	 * @param currentUser the user who performed the action
	 * @param document the logged document
	 */
	public DocumentLog(Token token, LogAction action, User currentUser, Document<?> document)
	{
		super();
		// Token, date, actor and client are set before the payload, so they stay set even if
		// serialization fails.
		super.setToken(token);
		super.setDate(new Date());
		super.setActor(IdentityHelper.printIdentity(currentUser));
		super.setClient(currentUser.getClient());
		// Any failure is only logged, so the constructor still succeeds and newValue stays unset;
		// deserialize() then returns null.
		try
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream so = new ObjectOutputStream(bo);
			// The parent folder must be non-null; otherwise the NullPointerException is caught
			// below and the log is left without a value.
			so.writeObject(new DocLog(new Date(), document.getId(), IdentityHelper.printIdentity(currentUser),
					document.getName(), document.getParentFolder().getName(), action));
			so.flush();

			// the superclass keeps its value in a private field without a setter
			ByteArray byteArr = new ByteArray(bo.toByteArray());
			// The value is written by reflection on the direct superclass; if this class is
			// subclassed, getSuperclass() points at the wrong class and getDeclaredField fails.
			Field val = this.getClass().getSuperclass().getDeclaredField("newValue");
			val.setAccessible(true);
			val.set(this, byteArr);
		}
		catch (Exception e)
		{
			logger.error(e);
		}
	}
	
	/**
	 * Deserialize the document log.
	 * @return deserialized document log
	 */
	public DocLog deserialize()
	{
		try
		{
			byte[] b = ((ByteArray) super.getNewValue()).getBytes();
			ByteArrayInputStream bi = new ByteArrayInputStream(b);
            ObjectInputStream si = new ObjectInputStream(bi);
            return  (DocLog) si.readObject();
		}
		catch (Exception e)
		{
			logger.error(e);
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		// deserialize() returns null when the payload is missing or unreadable.
		DocLog log = deserialize();
		if (log == null)
			return super.getActor() + "[][" + super.getDate() + "]";
		return super.getActor() + "[" + log.getAction() + "][" + super.getDate() + "]: " + log.getDocName();
	}

	/**
	 *	Small POJO class storing a document which has been added to, modified or removed from
	 *	a folder. 
	 */
	@XmlRootElement
	public static class DocLog extends BasicEntityImpl
	{
		private static final long serialVersionUID = 6952075029291246940L;
		
		private Date date;
		private long docId;
		private String actor;
		private String docName;
		private String subFolderName;
		private LogAction action;
		
		public DocLog()
		{
		}
		
		/**
		 * Constructor.
		 * 
		 * @param docName document name
		 * @param subFolderName subfolder name of the document
		 */
		public DocLog(Date date, long docId, String actor, String docName, String subFolderName, LogAction action)
		{
			this.date = date;
			this.docId = docId;
			this.actor = actor;
			this.docName = docName;
			// A folder name of "null_Folder" is stored as an empty string.
			if ("null_Folder".equals(subFolderName))
				this.subFolderName = "";
			else
				this.subFolderName = subFolderName;
			this.action = action;
		}
		
		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}
		
		public long getDocId() {
			return docId;
		}

		public void setDocId(long docId) {
			this.docId = docId;
		}

		public String getActor() {
			return actor;
		}

		public void setActor(String actor) {
			this.actor = actor;
		}

		public String getDocName()
		{
			return docName;
		}

		public void setDocName(String docName)
		{
			this.docName = docName;
		}

		public String getSubFolderName()
		{
			return subFolderName;
		}

		public void setSubFolderName(String subFolderName)
		{
			this.subFolderName = subFolderName;
		}

		public LogAction getAction()
		{
			return action;
		}

		public void setAction(LogAction action)
		{
			this.action = action;
		}

	}
}
