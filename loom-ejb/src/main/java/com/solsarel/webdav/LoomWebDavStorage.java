/*
 * Serves a virtual WebDAV tree built from business data rather than files. The first URI segment
 * selects a branch; deeper segments name a process definition, then a process instance whose
 * folder name starts with its numeric id, then a file inside that folder. Listings come from
 * getResourcePath, while existence, timestamps, length and content go through getResourceObject,
 * which looks the object up again on each call. Whether a path is a folder depends only on whether
 * it contains a dot. Folder creation and deletion always fail, uploads are read but change no
 * data, and the transaction overloads ignore their ITransaction and delegate.
 */
package com.solsarel.webdav;

import com.solsarel.base.BasicEntity;
import com.solsarel.bpm.beans.BPMDeploymentManager;
import com.solsarel.bpm.beans.LoomBPMReportingManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.TextDocument;
import com.solsarel.dms.entities.XmlDocument;
import com.solsarel.util.JNDIHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;

import net.sf.webdav.ITransaction;
import net.sf.webdav.IWebdavStore;
import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * WebDav Integration for Process Instances, ProcessDefinitions and Documents
 * It returns specific Process data depending on the webdav GET request
 * 
 */
public class LoomWebDavStorage implements IWebdavStore
{

/** Log. */
private Log logger = LogFactory.getLog(getClass());

	/**
	 * List of supported file extensions
	 */
	private static final String[] SUPPORTED_FILE_EXTENSIONS = {
		"xml","htm","html","pdf","obj","ppt","doc","xls","pptx","docx","xlsx" };
/**
	 * Resource for temporary process data to reduce loading costs	
	 */
	private Object ressource;
	
	/**
	 * BPM Deploymentservice
	 */
	@EJB(name = "java:app/loom-ejb/BPMDeploymentManagerImpl")
	BPMDeploymentManager bpmDeploymentManager;
		
	/**
	 * Document Manager
	 */
	@EJB(name = "java:app/loom-ejb/DocumentManagerImpl")
	DocumentManager documentManager;
	
	/**
	 * Process Definition Manager
	 */
	@EJB(name = "java:app/loom-ejb/ProcessDefinitionManagerImpl")
	ProcessDefinitionManager processDefinitionManager;
	
	/**
	 * Reporting Manager
	 */
		@EJB(name = "java:app/loom-ejb/LoomBPMReportingManagerImpl")
	LoomBPMReportingManager reportingManager;
 
	/**
	 * Process Instance Manager
	 */
	@EJB(name = "java:app/loom-ejb/ProcessInstanceManagerImpl")
	ProcessInstanceManager processInstanceManager;

	/**
	 * Ignores both arguments and performs no EJB lookup, unlike the File-only constructor, so the
	 * manager fields are not filled on this path.
	 */
	public LoomWebDavStorage(Integer debug, File root)
	{
	}

	/**
	 * Constructor called by net.sf.webdav.WebdavServlet (init-param ResourceHandlerImplementation);
	 * the class is not container managed, so the @EJB fields are looked up here.
	 */
	public LoomWebDavStorage(File root)
	{
		// root is ignored because no file system backs this store.
		JNDIHelper.initEJBs(this);
	}

	public ITransaction begin(Principal principal) throws WebdavException
	{

		logger.info("LoomVirtualFileSystemStore.begin()");
	
		// No transaction object is created; the ITransaction overloads ignore their argument.
		return null;
	}

	public void checkAuthentication() throws SecurityException
	{
		logger.info("LoomVirtualFileSystemStore.checkAuthentication()");
	}

	/**
	 * Resets the ressource field to null; rollback does the same.
	 */
	public void commit() throws WebdavException
	{
		// clear resource
		ressource = null;
		
		logger.info("LoomVirtualFileSystemStore.commit()");
	}

	public void rollback() throws WebdavException
	{
		// clear resource
		ressource = null;
		
		logger.info("LoomVirtualFileSystemStore.rollback()");
	}

