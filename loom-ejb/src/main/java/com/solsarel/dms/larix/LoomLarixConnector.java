package com.solsarel.dms.larix;

import com.solsarel.DefaultConfiguration;
import com.solsarel.dms.DMSException;
import com.sydador.bean.SaDocAccessDataImpl;
import com.sydador.connector.SaClassicConnector;
import com.sydador.connector.SaClassicConnectorImpl;
import com.sydador.connector.ldap.SaLDAPAuthenticator;
import com.sydador.connector.rmi.SaConnector;
import com.sydador.connector.rmi.SaRMIEventHandler;
import com.sydador.connector.rmi.SaRMIEventStorage;
import com.sydador.connector.rmi.SaRMISystemApplication;
import com.sydador.constants.SaPatterns;
import com.sydador.exception.SaAuthenticationException;
import com.sydador.exception.SaDBException;
import com.sydador.exception.SaDDCException;
import com.sydador.exception.SaGetNodeException;
import com.sydador.exception.SaJCRException;
import com.sydador.exception.SaLockException;
import com.sydador.exception.SaSearchFieldException;
import com.sydador.exception.SaSetACLException;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaDocAccessData;
import com.sydador.intf.SaEvent;
import com.sydador.intf.SaEventListener;
import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaLockInfo;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaSaveInfo;
import com.sydador.intf.SaSearchCriteria;
import com.sydador.intf.SaVersionData;
import com.sydador.jni.SaJNIDocAccessData;
import com.sydador.jni.SaJNIReadBuffer;
import com.sydador.rmi.SaContentStream;
import com.sydador.rmi.SaPropertyValueImpl;
import com.sydador.rmi.SaRMIInputStream;
import com.sydador.util.SaServerConfig;
import com.sydador.util.SydadorDataType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * todo: replace with a singleton e.g. connection-pool
 */
public class LoomLarixConnector implements SaClassicConnector {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(SaClassicConnectorImpl.class);

	private SaConnector connector = null;
	private SaRMISystemApplication sysConnector = null;
	private int usertoken = 0;
	private Properties settings = null;
	private static String larixBrokerName = null;
	private static Vector<String> foIpHostList = new Vector<String>();

	/**
	 * Resolves the broker, collects the main and backup broker hosts into the static failover
	 * list, and loads the settings used later for the commit mode. Any failure ends in a
	 * DMSException.
	 */
	public LoomLarixConnector() {
		try {
			String configPath = "";
			String log4jFile = configPath + File.separator + "log4j.properties";
			File file = new File(log4jFile);
			// log4j.properties is read relative to the file separator, because configPath is
			// empty. When the file is absent, logging keeps its existing configuration.
			if (file.exists()) {
				PropertyConfigurator.configure(log4jFile);
			}
			LOGGER.debug("Start SaClassicConnector object.");
			// Two backup brokers are probed when the "Broker" section gives no BackupCount. A
			// BackupCount that is not a number throws NumberFormatException, which is handled by
			// the catch below.
			int noFoHosts = 2;
			lookUpSystemComponents();

			Properties mainInfo = sysConnector.loadSettings("Broker");
			if (null != mainInfo) {
				String mainHostIP = (String) mainInfo.get("IpHost");
				addHostIP(mainHostIP);
				String nrBrokerHostsStr = (String) mainInfo.get("BackupCount");
				// A missing or empty BackupCount keeps the default of two backups.
				if (null != nrBrokerHostsStr && !"".equals(nrBrokerHostsStr)) {
					noFoHosts = Integer.parseInt(nrBrokerHostsStr);
				}
			}

			// Backups are read as "Broker.Backup.1" to "Broker.Backup.n". Reading stops at the
			// first missing section.
			for (int i = 1; i <= noFoHosts; i++) {
				Properties foInfo = sysConnector.loadSettings("Broker.Backup." + i);
				if (null == foInfo) {
					break;
				}
				String foHostIP = (String) foInfo.get("IpHost");
				addHostIP(foHostIP);
			}

			usertoken = 0;
			settings = sysConnector.loadSettings();
			LOGGER.debug("SaClassicConnector object created.");
		} catch (Throwable e) {
			LOGGER.error(" Failed to create a instance of the SaClassicConnector ", e);
			boolean brokerConnected = false;
			// The failover hosts are tried only when the first error was a ConnectException. The
			// main host is first in the list, followed by the backups in order.
			if (e instanceof ConnectException) {
				// Is there a possible Automatic Failover Broker Server
				for (int i = 0; i < foIpHostList.size(); i++) {
					String failoverServername = foIpHostList.get(i);
					try {
						foLookUp(failoverServername);
						brokerConnected = true;
						// The first host that connects ends the search. A failed lookup is logged
						// and the next host is tried.
						break;
					} catch (SaSystemException e1) {
						LOGGER.error(" Failed to look ' " + failoverServername + '\'' + e1.getMessage());
					}
				}

				if (brokerConnected) {
					try {
						settings = sysConnector.loadSettings();
						return;
					} catch (Exception e1) {
						LOGGER.error(" Failed to load the settings from the FailOver BrokerServer ", e1);
						throw new DMSException(e1);
					}
				}

				if (!brokerConnected) {
					try {
						lookUpSystemComponents();
					} catch (Exception e1) {
						LOGGER.error(" Failed to connect to the BrokerServer ", e1);
						throw new DMSException(e1);
					}
				}
			}
			throw new DMSException(e);
		}
	}

