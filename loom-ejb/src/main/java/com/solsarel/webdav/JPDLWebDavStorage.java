/*
 * Exposes a directory on disk as a WebDAV store for net.sf.webdav: existence checks, listings,
 * timestamps, reads, folder creation and deletes act on files below root. Uploaded content is not
 * written to a file; it is read fully into a string and handed to the BPM deployment service as a
 * JPDL process definition. Each method that touches a file first passes its URI through
 * resolveFile, which keeps the path inside root. The transaction-taking overloads ignore their
 * ITransaction and delegate to the plain methods. Trace messages are logged only when debug equals
 * 1.
 */
package com.solsarel.webdav;

import com.solsarel.bpm.beans.BPMDeploymentManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.formating.ExceptionLogHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;

import net.sf.webdav.ITransaction;
import net.sf.webdav.IWebdavStore;
import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * WebDav Integration for JPDL ProcessDefinitions
 */
public class JPDLWebDavStorage implements IWebdavStore {

	/** Log. */
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Directory that every URI is resolved against; begin creates it when it is absent.
	 */
	private File root = null;

	/**
	 * Only the value 1 turns on the warn-level trace messages; the File-only constructor passes
	 * -1, which leaves them off.
	 */
	private int debug = -1;

	/**
	 * BPM Deploymentservice
	 */
	@EJB(name = "java:app/loom-ejb/BPMDeploymentManagerImpl")
	BPMDeploymentManager bpmDeploymentManager;

	/**
	 * Unboxes the Integer into the int field, so a null debug throws NullPointerException here. No
	 * EJB lookup happens on this path, so bpmDeploymentManager is not filled by this constructor.
	 */
	public JPDLWebDavStorage(Integer debug, File root) {

		this.root = root;
		this.debug = debug;
	}

	/**
	 * Constructor called by net.sf.webdav.WebdavServlet (init-param ResourceHandlerImplementation);
	 * the class is not container managed, so the @EJB field is looked up here.
	 */
	public JPDLWebDavStorage(File root) {
		// Java requires this(...) to come first, so root and debug are set before initEJBs fills
		// the deployment manager.
		this(-1, root);
		JNDIHelper.initEJBs(this);
	}

	/**
	 * Builds the file for a URI under root and rejects any URI whose canonical path lies outside
	 * root. Example with root /data/jpdl: '/a.jpdl' gives /data/jpdl/a.jpdl and passes;
	 * '/../etc/x' gives /data/etc/x and throws WebdavException.
	 */
	private File resolveFile(String uri) throws WebdavException {
		File file = new File(root, uri);
		try {
			// Canonical paths collapse '..' segments and symbolic links, so the comparison sees
			// where the file actually lies.
			String basePath = root.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/jpdl2 from passing as a child
			// of /data/jpdl.
			String basePrefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			// The equals test lets the root itself through, for example for the URI '/'.
			if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
				throw new WebdavException("invalid path: " + uri);
			}
		} catch (IOException e) {
			// An I/O failure while canonicalizing is rethrown as WebdavException, so callers deal
			// with one exception type.
			throw new WebdavException(e);
		}
		return file;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#begin(java.security.Principal)
	 */