	/**
	 * Checks whether the resource exists or not (Helper)
	 */
	public boolean objectExists(String uri) throws WebdavException
	{
		// A path exists when getResourceObject finds an object for it, apart from the two listing
		// roots forced below.
		boolean exists = true;
		if ( getResourceObject(uri) == null) exists = false;

		// '/' splits to an empty array and '/pd' to two elements, both too short for
		// getResourceObject, so these two roots are forced to exist. '/documents' gets no such
		// exception and reports missing.
		if ("/".equalsIgnoreCase(uri) || "/pd".equalsIgnoreCase(uri) ) exists = true ;
		
		logger.info("LoomVirtualFileSystemStore.objectExists(" + uri + ")="+ exists);
		return exists;
	}

	public boolean isFolder(String uri) throws WebdavException 
	{
			boolean folder = true;
		// A dot anywhere after index 0 marks a file: '/pd/Order/42_review/report.pdf' is a
		// resource and '/pd/Order' is a folder. A definition or instance name that contains a dot
		// also counts as a file.
		if (uri.lastIndexOf(".")>0) folder = false;
		
		logger.info("LoomVirtualFileSystemStore.isFolder(" + uri + ")="+ folder);
		
		return folder;
	}

	public boolean isResource(String uri) throws WebdavException
	{
		boolean isRessource = false;
		// Uses the same dot test as isFolder, so the two results are always opposite.
		if (uri.lastIndexOf(".")>0) isRessource = true;
		
		logger.info("LoomVirtualFileSystemStore.isResource(" + uri + ") " + isRessource );
		return isRessource;
	}

	public void createFolder(String uri) throws WebdavException
	{
		logger.info("LoomVirtualFileSystemStore.createFolder(" + uri + ")");
		
		// Throws for every uri.
		throw new WebdavException("cannot create folder: " + uri+" Not supported!");
	}

	public void createResource(String uri) throws WebdavException
	{
		// Only logs; nothing is created and no error is raised.
		logger.info("LoomVirtualFileSystemStore.createResource(" + uri + ")");
	}

	/**
	 * Accepts an upload to one of the folders below; the content is read
	 * but not stored:
	 * 	/pd/{ProcessDefinitionName}/{filename}
	 *  /pd/{ProcessDefinitionName}/{PIID_ProcessInstanceName}/{filename}
	 *  /documents/{DocumentID}
	 */
	public void setResourceContent(String uri, InputStream is,
			String contentType, String characterEncoding) throws WebdavException

	{
		logger.info("LoomVirtualFileSystemStore.setResourceContent(" + uri + ")");
		// Split Folders
		String[] pathEl = uri.split("/");
		// The leading slash gives an empty first element: '/pd/Order/file.xml' splits to '', 'pd',
		// 'Order', 'file.xml', length 4, the definition-level upload;
		// '/pd/Order/42_review/file.xml' has length 5.
		int pathLength = pathEl.length;
		if (pathLength >= 2)
		{
			if ("pd".equalsIgnoreCase(pathEl[1]))
			{
				try
				{
				// Only four- and five-element paths read the stream; any other depth under /pd
				// returns without touching it.
				if (pathLength == 4)
					{
					String strProcessDefinitionName = pathEl[2];
					String strFileName = pathEl[3];
					String[] temp = strProcessDefinitionName.split("_");
					// The part before the first underscore is taken as the id; a name without an
					// underscore is used whole.
					String strProcessDefinitionID = temp[0];
					// Catch bytearray
					byte[] fileAsBytes = IOUtils.toByteArray(is);
					}
				if (pathLength == 5)
					{
					// Get ProcessInstance
					String strProcessInstanceName = pathEl[3];
					String strFileName = pathEl[4];
					//strProcessInstanceName
					String[] temp = strProcessInstanceName.split("_");
					String strProcessInstanceID = temp[0];
									
					// Catch bytearray
					byte[] fileAsBytes = IOUtils.toByteArray(is);
					}
				}
				catch (NumberFormatException e)
				{
					// NumberFormatException and IOException are both rethrown wrapped in
					// WebdavException.
					throw new WebdavException(e);
				} catch (IOException e)
				{
					// No File
					throw new WebdavException(e);
				}
			} else
			{
				if ("documents".equalsIgnoreCase(pathEl[1])
						&& pathEl.length >= 3)
				{
					// /documents/{DocumentID}: // Document
					String strDocumentId = pathEl[2];
					// A non-numeric id throws NumberFormatException here, outside the try below,
					// so it propagates unwrapped.
					Long longId= Long.valueOf(strDocumentId);
					
					try
					{
						// Catch bytearray
						byte[] fileAsBytes = IOUtils.toByteArray(is);
					}
					catch (IOException e)
					{
						throw new WebdavException(e);
					}
					
					
				}
			}
		}
	}