	/**
	 * gets configuration.
	 * 
	 * @param section
	 *            Section
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 */
	public Properties getConfiguration(final String section) throws SaSystemException,
			SaAuthenticationException {
		tokencheck();

		try {
			if (sysConnector == null) {
				throw new SaSystemException("Missing Connection");
			}
			return sysConnector.loadSettings(section);
		} catch (RemoteException e) {
			LOGGER.error("Error reading configuration.", e);
			throw new SaSystemException("Error reading configuration.", e);
		}
	}

	/**
	 * stop larix server.
	 * 
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 */
	public void stopServer() throws SaSystemException, SaAuthenticationException {
		tokencheck();
		try {
			if (sysConnector == null) {
				throw new SaSystemException("Missing Connection");
			}
			sysConnector.stopServer();
		} catch (RemoteException e) {
			LOGGER.error(" Error while stoping the server ", e);
			throw new SaSystemException(" Error while stoping the server ", e);
		}
	}

	/**
	 * get DDC names.
	 * 
	 * @return Array of DDC names
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 */
	@Override
	public String[] getDefinitions() throws SaSystemException, SaAuthenticationException {
		tokencheck();
		return connector.loadDDCNames(usertoken);
	}

	/**
	 * get DB fields.
	 * 
	 * @param name
	 *            name of DDC
	 * @return Array of fields.
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 */
	@Override
	public SaFieldDescription[] getDBDefinition(final String name) throws SaSystemException,
			SaAuthenticationException {
		tokencheck();
		return connector.getFieldDescriptions(usertoken, name);
	}

	/**
	 * Logon.
	 * 
	 * @param username
	 *            Username
	 * @param password
	 *            Password
	 * @param type
	 *            type
	 * @param client
	 *            Client ID
	 * @return User ID
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaSystemException
	 *             System Exception
	 */
	@Override
	public int logon(final String username, final String password, final int type, final String client)
			throws SaAuthenticationException, SaSystemException {
		if ((connector == null) || null == sysConnector) {
			throw new SaSystemException("Missing Larix Connection at host: " + larixBrokerName);
		}
		if (usertoken != 0) {
			throw new SaAuthenticationException("connection is already in use"); // TODO: define specific exception
		}

		Properties config = null;
		try {
			config = sysConnector.loadSettings("ApplicationServer");
		} catch (RemoteException e) {
			throw new SaSystemException(" Failed to load the configuration ", e);
		}
		// A non-empty "ldap_provider_url" in the ApplicationServer settings switches logon to
		// LDAP. The password is then checked by LDAP after trimming, and the server logon is made
		// without it. A null password throws NullPointerException here.
		if (null != config && config.containsKey("ldap_provider_url") && null != config.get("ldap_provider_url")
				&& !"".equals(config.get("ldap_provider_url"))) {
			// LDAP active, so check username and passord via LDAP
			SaLDAPAuthenticator saLdapAuthen = connector.getAuthenticator();
			DirContext authenticate = saLdapAuthen.authenticate(username, password.trim().toCharArray());
			if (null == authenticate) {
				throw new SaAuthenticationException("The LDAP Authentication fails for the given user '" + username + "'");
			}
			try {
				// The LDAP context is used only to prove the credentials, so it is closed at once.
				// A close failure does not stop the logon.
				authenticate.close();
			} catch (NamingException e) {
				LOGGER.error(" Failed to close the LDAP connection" + e.getMessage());
			}
			usertoken = connector.logon(username, type, client);
		} else {
			usertoken = connector.logon(username, password, type, client);
		}

		return usertoken;
	}