	public ITransaction begin(Principal principal) throws WebdavException {

		if (debug == 1)
			logger.warn("LocalFileSystemStore.begin()");
		
		// mkdirs also creates missing parent directories; if it fails, the call ends with a
		// WebdavException.
		if (!root.exists())
			{
			if (!root.mkdirs())
				{
				throw new WebdavException("root path: "
						+ root.getAbsolutePath() + " does not exist and could not be created");
				}
			}
		// No transaction object is created; every ITransaction overload below ignores its
		// transaction argument.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#checkAuthentication()
	 */

	public void checkAuthentication() throws SecurityException {

		if (debug == 1)
		{
			logger.warn(	"LocalFileSystemStore.checkAuthentication()");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#commit()
	 */

	public void commit() throws WebdavException {

		if (debug == 1)
			logger.warn("LocalFileSystemStore.commit()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#rollback()
	 */

	public void rollback() throws WebdavException {

		if (debug == 1)
		{
			logger.warn(	"LocalFileSystemStore.rollback()");
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#objectExists(java.lang.String)
	 */

	public boolean objectExists(String uri) throws WebdavException {

		File file = resolveFile(uri);

		if (debug == 1)
		{
			logger.warn(	"LocalFileSystemStore.objectExists(" + uri + ")="
					+ file.exists());
		}
		return file.exists();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#isFolder(java.lang.String)
	 */

	public boolean isFolder(String uri) throws WebdavException {

		File file = resolveFile(uri);

		if (debug == 1)
		{
			logger.warn(	"LocalFileSystemStore.isFolder(" + uri + ")="
					+ file.isDirectory());
		}
		return file.isDirectory();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#isResource(java.lang.String)
	 */

	public boolean isResource(String uri) throws WebdavException {

		File file = resolveFile(uri);

		if (debug == 1)
		{
			logger.warn(	"LocalFileSystemStore.isResource(" + uri + ") "
					+ file.isFile());
		}
		return file.isFile();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#createFolder(java.lang.String)
	 */

	public void createFolder(String uri) throws WebdavException {
		if (debug == 1)
			{
			logger.warn("LocalFileSystemStore.createFolder(" + uri + ")");
			}
		File file = resolveFile(uri);
		// mkdir creates only the last path element, so a missing parent or an existing entry makes
		// it return false, and the call throws.
		if (!file.mkdir())
			{
			throw new WebdavException("cannot create folder: " + uri);
			}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#createResource(java.lang.String)
	 */

	public void createResource(String uri) throws WebdavException {

		if (debug == 1)
			{
			logger.warn(	"LocalFileSystemStore.createResource(" + uri + ")");
			}
		File file = resolveFile(uri);
		try
		{
		// createNewFile returns false when the file already exists, and that case is reported as
		// an error.
		if (!file.createNewFile())
			{
			throw new WebdavException("cannot create file: " + uri);
			}
		}
		catch (IOException e)
		{
			if (debug == 1)
			{
				logger.warn(	"LocalFileSystemStore.createResource(" + uri + ") failed");
			}
			throw new WebdavException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#setResourceContent(java.lang.String, java.io.InputStream, java.lang.String, java.lang.String)
	 */

	public void setResourceContent(String uri, InputStream is,
			String contentType, String characterEncoding) throws WebdavException {
		if (debug == 1)
			{
			logger.warn(	"LocalFileSystemStore.setResourceContent(" + uri + ")");
			}
		try 
		{
			// The uri is not used here: the stream is deployed as JPDL and nothing is written
			// below root.
			deployJPDL(is, characterEncoding);
		} 
		catch (IOException e) {
			logger.error(ExceptionLogHelper.formatException(e),e);
			// The original IOException is logged with its stack trace here because the thrown
			// WebdavException carries only a message.
			throw new WebdavException("could not deploy JPDL");
			}

	}
/**
 * Reads the stream to its end into memory, decodes it with the request's character encoding, or
 * UTF-8 when none is given, and passes the text to deployFromJPDL. An unknown encoding name makes
 * toString throw UnsupportedEncodingException, an IOException that setResourceContent turns into a
 * WebdavException.
 */
private void deployJPDL(InputStream is, String characterEncoding) throws IOException
	{
	ProcessDefinition processDefinition = null;
	
	// get a String from inputstream
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
	int i;
	// read() returns -1 only at end of stream, so the loop copies every byte, one call per byte;
	// the stream is left open.
	while ((i=is.read()) != -1)
		{
		bos.write(i);
		}
	processDefinition = bpmDeploymentManager.deployFromJPDL(bos.toString(characterEncoding != null ? characterEncoding : "UTF-8"));
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#getLastModified(java.lang.String)
	 */

	public Date getLastModified(String uri) throws WebdavException {

		if (debug == 1)
			{
			logger.warn(	"LocalFileSystemStore.getLastModified(" + uri + ")");
			}
		File file = resolveFile(uri);
				
		// lastModified returns 0 for a missing file, which gives a Date at the epoch.
		return new Date(file.lastModified());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#getCreationDate(java.lang.String)
	 */

	public Date getCreationDate(String uri) throws WebdavException {

		if (debug == 1)
			{
			logger.warn(	"LocalFileSystemStore.getCreationDate(" + uri + ")");
			}
		File file = resolveFile(uri);
						
			// java.io.File has no creation-time accessor, so this returns the same last-modified
			// value as getLastModified.
			return new Date(file.lastModified());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#getChildrenNames(java.lang.String)
	 */

	public String[] getChildrenNames(String uri) throws WebdavException {

		if (debug == 1)
			{
			logger.warn(	"LocalFileSystemStore.getChildrenNames(" + uri + ")");
			}
				File file = resolveFile(uri);
		
		// Plain files and missing paths both yield null, not an empty array.
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			List<String> childList = new ArrayList<String>();
			// Only bare entry names are collected, not paths, in the order listFiles returns them.
			for (int i = 0; i < children.length; i++) {
				String name = children[i].getName();
				childList.add(name);
			}
		String[] childrenNames = new String[childList.size()];
			childrenNames = childList.toArray(childrenNames);
			return childrenNames;
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#getResourceContent(java.lang.String)
	 */

	public InputStream getResourceContent(String uri) throws WebdavException {

		if (debug == 1)
			{
			logger.warn(	"LocalFileSystemStore.getResourceContent(" + uri + ")");
			}
		File file = resolveFile(uri);

		try
		{
			// The caller receives an open stream and must close it; a missing file raises
			// FileNotFoundException, which is wrapped below.
			return new BufferedInputStream(new FileInputStream(file));
		}
		catch (IOException e)
		{
			if (debug == 1)
			{
				logger.warn(	"LocalFileSystemStore.getResourceContent(" + uri + ") failed");
			}
			throw new WebdavException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#getResourceLength(java.lang.String)
	 */

	public long getResourceLength(String uri) throws WebdavException {

		if (debug == 1)
			{
			logger.warn(	"LocalFileSystemStore.getResourceLength(" + uri + ")");
			}
		File file = resolveFile(uri);

		// java.io.File reports 0 for a missing file.
		return file.length();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.webdav.IWebdavStore#removeObject(java.lang.String)
	 */

	public void removeObject(String uri) throws WebdavException {

		File file = resolveFile(uri);
		// delete removes a directory only when it is empty, so a non-empty folder fails here and
		// throws below.
		boolean success = file.delete();
		if (debug == 1)
		{
			logger.warn(	"LocalFileSystemStore.removeObject(" + uri + ")="
					+ success);
		}
		if (!success) {
			throw new WebdavException("cannot delete object: " + uri);
		}
	}

	/**
	 * @see net.sf.webdav.IWebdavStore#checkAuthentication(net.sf.webdav.ITransaction)
	 */
	
	public void checkAuthentication(ITransaction transaction) 
		{
		checkAuthentication();
		}

	/**
	 * @see net.sf.webdav.IWebdavStore#commit(net.sf.webdav.ITransaction)
	 */
	
	public void commit(ITransaction transaction) 
		{
		commit();
		}

	
	
/**
 * @see net.sf.webdav.IWebdavStore#createFolder(net.sf.webdav.ITransaction, java.lang.String)
 */	
	
	public void createFolder(ITransaction transaction, String uri) 
		{
		createFolder(uri);
		}

	/**
	 * @see net.sf.webdav.IWebdavStore#createResource(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public void createResource(ITransaction transaction, String uri) 
		{
		createResource(uri);
		}

	
	/**
	 * @see net.sf.webdav.IWebdavStore#getChildrenNames(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public String[] getChildrenNames(ITransaction transaction, String uri) 
		{
		return getChildrenNames(uri);
		}

	/**
	 * @see net.sf.webdav.IWebdavStore#getResourceContent(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public InputStream getResourceContent(ITransaction transaction, String uri) 
		{
		return getResourceContent(uri);
		}

	/**
	 * @see net.sf.webdav.IWebdavStore#getResourceLength(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public long getResourceLength(ITransaction transaction, String uri) 
		{
		return getResourceLength(uri);
		}

	/**
	 * @see net.sf.webdav.IWebdavStore#getStoredObject(net.sf.webdav.ITransaction, java.lang.String)
	 */
	
	public StoredObject getStoredObject(ITransaction transaction, String uri) {
		// A missing object yields null before any other lookup; each later getter resolves the
		// path again.
		if (!objectExists(uri)) return null;
		StoredObject so = new StoredObject();
		so.setFolder(isFolder(uri));
		so.setLastModified(getLastModified(uri));
		so.setCreationDate(getCreationDate(uri));
		// Folders report length 0, so file.length is read only for files.
		so.setResourceLength(so.isFolder() ? 0 : getResourceLength(uri));
		return so;
	}

	/**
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
	 * @see net.sf.webdav.IWebdavStore#setResourceContent(net.sf.webdav.ITransaction, java.lang.String, java.io.InputStream, java.lang.String, java.lang.String)
	 */
	
	public long setResourceContent(ITransaction transaction, String uri, InputStream is, String contentType, String characterEncoding) 
		{
		setResourceContent(uri, is, contentType, characterEncoding);
		// Returns -1 regardless of how many bytes were read from the stream.
		return -1;
		}

}