	public Date getLastModified(String uri) throws WebdavException 
	{
		Date date = null;
		
		Object ressource = getResourceObject(uri);
		// Only BasicEntity instances carry timestamps. A BasicEntity without a modification time
		// gives null, while a missing resource or any other type gets the current time and so
		// always looks freshly modified.
		if (ressource != null
				&& BasicEntity.class.isAssignableFrom(ressource.getClass()))
		{
			Calendar cal = ((BasicEntity) ressource)
					.getLastModificationTimeStamp();
			if (cal != null)
			{
				date = cal.getTime();
			}
		}
		
		else
			{
			date = new Date();
			}
		
		
		logger.info( "LoomVirtualFileSystemStore.getLastModified(" + uri + "): "+ date);
		
		return date;
	}


	public Date getCreationDate(String uri) throws WebdavException
	{
		Date date = null;
		logger.info("LoomVirtualFileSystemStore.getCreationDate(" + uri + ")");
		Object ressource = getResourceObject(uri);
		// Follows the same rules as getLastModified, using the creation time stamp instead.
		if (ressource != null
				&& BasicEntity.class.isAssignableFrom(ressource.getClass()))
		{
			Calendar cal = ((BasicEntity) ressource).getCreationTimeStamp();
			if (cal != null)
			{
				date = cal.getTime();
			}
		} else
			{
			date = new Date();
			}
		return date;
	}

	public String[] getChildrenNames(String uri) throws WebdavException
	{
		String[] children = null;
		
		logger.info("LoomVirtualFileSystemStore.getChildrenNames(" + uri + ")");

		// getResourcePath returns an empty array, not null, for paths it does not know.
		children = getResourcePath(uri);
		
		return children;
	}

	public InputStream getResourceContent(String uri) throws WebdavException,IOException
	{
		InputStream in = null;
		logger.info("LoomVirtualFileSystemStore.getResourceContent(" + uri + ")");
		
		// Get ressource
		Object ressource = getResourceObject(uri);

		if (ressource != null
				&& XmlDocument.class.isAssignableFrom(ressource.getClass()))
		{
			String strContent = null;
			XmlDocument xmlDoc = (XmlDocument) ressource;
			if (strContent == null)
				throw new WebdavException("No Content for XmlDocument: "+ xmlDoc.getId());
			in = new ByteArrayInputStream(strContent.getBytes());

		} else if (ressource != null
				&& ProcessInstance.class.isAssignableFrom(ressource.getClass()))
		{
			byte[] byteArray = null;

			// The report is rendered to PDF on every read; getResourceLength renders it again to
			// measure its size.
			ProcessInstance processInstance = (ProcessInstance) ressource;
			// Return INSTANCE as PDF
			byteArray = reportingManager.getProcessDescriptionByProcessInstanceIDAsPDF(processInstance 
							.getId());
					
			in = new ByteArrayInputStream(byteArray);
		} else if (ressource != null
				&& BlobDocument.class.isAssignableFrom(ressource.getClass()))
		{
			// Return BLOB
			Blob blob = null;
				try
				{
					in = new ByteArrayInputStream(blob.getBytes(1,
							(int) blob.length()));
				}
				catch (SQLException e)
				{
					throw new WebdavException(e);
				}
		} 
		else if (ressource == null
		|| !TextDocument.class.isAssignableFrom(ressource.getClass()))
		{
		// Fill with empty space;
		in = new ByteArrayInputStream(" ".getBytes());
	}
		// A missing resource, or any type other than TextDocument that no branch above matches,
		// gets a one-space stream whose length matches the default of 1 in getResourceLength.
		return in;
	}