	/**
	 * Logon.
	 * 
	 * @param username
	 *            Username
	 * @param type
	 *            type
	 * @param client
	 *            Client ID
	 * @return User ID
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaSystemException
	 *             System Exception
	 */
	public int logon(final String username, final int type, final String client) throws SaAuthenticationException,
			SaSystemException {
		if (connector == null || sysConnector == null) {
			throw new SaSystemException("Missing Larix Connection");
		}
		if (usertoken != 0) {
			throw new SaAuthenticationException("connection is already in use"); // TODO: define specific exception
		}
		usertoken = connector.logon(username, type, client);
		return usertoken;
	}

	/**
	 * Logoff.
	 * 
	 * @return true if logoff was successful, false otherwise
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaSystemException
	 *             System Exception
	 */
	@Override
	public boolean logoff() throws SaAuthenticationException, SaSystemException {
		// usertoken is cleared in finally, so the instance can log on again even when logoff
		// throws or returns false.
		tokencheck();
		boolean isLoggedOff = false;
		try {
			isLoggedOff = connector.logoff(usertoken);
		} finally {
			usertoken = 0;
		}
		return isLoggedOff;
	}

	/**
	 * reads a document.
	 * 
	 * @param docHdoc
	 *            ID of the document
	 * @param currentRevision
	 *            Boolean for the current version
	 * @param elementNumber
	 *            Sub document element
	 * @return Document
	 * @throws SaSystemException
	 *             UserException
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 */
	@Override
	public InputStream readDocument(final String docHdoc, final boolean currentRevision, final int elementNumber)
			throws SaSystemException, SaAuthenticationException {
		tokencheck();
		// Read rights are checked first. A missing node is reported as an authentication failure,
		// the same as no read right.
		try {
			SaJNIDocAccessData accessData = connector.getNodeAccessData(usertoken, docHdoc);
			if (accessData == null || (accessData != null && !accessData.isReadable()))
				throw new SaAuthenticationException("insufficient rights for accessing document; HDOC: " + docHdoc);
		} catch (SaGetNodeException e) {
			throw new SaAuthenticationException("insufficient rights for accessing document; HDOC: " + docHdoc);
		}

		// The content is not read here. The returned stream fetches it through connector using
		// this usertoken, so logging off first leaves the stream without a valid session.
		return new SaRMIInputStream(usertoken, docHdoc, currentRevision, elementNumber, connector);
	}

	/**
	 * read the fields and their values of a document.
	 * 
	 * @param documentSysRowID
	 *            HDOC ID
	 * @param ddcName
	 *            Name of DDC
	 * @param fields
	 *            only these fields will be returned
	 * @return Field
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 */
	public SaPropertyValue[] readDocumentMetadata(final String documentSysRowID, final String ddcName,
			final String[] fields) throws SaSystemException, SaAuthenticationException {
		tokencheck();
		return connector.readDocumentMetadata(usertoken, documentSysRowID, ddcName, fields);
	}