	public long getResourceLength(String uri) throws WebdavException
	{
		// Defaults to 1, the size of the placeholder stream that getResourceContent returns for
		// unknown resources.
		long length = 1;
		Object ressource = getResourceObject(uri);

		if (ressource != null
				&& Document.class.isAssignableFrom(ressource.getClass()))
			{
			// A Document with a null size keeps the default of 1.
			if (((Document) ressource).getDocSize() != null)
				{
				length = ((Document) ressource).getDocSize();
				}
			}
		else if (ressource != null
				&& ProcessInstance.class.isAssignableFrom(ressource.getClass()))
			{
			try
				{
				// Measures the PDF by generating it in full, so a size query on report.pdf costs a
				// complete render; a null result keeps the default of 1.
				byte[] byteArray = reportingManager.getProcessDescriptionByProcessInstanceIDAsPDF(((ProcessInstance) ressource)
								.getId());
				if (byteArray != null)
					{
					length = byteArray.length;
					}
				}
			catch (IOException e)
				{
				throw new WebdavException(e);
				}
			}
		logger.info("LoomVirtualFileSystemStore.getResourceLength(" + uri
				+ ") = " + length);
		return length;
	}

	/**
	 * Not supported to change business data on a delete operation
	 */
	public void removeObject(String uri) throws WebdavException
		{
		logger.info("LoomVirtualFileSystemStore.removeObject(" + uri + ")="
			+ false);
		
		// Throws for every uri, folders included, after logging the outcome as false.
		throw new WebdavException("Method 'removeObject' not Supported");
		
			}