	/**
	 * creates a document.
	 * 
	 * @param ddcName
	 *            DDC name(document type)
	 * @param namevaluePairs
	 *            fields
	 * @param content
	 *            document
	 * @return save info of the document
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaDDCException
	 *             Wrong DDC file
	 */
	@Override
	public SaSaveInfo createDocument(final String ddcName, final Properties namevaluePairs,
			final InputStream[] content, final String versionComment) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		return createDocument(ddcName, namevaluePairs, content, versionComment, null);
	}

	/**
	 * Creates a document in three steps: the metadata node is created, its content is replaced
	 * with every given stream in order, and it is stored as new with the configured commit mode.
	 * Mandatory fields are checked before anything is sent to the server.
	 */
	public SaSaveInfo createDocument(final String ddcName, final Properties namevaluePairs,
			final InputStream[] content, final String versionComment, final String acls) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		tokencheck();
		SaFieldDescription[] fieldDescriptions = getDBDefinition(ddcName);

		//TODO: check all metadata

		List<String> errMsgList = checkMandatory(fieldDescriptions, namevaluePairs);
		if (errMsgList.size() > 0) {
			throw new SaSystemException(" Checking mandatory fields failed. " + errMsgList);
		}

		SaSaveInfo saveinfo = null;
		try {
			ArrayList<SaPropertyValue> saPropertyValues = getSAPropertyValues(ddcName, fieldDescriptions,
					namevaluePairs);
			saveinfo = connector.createDocument(usertoken, ddcName, saPropertyValues);

			// With null content, only metadata is stored. An empty array clears the content and
			// writes nothing.
			if (content != null) {
				connector.clearContent(usertoken);
				for (InputStream c : content) {
					writeContent(usertoken, c);
				}
			}
			// The saveinfo from createDocument is replaced by the result of storeDocument.
			saveinfo = connector.storeDocument(usertoken, true, getCommitMode(), versionComment, ddcName, acls);
		} catch (SaJCRException e) {
			StringBuilder sb = new StringBuilder();
			sb.append("Error creating document: usertoken: ").append(usertoken).append(" ddcName: ").append(ddcName);
			throw new SaSystemException(sb.toString(), e);
		}
		return saveinfo;
	}

	/**
	 * updates a document.
	 * 
	 * @param ddcName
	 *            DDC name(document type)
	 * @param documentHDOC
	 *            Document HDOC ID
	 * @param namevaluePairs
	 *            Fields and their values
	 * @param content
	 *            documents
	 * @return save info of the document
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaDDCException
	 *             DDC Exception.
	 */
	@Override
	public SaSaveInfo updateDocument(final String ddcName, final String documentHDOC, final Properties namevaluePairs,
			final InputStream[] content, final String versionComment) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		return updateDocument(ddcName, documentHDOC, namevaluePairs, content, versionComment, null);
	}
	public boolean lockDocument(final String sysRowId, final String ddcName) throws SaSystemException,
		SaAuthenticationException, SaLockException {
		tokencheck();

		try {
			// The lock is requested with 0 and false, the same arguments on every call.
			return connector.lockNode(usertoken, sysRowId, ddcName, 0, false);
		} catch (SaJCRException e) {
			throw new SaSystemException("Cannot lock document with SYSROWID: " + sysRowId, e);
		}
	}
	
	public boolean unlockDocument(final String sysRowId, final String ddcName) throws SaSystemException, SaAuthenticationException, SaLockException {
		tokencheck();
		try {
			return connector.unlockNode(usertoken, sysRowId, ddcName);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(e);
		}
	}

	/**
	 * Same sequence as createDocument for an existing HDOC, except that mandatory fields are not
	 * checked. The document is stored with isNew false.
	 */
	public SaSaveInfo updateDocument(final String ddcName, final String documentHDOC, final Properties namevaluePairs,
			final InputStream[] content, final String versionComment, final String acls) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		tokencheck();
		// TODO: check all metadata
		SaFieldDescription[] fieldDescriptions = getDBDefinition(ddcName);
		// An empty or null HDOC is rejected after the DDC definition has been loaded, so an
		// unknown DDC fails first.
		if (null == documentHDOC || documentHDOC.length() == 0) {
			throw new SaSystemException("HDOC not set.");
		}
		SaSaveInfo saveinfo = null;
		try {
			ArrayList<SaPropertyValue> metadata = getSAPropertyValues(ddcName, fieldDescriptions, namevaluePairs);
			saveinfo = connector.saveDocument(usertoken, documentHDOC, ddcName, metadata);

			if (content != null) {
				connector.clearContent(usertoken);
				for (InputStream c : content) {
					writeContent(usertoken, c);
				}
			}

			saveinfo = connector.storeDocument(usertoken, false, getCommitMode(), versionComment, ddcName, acls);
		} catch (SaJCRException e) {
			throw new SaSystemException("Cannot update document with HDOC: " + documentHDOC, e);
		}
		return saveinfo;
	}

	@Override
	public SaSaveInfo restoreVersion(final String versionID) throws SaSystemException, SaAuthenticationException,
			SaDDCException {
		tokencheck();
		if (null == versionID || versionID.length() == 0) {
			throw new SaSystemException("VersionID not set.");
		}
		try {
			return connector.restoreVersion(usertoken, versionID);
		} catch (SaGetNodeException e) {
			throw new SaSystemException("Cannot restore version with versionID: " + versionID, e);
		}
	}

	/**
	 * Deletes a document.
	 * 
	 * @param documentHDOC
	 *            HDOC ID
	 * @param deleteType
	 *            Type of delete
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaDDCException
	 *             DDC Exception.
	 */
	public void deleteDocument(final String documentHDOC, final int deleteType) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		tokencheck();

		try {
			connector.deleteDocument(usertoken, deleteType, documentHDOC);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(e);
		}
	}

	@Override
	public List<String> getVersionIDs(final String ddcName, final String sysrowID) throws SaSystemException,
			SaAuthenticationException {
		tokencheck();
		return connector.getVersionList(usertoken, ddcName, sysrowID);
	}

	public InputStream readVersionDocument(final String docHdoc, final int elementNumber) throws SaSystemException,
			SaAuthenticationException {
		return readDocument(docHdoc, false, elementNumber);
	}

	public SaVersionData readVersionMetadata(final String versionID) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		tokencheck();
		try {
			return connector.readVersionMetadata(usertoken, versionID);
		} catch (SaGetNodeException e) {
			throw new SaSystemException("Cannot read version metadata with versionID: " + versionID, e);
		}
	}

	public String readVersionDocumentFilename(final String docHdoc, final int elementNumber) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		// Reads the name of a non-current revision.
		return readDocumentFilename(docHdoc, false, elementNumber);
	}

	/**
	 * searches with an HQL query.
	 * 
	 * @param hqlQuery
	 *            HQL query
	 * @return List of results
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaDBException
	 *             DB Exception.
	 */
	@Override
	public List<SaPropertyValue[]> search(final String hqlQuery) throws SaSystemException, SaAuthenticationException,
			SaDBException {
		tokencheck();
		if (!validatedQueryString(hqlQuery)) {
			LOGGER.error("the query is not valid");
			throw new SaSystemException("the HQL query is not valid.");
		}
		return connector.getStringQueryResult(usertoken, hqlQuery);
	}

	/**
	 * Deprecated! Use search(String) instead
	 */
	@Deprecated
	public List<SaPropertyValue[]> search(final String ddcName, final String[] ddcFields,
			final List<SaSearchCriteria> criteria) throws SaSystemException, SaAuthenticationException, SaDDCException {
		tokencheck();
		try {
			return connector.search(usertoken, ddcName, ddcFields, criteria);
		} catch (SaSearchFieldException e) {
			throw new SaSystemException(e.getMessage(), e);
		}
	}

	public boolean removeEvent(SaEvent event) throws SaSystemException {
		return SaRMIEventHandler.getInstance(sysConnector).removeEvent(event);
	}

	/**
	 * Server-side event handling is started on the first registration. The listener is tied to the
	 * current usertoken, so it needs a logon and is refused without one.
	 */
	public void addListener(final SaEventListener listener) throws SaSystemException, SaAuthenticationException {
		if (sysConnector != null) {
			if (!sysConnector.isEventHandlingStarted()) {
				sysConnector.startEventHandling();
			}
			SaRMIEventHandler eventHandler = SaRMIEventHandler.getInstance(sysConnector);
			tokencheck();
			eventHandler.registerListener(listener, usertoken);
		} else {
			throw new SaSystemException("Missing Connection");
		}
	}

	/**
	 * removes the event listener.
	 * 
	 * @param listener
	 *            listener
	 */
	public void removeListener(final SaEventListener listener) throws SaSystemException {
		SaRMIEventHandler.getInstance(sysConnector).removeListener(listener);
	}

	/**
	 * Read document filename.
	 * 
	 * @param docHdoc
	 *            HDOC of document
	 * @param currentRevision
	 *            if false you must set the versionID
	 * @param elementNumber
	 *            index of docelement
	 * @return return filename
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaDDCException
	 *             DDC Exception.
	 */
	public String readDocumentFilename(final String docHdoc, final boolean currentRevision, final int elementNumber)
			throws SaSystemException, SaAuthenticationException, SaDDCException {
		tokencheck();
		try {
			// Only the filename is needed, so the read handle is closed right after the first
			// buffer. If getFileName throws, the handle is not closed.
			SaJNIReadBuffer readDocumentFirst = connector.readDocumentFirst(usertoken, docHdoc, currentRevision,
					elementNumber);
			String fileName = readDocumentFirst.getFileName();
			connector.closeDocument(usertoken, readDocumentFirst.getHandle());
			return fileName;
		} catch (SaGetNodeException e) {
			throw new SaSystemException("Cannot read document filename with HDOC: " + docHdoc, e);
		}
	}

	/**
	 * Gets the assigned ACLs.
	 * 
	 * @param documentHDOC
	 *            HDOC ID of document
	 * @return returns a string with the acls assigned to a document
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaDDCException
	 *             DDC Exception.
	 */
	public String getACLNames(final String documentHDOC) throws SaSystemException, SaAuthenticationException,
			SaDDCException {
		// tokencheck sits inside the try, but SaAuthenticationException is not caught there and
		// still reaches the caller.
		try {
			tokencheck();
			return connector.getACLNames(usertoken, documentHDOC);
		} catch (SaGetNodeException e) {
			throw new SaSystemException("Cannot get ACL names with HDOC: " + documentHDOC, e);
		}
	}

	/**
	 * Returns a list with all acls.
	 * 
	 * @return returns list of strings with the all acls avaliable
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 */
	public List<String> getAllACLs() throws SaSystemException, SaAuthenticationException {
		tokencheck();
		return connector.getAllACLs(usertoken);
	}

	/**
	 * Get users involved with the document.
	 * 
	 * @param documentHDOC
	 *            HDOC ID of document
	 * @return returns a list of usernames as string which is related to a
	 *         document
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaDDCException
	 *             DDC Exception.
	 */
	public List<String> getInvolvedUsers(final String documentHDOC) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		tokencheck();
		try {
			return connector.getInvolvedUsers(usertoken, documentHDOC);
		} catch (SaGetNodeException e) {
			throw new SaSystemException("Cannot get involved users with HDOC: " + documentHDOC, e);
		}
	}

	/**
	 * Sets the ACL name of a document.
	 * 
	 * @param ddcname
	 *            DDC name
	 * @param documentHDOC
	 *            HDOC ID of document
	 * @param acl
	 *            acl to set
	 * @param versionComment
	 *            version comment
	 * @return returns the save info of the document
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaDDCException
	 *             DDC Exception.
	 * @throws SaSetACLException
	 *             ACL Exception.
	 */
	public SaSaveInfo setACLName(final String ddcname, final String documentHDOC, final String acl,
			final String versionComment) throws SaSystemException, SaAuthenticationException, SaDDCException,
			SaSetACLException {
		tokencheck();
		try {
			return connector.setACLName(usertoken, ddcname, documentHDOC, acl, getCommitMode(), versionComment);
		} catch (SaJCRException e) {
			throw new SaSystemException("Cannot set ACL name for document with HDOC: " + documentHDOC, e);
		}
	}

	/**
	 * Get document access data.
	 * 
	 * @param documentHDOC
	 *            HDOC ID of document
	 * @return returns document aacces data
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 */
	public SaDocAccessData getDocumentAccessData(String documentHDOC) throws SaSystemException,
			SaAuthenticationException {
		tokencheck();
		SaJNIDocAccessData result;
		try {
			result = connector.getNodeAccessData(usertoken, documentHDOC);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(e);
		}
		return new SaDocAccessDataImpl(result);
	}

	/**
	 * Get Lock Info.
	 * 
	 * @param sysRowId
	 *            sysRowId
	 * @return returns document lock info
	 * @throws SaSystemException
	 *             System Exception
	 * @throws SaAuthenticationException
	 *             User has not logged in.
	 * @throws SaLockException
	 *             Lock Exception.
	 */
	public SaLockInfo getLockInfo(final String sysRowId) throws SaSystemException, SaAuthenticationException,
			SaLockException {
		tokencheck();
		try {
			return connector.getLockInfo(usertoken, sysRowId);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(e);
		}
	}

	//################### PRIVATE ##############################
	private void saveEvents() throws SaSystemException {
		Vector<SaEventListener> eventListenerList = SaRMIEventHandler.getInstance(sysConnector).getListeners();
		SaRMIEventStorage eventStorage = SaRMIEventStorage.getInstance();
		eventStorage.setEventListenerList(eventListenerList);
	}

	private void addHostIP(final String hostIP) {
		if (null != hostIP) {
			String mainHostIpReduced = "";
			int lastIndexOf = hostIP.lastIndexOf(';');
			if (-1 == lastIndexOf) {
				mainHostIpReduced = hostIP;
				foIpHostList.add(mainHostIpReduced);
			} else {
				mainHostIpReduced = hostIP.substring(lastIndexOf + 1);
				foIpHostList.add(mainHostIpReduced);
			}
		}
	}

	/**
	 * A usertoken of 0 means no logon. Almost every public method calls this first.
	 */
	private void tokencheck() throws SaAuthenticationException {
		if (usertoken == 0) {
			throw new SaAuthenticationException("User is not logged in.");
		}
	}

	/**
	 * Returns the configured "commitmode" as a number from 1 to 4. A missing key, a value that is
	 * not a number, or a value out of range all give 1. For example, "3" gives 3, "7" gives 1, and
	 * "x" gives 1. The settings loaded in the constructor must not be null.
	 */
	private int getCommitMode() {
		if (settings.containsKey("commitmode")) {
			String val = settings.getProperty("commitmode");
			int result;
			try {
				result = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				return 1;
			}
			if (result < 1 || result > 4) {
				return 1;
			} else {
				return result;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Builds one SaPropertyValue per entry in namevaluePair, using the field descriptions to set
	 * the typed value. An entry with a null key or value throws NullPointerException at
	 * toString().
	 */
	private ArrayList<SaPropertyValue> getSAPropertyValues(final String ddcname,
			final SaFieldDescription[] saJNIFieldDescriptionArray, final Properties namevaluePair)
			throws SaSystemException {
		int size = namevaluePair.size();

		ArrayList<SaPropertyValue> saPropertyValues = new ArrayList<SaPropertyValue>(size);
		Iterator<Map.Entry<Object, Object>> namevalueItreator = namevaluePair.entrySet().iterator();

		while (namevalueItreator.hasNext()) {
			Map.Entry<Object, Object> entry = namevalueItreator.next();

			String fieldName = entry.getKey().toString();
			// Each value is passed on as its string form. SydadorDataType converts it according
			// to the field description.
			Object fieldvalue = entry.getValue().toString();

			SaPropertyValue saPropertyValue = new SaPropertyValueImpl(ddcname, fieldName);

			SydadorDataType.setSydadorValue(fieldName, fieldvalue, saPropertyValue, saJNIFieldDescriptionArray);

			saPropertyValues.add(saPropertyValue);
		}

		return saPropertyValues;
	}

	/**
	 * Streams one content element to the server in chunks of up to 1 MiB. The flag passed with
	 * each chunk marks it as the last one. When the first read is shorter than 1 MiB, that chunk
	 * is sent unflagged, and later reads use a buffer of that first size. A zero-length array can
	 * end the stream.
	 */
	private void writeContent(final int token, final InputStream stream) throws SaSystemException,
			SaAuthenticationException {

		String filename = "";
		if (stream instanceof SaContentStream) {
			filename = ((SaContentStream) stream).getFileName();
		}
		// Transfer bytes from in to out
		int defaultSize = 1 * 1024 * 1024;

		byte buffer[] = new byte[defaultSize];
		boolean writeLastBuffer = false;
		int firstSize = 0;
		try {
			// A first read of 300 bytes sends a 300-byte array. The buffer and the chunk limit
			// then shrink to 300 for the loop below.
			firstSize = stream.read(buffer);
			if (firstSize < defaultSize && firstSize > 0) {
				defaultSize = firstSize;
				byte[] tempBuffer = new byte[firstSize];
				System.arraycopy(buffer, 0, tempBuffer, 0, defaultSize);
				try {
					connector.writeDocument(token, filename, tempBuffer, writeLastBuffer);
				} catch (SaJCRException e) {
					throw new SaSystemException(e);
				}
				writeLastBuffer = true;

				buffer = new byte[defaultSize];
			} else {
				try {
					connector.writeDocument(token, filename, firstSize > 0 ? buffer : new byte[0], firstSize <= 0);
				} catch (SaJCRException e) {
					throw new SaSystemException(e);
				}
			}

			// The loop runs only when the first read returned data. A read shorter than
			// defaultSize, or 0 at end of stream, ends it with a final flagged chunk.
			if (firstSize > 0) {
				int bufferSize = 0;
				do {
					bufferSize = stream.readNBytes(buffer, 0, buffer.length);

					// For example, with defaultSize 1048576, reads of 1048576, 1048576 and 5000
					// bytes send two full chunks and then a 5000-byte last chunk.
					writeLastBuffer = bufferSize < defaultSize;
					if (!writeLastBuffer) {
						try {
							connector.writeDocument(token, filename, buffer, writeLastBuffer);
						} catch (SaJCRException e) {
							throw new SaSystemException(e);
						}
					} else {
						byte[] lastBuffer;
						if (bufferSize <= 0) {
							lastBuffer = new byte[0];
						} else {
							lastBuffer = new byte[bufferSize];
							System.arraycopy(buffer, 0, lastBuffer, 0, bufferSize);
						}

						try {
							connector.writeDocument(token, filename, lastBuffer, writeLastBuffer);
						} catch (SaJCRException e) {
							throw new SaSystemException(e);
						}
					}
				} while (!writeLastBuffer);
			}
		} catch (IOException e) {
			LOGGER.error("Error reading streams.", e);
			throw new SaSystemException("Error reading streams: " + e.getMessage());
		}
		// Streams that support mark are reset after writing. A reset failure is only logged at
		// debug level.
		try {
			if (stream.markSupported()) {
				stream.reset();
			}
		} catch (IOException ioe) {
			LOGGER.debug(ioe.getMessage(), ioe);
		}
	}

	/**
	 * looks up the connection objects to communicate with the larix server
	 * components.
	 * 
	 * @throws RemoteException
	 *             if a remote exception occurs during the connection attempt
	 * @throws NotBoundException
	 *             if no connection endpoint could be found
	 * @throws DMSException
	 *             if other problems occur
	 */
	private void lookUpSystemComponents() throws RemoteException, NotBoundException, DMSException {
		try {
			SaServerConfig config = SaServerConfig.getInstance();

			// test external config if existing
			larixBrokerName = DefaultConfiguration.getPropertyValue("larix-brokerhost");

			// otherwise read broker host from the server config
			if (larixBrokerName == null || "".equals(larixBrokerName)) {
				larixBrokerName = config.getValue("brokerhost");
			}
			if (larixBrokerName == null || "".equalsIgnoreCase(larixBrokerName)) {
				larixBrokerName = "localhost";
			}

			SaRMISystemApplication tempSysConnector = SaRMISystemApplication.getInstance(larixBrokerName);
			// connector is rebuilt only when the RMI system application instance changes, so an
			// existing SaConnector is kept when the same instance comes back.
			if (null == sysConnector) {
				sysConnector = tempSysConnector;
				connector = new SaConnector(sysConnector);
			} else if (tempSysConnector != sysConnector) {
				sysConnector = tempSysConnector;
				connector = new SaConnector(sysConnector);
			}
		} catch (SaSystemException e) {
			throw new DMSException(e);
		}
	}

	/**
	 * Checks if all mandatory fields are set in the property.
	 * 
	 * @param fields
	 *            fields to be created
	 * @param props
	 *            SaProperties
	 * @return list of error messages if not all mandatory fields are set
	 */
	private List<String> checkMandatory(final SaFieldDescription[] fields, final Properties props) {
		List<String> mandatoryErrorList = new ArrayList<String>();

		// Collects the property keys so they can be matched against the field names.
		List<String> propsNameList = new ArrayList<String>();
		Enumeration<Object> propKeys = props.keys();
		while (propKeys.hasMoreElements()) {
			propsNameList.add(((String) propKeys.nextElement()).toLowerCase());
		}

		for (SaFieldDescription descr : fields) {
			//  Ignore mandatory fields of field type 7
			if (descr.isMandatory() && !(propsNameList.contains(descr.getName().toLowerCase()))
					&& descr.getFieldType() != 7) {
				String errorMsg = "Mandatory field " + descr.getName() + " not set.";
				LOGGER.error(errorMsg);
				mandatoryErrorList.add(errorMsg);
			}
		}
		return mandatoryErrorList;
	}

	/**
	 * The query is lower-cased before matching, so the SELECT and FROM patterns match keywords in
	 * any case. A query without a FROM clause always throws instead of returning false. A null
	 * query throws NullPointerException.
	 */
	private boolean validatedQueryString(final String hqlQuery) throws SaSystemException {
		String hql = hqlQuery.toLowerCase();
		boolean selectClause = SaPatterns.SELECT.matcher(hql).find();
		boolean fromClause = SaPatterns.FROM.matcher(hql).find();

		if (!fromClause) {
			LOGGER.error("the query does not contain the FROM clause");
			throw new SaSystemException("the query does not contain the FROM clause");
		}

		return selectClause || fromClause;
	}

	/**
	 * Moves this connector to the given broker. The listeners of the current event handler are
	 * captured before the reset and registered again on the new handler under the current
	 * usertoken. Any failure is logged and rethrown as SaSystemException without its cause.
	 */
	private void foLookUp(final String servername) throws SaSystemException {
		try {
			// The listener list is read before sysConnector.reset(), because the reset runs before
			// the new handler is built.
			Vector<SaEventListener> eventListenerList = SaRMIEventHandler.getInstance(sysConnector).getListeners();

			LOGGER.debug(" Looking for FailOver BrokerServer " + servername);
			larixBrokerName = servername;
			if (sysConnector != null) {
				saveEvents();
				sysConnector.reset();
			}

			SaRMISystemApplication tempSysConnector = SaRMISystemApplication.getInstance(servername);
			SaRMIEventHandler eventHandler = SaRMIEventHandler.getInstance(tempSysConnector);
			for (SaEventListener saEventListener : eventListenerList) {
				eventHandler.registerListener(saEventListener, usertoken);
			}

			// Listeners are removed from the old handler only after they have been registered on
			// the new one. sysConnector and connector are replaced last, so a failure above leaves
			// both pointing at the old broker.
			SaRMIEventHandler.getInstance(sysConnector).removeAllListeners();
			sysConnector = tempSysConnector;
			connector = new SaConnector(sysConnector);
			LOGGER.debug("Looking for FailOver BrokerServer " + servername + " done");
		} catch (Exception e) {
			LOGGER.error(" Failed to connect to FailOverBroker Server ' " + servername + "'", e);
			throw new SaSystemException(" Failed to connect to FailOverBroker Server ' " + servername + "'");
		}
	}
}