	/**
	 * Helper to compose a file tree
	 * Scheme:
	 * 	/:	lists pd
	 * 	/pd:	lists the latest ProcessDefinitions
	 * 	/pd/{ProcessDefinitionName}:	lists the ProcessInstances
	 *  /pd/{ProcessDefinitionName}/{PIID_ProcessInstanceName}:	lists report.pdf and the documents
	 */
	private String[] getResourcePath(String uri)
	{
		List<String> names = new ArrayList<String>();
		
		// Split Folders
		String[] pathEl = uri.split("/");
		// Examples: '/pd' gives two elements and lists the latest definitions; '/pd/Order' gives
		// three and lists its instances; '/pd/Order/42_review' gives four and lists report.pdf
		// plus the documents of instance 42. Fewer than two elements, as for '/', lists only pd.
		int pathLength = pathEl.length;
		if (pathLength >= 2)
		{
			if ("pd".equalsIgnoreCase(pathEl[1]))
			{
				// split drops trailing empty strings, so '/pd/' also lands here.
				if (pathLength == 2)
				{
					// /pd
					// List ProcessDefinitions
					List<ProcessDefinition> processDefinitions = processDefinitionManager
							.findLatestProcessDefinitions();
					for (ProcessDefinition processDefinition : processDefinitions)
					{
						names.add(processDefinition.getName());

					}
				} else if (pathLength == 3)
				{
					// /pd/{ProcessDefinitionName}
					// List ProcessInstances

					String strProcessDefinitionName = pathEl[2];
					
					List<ProcessInstance> processInstances = processInstanceManager.findProcessInstancesByProcessDefinitionName(strProcessDefinitionName);
									for (ProcessInstance processInstance : processInstances)
					{
						// Instance folders are named id_name; the other methods split that name at
						// the first underscore to get the id back.
						names.add(processInstance.getId()+ "_"+ processInstance.getName());
					}
				}
				else if (pathLength == 4)
				{// /pd/{ProcessDefinitionName}/{PIID_ProcessInstanceName}

					String strProcessInstanceName = pathEl[3];
					//strProcessInstanceName
					String[] temp = strProcessInstanceName.split("_");
					// A folder name whose prefix is not numeric makes Long.valueOf throw
					// NumberFormatException out of the listing.
					String strProcessInstanceID = temp[0];
					// ADD report.pdf
					names.add("report.pdf");
					// List Documents of process instance
					List<Document> documents = documentManager.getDocumentsByEntity(ProcessInstance.class, Long.valueOf(strProcessInstanceID));
					// Document names follow report.pdf in the order the document manager returns
					// them.
					for (Document document : documents)
						{
						String strDocumentName = document.getName();
						names.add(strDocumentName);
						}
				}
			}
		} 
		else
		{
			// Build /pd
			names.add("pd");
		}
		
		// A first segment other than pd, such as '/documents', falls through to an empty array.
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Helper to get process specific objects from the requested path uri
	 * Scheme:
	 * pd/{ProcessDefinitionName}
	 * pd/{ProcessDefinitionName}/{PIID_ProcessInstanceName}
	 * pd/{ProcessDefinitionName}/{PIID_ProcessInstanceName}/report.pdf
	 * The found object is looked up again for each requested uri.
	 */
	private Object getResourceObject(String uri)
	{
		Object ressource = null;
		if (ressource != null)
			{
			}
		
		// Split Folders
		String[] pathEl = uri.split("/");
		int pathLength = pathEl.length;
		// Paths of fewer than three elements, such as '/' and '/pd', always resolve to null;
		// objectExists forces those two to exist.
		if (pathEl.length > 2)
		{
			// The branches test five, then four, then three elements, so the deepest matching form
			// wins.
			if ("pd".equalsIgnoreCase(pathEl[1]))
			{
			// Get file /pd/file/{ProcessDefinitionVersion}/{filename}
				if(pathLength > 3 && "file".equalsIgnoreCase(pathEl[2]))
					{
			String strProcessDefinitionName = pathEl[2];
				String strFileName = pathLength > 4 ? pathEl[4] : null;
					
				String strProcessDefinitionVersion = pathEl[3];
							Long longProcessDefinitionVersion = Long.valueOf(strProcessDefinitionVersion).longValue();
					}
				// Get document or report
				else
				if (pathLength >= 5)
				{
					// get ProcessDefinition
					String strProcessDefinitionName = pathEl[2];
					// get ProcessInstance
					String strProcessInstanceName = pathEl[3];
					// get document or report.pdf
					String strFileName = pathEl[4];
					// Example: '/pd/Order/42_review/report.pdf' has five elements, and the prefix
					// 42 selects the process instance whose report getResourceContent renders.
					if (strFileName.equalsIgnoreCase("report.pdf"))
					{
								// get report, no further operations
									// Get ProcessInstanceID
						String[] temp = strProcessInstanceName.split("_");
						String strID = temp[0];
						Long id = Long.valueOf(strID);
						ressource = processInstanceManager.findProcessInstanceByID(id);
					} else
					{
						String[] temp = strProcessInstanceName.split("_");
						String strProcessInstanceID = temp[0];
						Long id;
						try 
							{
							id = Long.valueOf(strProcessInstanceID);
						} 
						catch (NumberFormatException e) {
							}						
						}
							
					}// Get ProcessInstance
				else if (pathLength >= 4)
				{
					// get ProcessDefinition
					String strProcessDefinitionName = pathEl[2];
					// get ProcessInstance
					String strProcessInstanceName = pathEl[3];
					String[] temp = strProcessInstanceName.split("_");
					String strID = temp[0];
					// A non-numeric prefix throws NumberFormatException, which reaches
					// objectExists and every other caller of this lookup.
					Long id = Long.valueOf(strID);
					// Four elements name an instance folder: '/pd/Order/42_review' resolves to
					// instance 42, and the definition name in pathEl[2] plays no part in the
					// lookup.
					ressource = processInstanceManager.findProcessInstanceByID(id);
					
				}
				else if (pathLength >= 3)
		{
			String strProcessDefinitionName = pathEl[2];
			// Three elements name a definition, which is resolved by name to its latest version.
			ressource = processDefinitionManager.findLatestProcessDefinitionByName(strProcessDefinitionName);
			}
			}
			else if ("NodeInstances".equalsIgnoreCase(pathEl[1]))
			{
			// Get NodeInstance
			String strNodeInstanceId = pathEl[2];
			String strNodeName = pathEl[3];
			}
			// Get Document
			else if ("documents".equalsIgnoreCase(pathEl[1])
					&& pathEl.length >= 3)
			{
			// /documents/{DocumentID}:
			String strDocumentId = pathEl[2];
			Long longId= Long.valueOf(strDocumentId);
			}
			}
		
		return ressource;
	}

	/* (non-Javadoc)
	 * @see net.sf.webdav.IWebdavStore#checkAuthentication(net.sf.webdav.ITransaction)
	 */
	
	public void checkAuthentication(ITransaction transaction) 
		{
		checkAuthentication();
		}

	/* (non-Javadoc)
	 * @see net.sf.webdav.IWebdavStore#commit(net.sf.webdav.ITransaction)
	 */
	
	public void commit(ITransaction transaction) 
		{
		commit();
		}

	/* (non-Javadoc)
	 * @see net.sf.webdav.IWebdavStore#createFolder(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public void createFolder(ITransaction transaction, String uri) 
		{
		createFolder(uri);
		}

	/* (non-Javadoc)
	 * @see net.sf.webdav.IWebdavStore#createResource(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public void createResource(ITransaction transaction, String uri) 
		{
		createResource(uri);
		}

	/* (non-Javadoc)
	 * @see net.sf.webdav.IWebdavStore#getChildrenNames(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public String[] getChildrenNames(ITransaction transaction, String uri) 
		{
		return getChildrenNames(uri);
		}

	/* (non-Javadoc)
	 * @see net.sf.webdav.IWebdavStore#getResourceContent(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public InputStream getResourceContent(ITransaction transaction, String uri) 
		{
		try
			{
			return getResourceContent(uri);
			}
		catch (IOException e)
			{
			// The plain method declares IOException; wrapping it in WebdavException, which this
			// overload throws without declaring, keeps the interface signature.
			throw new WebdavException(e);
			}
		}

	/* (non-Javadoc)
	 * @see net.sf.webdav.IWebdavStore#getResourceLength(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public long getResourceLength(ITransaction transaction, String uri) 
		{
		return getResourceLength(uri);
		}

	/* (non-Javadoc)
	 * @see net.sf.webdav.IWebdavStore#getStoredObject(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public StoredObject getStoredObject(ITransaction transaction, String uri)
		{
		// Folder status comes from the dot test, so definition and instance folders get length 0.
		// getResourceLength runs only for dotted paths, such as report.pdf, where it renders the
		// PDF.
		if (!objectExists(uri)) return null;
		StoredObject so = new StoredObject();
		so.setFolder(isFolder(uri));
		so.setLastModified(getLastModified(uri));
		so.setCreationDate(getCreationDate(uri));
		so.setResourceLength(so.isFolder() ? 0 : getResourceLength(uri));
		return so;
		}

	/* (non-Javadoc)
	 * @see net.sf.webdav.IWebdavStore#removeObject(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public void removeObject(ITransaction transaction, String uri) 
		{
		removeObject(uri);
		}

	/**
	 * @see net.sf.webdav.IWebdavStore#rollback(net.sf.webdav.ITransaction)
	 */
	
	public void rollback(ITransaction transaction)
		{
		rollback();
		}

	/**
	 *  @see net.sf.webdav.IWebdavStore#setResourceContent(net.sf.webdav.ITransaction, java.lang.String, java.io.InputStream, java.lang.String, java.lang.String)
	 */
	
	public long setResourceContent(ITransaction transaction, String uri, InputStream is,
			String contentType, String characterEncoding)
			 
			{
		setResourceContent(uri, is, contentType, characterEncoding);
		// Returns -1 regardless of the size of the upload.
		return -1;
			}

}
