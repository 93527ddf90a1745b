/*
 * Implements the classic client connector over RMI to a broker server: one instance holds a user
 * session and forwards document, version, ACL, lock, search and configuration calls to an
 * `SaConnector`, which is built on an `SaRMISystemApplication` for the current broker. The
 * constructor finds the broker, gathers the main and backup broker hosts into a static list, and
 * caches the broker settings. Failover on a connect error switches to one of those hosts and moves
 * registered event listeners across. `logon` sets the user token that almost every other call
 * requires through `tokencheck`, and `logoff` clears it. Document creation and update follow a
 * fixed order: convert metadata, open the save, clear content, stream each input, then store with
 * a commit mode taken from the cached settings.
 */
package com.sydador.connector;

import com.sydador.bean.SaDocAccessDataImpl;
import com.sydador.connector.ldap.SaLDAPAuthenticator;
import com.sydador.connector.rmi.SaConnector;
import com.sydador.connector.rmi.SaRMIEventHandler;
import com.sydador.connector.rmi.SaRMIEventStorage;
import com.sydador.connector.rmi.SaRMISystemApplication;
import com.sydador.constants.SaConstants;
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
import java.util.regex.Matcher;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class SaClassicConnectorImpl implements SaClassicConnector {
	/**
	 * Class-wide logger; the constructor may reconfigure log4j from a properties file before first
	 * use.
	 */
	private static final Logger LOGGER = Logger
			.getLogger(SaClassicConnectorImpl.class);

	/**
	 * Document-level remote facade; it is rebuilt whenever `sysConnector` is replaced, so the two
	 * always refer to the same broker.
	 */
	private SaConnector connector = null;
	/**
	 * System application of the current broker; it stays null when the constructor fails before or
	 * inside the first lookup.
	 */
	private SaRMISystemApplication sysConnector = null;
	/**
	 * Zero means no user is logged on; `tokencheck` rejects calls while it is zero, and `logon`
	 * refuses to run while it is non-zero.
	 */
	private int usertoken = 0;

	// Stores the configuration settings of Larix.
	private Properties settings = null;

	/**
	 * Stores the Name of Sydador BrokerServer
	 */
	private static String larixBrokerName = null;
	/**
	 * Static and shared by all instances: each constructor appends the main and backup hosts
	 * again, so entries from earlier instances stay, and the failover loop walks them in insertion
	 * order.
	 */
	private static Vector<String> foIpHostList = new Vector<String>();

	/**
	 * Looks up the BrokerServer, collects the failover hosts and caches the
	 * settings. If the BrokerServer cannot be reached, the failover hosts are
	 * tried.
	 */
	public SaClassicConnectorImpl() {
		// Any failure in the setup below is caught as Throwable; only a `ConnectException` leads
		// to failover, and every other error leaves the instance with whatever fields were already
		// set.
		try {
			// If `sydador.config` is unset, the path starts with the text "null" and the file
			// check simply fails, so log4j keeps its existing configuration.
			String configPath = System.getProperty("sydador.config");
			String log4jFile = configPath + File.separator
					+ "log4j.properties";
			File file = new File(log4jFile);

			if (file.exists()) {
				PropertyConfigurator.configure(log4jFile);
			}

			LOGGER.debug("Start SaClassicConnector object.");

			// Lookup connection parameters for failover systems.
			final int defaultNrBrokers = 2;
			// Used as the upper bound of backup hosts when the broker settings give no
			// `BackupCount` or an empty one.
			int noFoHosts = defaultNrBrokers;
			// Sets `sysConnector` and `connector`; a `ConnectException` from it or from the
			// following remote calls moves control to the failover branch.
			lookUpSystemComponents();
			Properties mainInfo = sysConnector.loadSettings("Broker");
			if (null != mainInfo) {
				String mainHostIP = (String) mainInfo.get("IpHost");
				// The main host goes in first, so on failover it is retried before any backup
				// host.
				addHostIP(mainHostIP);
				String nrBrokerHostsStr = (String) mainInfo
						.get("BackupCount");
				if (null != nrBrokerHostsStr && !"".equals(nrBrokerHostsStr)) {
					// A non-numeric value throws `NumberFormatException`, which ends setup through
					// the catch without any failover attempt.
					noFoHosts = Integer.parseInt(nrBrokerHostsStr);
				}
			}

			// Example: with `BackupCount` "3" it loads `Broker.Backup.1` to `.3`; if `.2` has no
			// settings, the loop stops after `.1`.
			for (int i = 1; i <= noFoHosts; i++) {
				Properties foInfo = sysConnector.loadSettings("Broker.Backup."
						+ i);
				if (null != foInfo) {
					String foHostIP = (String) foInfo.get("IpHost");
					addHostIP(foHostIP);
				} else {
					// if no more failover brokers are configured we can
					// stop the loop
					break;
				}
			}

			// A new instance always starts logged off, whatever the failed or succeeded lookups
			// did.
			usertoken = 0;
			/** cache settings for later use. */
			settings = sysConnector.loadSettings();

			LOGGER.debug("SaClassicConnector object created.");
		} catch (Throwable e) {

			LOGGER.error(
					" Failed to create a instance of the SaClassicConnector ",
					e);

			boolean brokerConnected = false;

			// Only a top-level `ConnectException` counts; a connect failure wrapped inside another
			// exception is just logged.
			if (e instanceof ConnectException) {
				// Hosts are tried in list order; the first one where `foLookUp` succeeds becomes
				// the broker, and the rest are skipped.
				for (int i = 0; i < foIpHostList.size(); i++) {
					String failoverServername = foIpHostList.get(i);
					try {
						foLookUp(failoverServername);
						brokerConnected = true;
						break;
					} catch (SaSystemException e1) {
						LOGGER.error(" Failed to look ' "
								+ failoverServername + '\''
								+ e1.getMessage());
					}
				}

				// When no failover host works, the configured or last-set broker name is looked up
				// once more; in this path `settings` remains null, so `getCommitMode` falls back
				// to 1.
				if (!brokerConnected) {
					try {
						lookUpSystemComponents();
						return;
					} catch (Exception e1) {
						LOGGER.error(
								" Failed to connect to the BrokerServer ",
								e1);
					}
				}
			}
		}
	}

	/**
	 * Returns the broker settings of one named section; a remote failure is logged and rethrown as
	 * `SaSystemException` with the cause kept.
	 */
	public Properties getConfiguration(String section)
			throws SaSystemException, SaAuthenticationException {
		tokencheck();
		try {
			Properties config = null;
			if (sysConnector == null)
				throw new SaSystemException("Missing Connection");
			config = sysConnector.loadSettings(section);
			return config;
		} catch (RemoteException e) {
			LOGGER.error("Error reading configuration.", e);
			throw new SaSystemException("Error reading configuration.", e);
		}
	}

	/**
	 * Asks the broker to stop; it requires a logged-on user and a connection, and remote errors
	 * are wrapped with their cause.
	 */
	public void stopServer() throws SaSystemException,
			SaAuthenticationException {
		tokencheck();
		try {
			if (sysConnector == null)
				throw new SaSystemException("Missing Connection");
			sysConnector.stopServer();
		} catch (RemoteException e) {
			LOGGER.error(" Error while stoping the server ", e);
			throw new SaSystemException(" Error while stoping the server ", e);
		}
	}

	/**
	 * Access to the DDC names.
	 * 
	 * @return DDC names.
	 * @throws SaSystemException
	 * @throws SaAuthenticationException
	 */
	public String[] getDefinitions() throws SaSystemException,
			SaAuthenticationException {
		tokencheck();
		return connector.loadDDCNames(usertoken);
	}

	/**
	 * Access to the DDC data definition
	 * 
	 * @param name
	 *            DDC name
	 * @return DDC data definition
	 * @throws SaSystemException
	 * @throws SaAuthenticationException
	 */
	public SaFieldDescription[] getDBDefinition(String name)
			throws SaSystemException, SaAuthenticationException {
		tokencheck();
		return connector.getFieldDescriptions(usertoken, name);
	}

	/**
	 * Needs both connectors and no current session. The `ApplicationServer` settings choose the
	 * path: a non-empty `ldap_provider_url` means LDAP checks the password and the remote logon
	 * gets no password; otherwise the password is passed to the remote logon. The returned token
	 * becomes the session for all later calls.
	 */
	public int logon(String username, String password, int type, String client)
			throws SaAuthenticationException, SaSystemException {
		if (connector == null || null == sysConnector) {
			throw new SaSystemException("Missing Connection");
		}
		if (usertoken != 0)
			throw new SaAuthenticationException("connection is already in use");
		Properties config = null;
		try {
			config = sysConnector.loadSettings("ApplicationServer");
		} catch (RemoteException e) {
			throw new SaSystemException(
					" Failed to load the configuration ", e);
		}

		if (null != config && config.containsKey("ldap_provider_url")
				&& (null != config.get("ldap_provider_url"))
				&& !"".equals(config.get("ldap_provider_url"))) {
			SaLDAPAuthenticator saLdapAuthen = connector.getAuthenticator();
			// The password is trimmed before LDAP sees it, so leading and trailing spaces are
			// ignored only on this path.
			DirContext authenticate = saLdapAuthen.authenticate(username, password
					.trim().toCharArray());
			if (null == authenticate) {
				throw new SaAuthenticationException(
						"The LDAP Authentication fails for the given user "
								+ '\'' + username + '\'');
			} else {
				try {
					// The directory context is only proof of a successful bind; it is closed at
					// once, and a close failure is logged without stopping the logon.
					authenticate.close();
				} catch (NamingException e) {
					LOGGER
							.error(" Failed to close the LDAP connection"
									+ e.getMessage());
				}
				usertoken = connector.logon(username, type, client);
			}

		} else {
			usertoken = connector.logon(username, password, type, client);
		}

		return usertoken;
	}

	/**
	 * Logs off.
	 * 
	 * @return Succeeded?
	 * @throws SaAuthenticationException
	 * @throws SaSystemException
	 */
	public boolean logoff() throws SaAuthenticationException, SaSystemException {
		// `usertoken` is reset in the finally block, so even if the remote logoff throws, the
		// instance is logged off locally and `logon` can be called again.
		tokencheck();
		boolean isLoggedOff = false;
		try {
			isLoggedOff = connector.logoff(usertoken);
		} finally {
			usertoken = 0;
		}
		return isLoggedOff;
	}

	public InputStream readDocument(String docHdoc, boolean currentRevision,
			int elementNumber) throws SaSystemException,
			SaAuthenticationException {
		// Before any stream is built, the node's access data must exist and be readable; a lookup
		// failure is also reported as missing rights, and the original exception is dropped.
		tokencheck();

		try {
			SaJNIDocAccessData accessData = connector.getNodeAccessData(
					usertoken, docHdoc);
			if (accessData == null || accessData != null
					&& !accessData.isReadable()) {
				throw new SaAuthenticationException(
						"insufficient rights for accessing document; HDOC: "
								+ docHdoc);
			}
		} catch (SaGetNodeException e) {
			throw new SaAuthenticationException(
					"insufficient rights for accessing document; HDOC: "
							+ docHdoc);
		}

		// The returned stream carries the token, HDOC, revision flag and element number and reads
		// through `connector`, so it depends on this session staying logged on.
		SaRMIInputStream result = new SaRMIInputStream(usertoken, docHdoc,
				currentRevision, elementNumber, connector);
		return result;
	}

	/**
	 * Read metadata of a document.
	 * 
	 * @param documentSysRowID
	 *            document id
	 * @param ddcName
	 *            DDC name
	 * @param fields
	 *            fields to be read
	 * @return metadata
	 * @throws SaSystemException
	 * @throws SaAuthenticationException
	 */
	public SaPropertyValue[] readDocumentMetadata(String documentSysRowID,
			String ddcName, String[] fields) throws SaSystemException,
			SaAuthenticationException {
		tokencheck();
		return connector.readDocumentMetadata(usertoken, documentSysRowID,
				ddcName, fields);
	}

	/**
	 * Store a new document on the server.
	 * 
	 * @param ddcName
	 *            DDC name
	 * @param namevaluePairs
	 *            Metadata, field: value
	 * @param content
	 *            Streams with the binary data of the document, which should be
	 *            stored.
	 * @param versionComment
	 *            Version comment.
	 * @return SaSaveInfo - save information of the document.
	 */
	public SaSaveInfo createDocument(String ddcName, Properties namevaluePairs,
			InputStream[] content, String versionComment)
			throws SaSystemException, SaAuthenticationException, SaDDCException {
		// Delegates with a null ACL string, so the document is stored with whatever ACL the server
		// applies by default.
		return this.createDocument(ddcName, namevaluePairs, content,
				versionComment, null);
	}

	/**
	 * Store a new document on the server.
	 * 
	 * @param ddcName
	 *            DDC name
	 * @param namevaluePairs
	 *            Metadata, field: value
	 * @param content
	 *            Streams with the binary data of the document, which should be
	 *            stored.
	 * @param versionComment
	 *            Version comment.
	 * @param acls
	 *            ACLs of the document
	 * @return SaSaveInfo - save information of the document.
	 */

	public SaSaveInfo createDocument(String ddcName, Properties namevaluePairs,
			InputStream[] content, String versionComment, String acls)
			throws SaSystemException, SaAuthenticationException, SaDDCException {

		// The order matters: mandatory fields are checked against the DDC definition, metadata is
		// converted, the save is opened, old content is cleared, each stream is written, and only
		// `storeDocument` with `true` (new document) commits it.
		tokencheck();

		SaFieldDescription[] fieldDescriptions = getDBDefinition(ddcName);
		List<String> errMsgList = checkMandatory(fieldDescriptions,
				namevaluePairs);
		// All missing mandatory fields are collected first and then reported together in one
		// exception message.
		if (errMsgList.size() > 0)
			throw new SaSystemException(
					" Checking mandatory fields failed. " + errMsgList);

		SaSaveInfo saveinfo = null;
		try {
			ArrayList<SaPropertyValue> saPropertyValues = getSAPropertyValues(
					ddcName, fieldDescriptions, namevaluePairs);
			saveinfo = connector
					.createDocument(usertoken, ddcName, saPropertyValues);
			if (content != null) {
				// Content is cleared once per save before the streams are sent, so each stream is
				// appended in array order as a separate part; with a null array nothing is cleared
				// or written.
				connector.clearContent(usertoken);
				for (InputStream stream : content) {
					writeContent(usertoken, stream);
				}
			}
			saveinfo = connector.storeDocument(usertoken, true,
					getCommitMode(), versionComment, ddcName, acls);
			return saveinfo;
		} catch (IOException e) {
			LOGGER.error("Error reading streams.", e);
			throw new SaSystemException(
					"Error reading streams." + e.getMessage());
		} catch (SaJCRException e) {
			// The JCR failure is wrapped with the token and DDC name in the message and the
			// original exception as cause.
			StringBuilder sb = new StringBuilder();
			sb.append("Error creating document: usertoken: ");
			sb.append(usertoken).append(" ddcName: ").append(ddcName);
			throw new SaSystemException(sb.toString(), e);
		}
	}

	/**
	 * Update a document on the server.
	 * 
	 * @param ddcName
	 *            DDC name
	 * @param documentHDOC
	 *            Address of the Document
	 * @param namevaluePairs
	 *            Metadata, field: value
	 * @param content
	 *            Streams with the binary data of the document, which should be
	 *            stored.
	 * @param versionComment
	 *            Version comment.
	 * @return save information of the document
	 */
	public SaSaveInfo updateDocument(String ddcName, String documentHDOC,
			Properties namevaluePairs, InputStream[] content,
			String versionComment) throws SaSystemException,
			SaAuthenticationException, SaDDCException {

		// Delegates with a null ACL string, just as the short `createDocument` does.
		return this.updateDocument(ddcName, documentHDOC, namevaluePairs,
				content, versionComment, null);
	}

	public boolean lockDocument(String sysRowId, String ddcName)
			throws SaSystemException, SaAuthenticationException,
			SaLockException {
		tokencheck();
		try {
			// Locks with 0 and false as the last two arguments; a JCR failure becomes
			// `SaSystemException` with the SYSROWID in the message.
			return connector
					.lockNode(usertoken, sysRowId, ddcName, 0, false);
		} catch (SaJCRException e) {
			throw new SaSystemException(
					"Cannot lock document with SYSROWID: " + sysRowId, e);
		}
	}

	public boolean unlockDocument(String sysRowId, String ddcName)
			throws SaSystemException, SaAuthenticationException,
			SaLockException {
		tokencheck();

		try {
			// Node lookup failures are wrapped whole; `SaLockException` from the remote call
			// passes through unchanged.
			return connector.unlockNode(usertoken, sysRowId, ddcName);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(e);
		}
	}

	/**
	 * Update a document on the server.
	 * 
	 * @param ddcName
	 *            DDC name
	 * @param documentHDOC
	 *            Address of the Document
	 * @param namevaluePairs
	 *            Metadata, field: value
	 * @param content
	 *            Streams with the binary data of the document, which should be
	 *            stored.
	 * @param versionComment
	 *            Version comment.
	 * @param acls
	 *            ACLs of the document
	 * @return save information of the document
	 */
	public SaSaveInfo updateDocument(String ddcName, String documentHDOC,
			Properties namevaluePairs, InputStream[] content,
			String versionComment, String acls) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		// Follows the same save sequence as creation, but opens the save with `saveDocument` on an
		// existing HDOC and stores with `false`. No mandatory-field check is made here.
		tokencheck();

		// The DDC definition is fetched before the HDOC is validated, so an unknown DDC fails
		// first even when the HDOC is also missing.
		SaFieldDescription[] fieldDescriptions = getDBDefinition(ddcName);

		if (null == documentHDOC || documentHDOC.length() == 0) {
			throw new SaSystemException("HDOC not set.");
		} else {
			SaSaveInfo saveinfo = null;
			try {
				ArrayList<SaPropertyValue> metadata = getSAPropertyValues(
						ddcName, fieldDescriptions, namevaluePairs);

				saveinfo = connector
						.saveDocument(usertoken, documentHDOC, ddcName, metadata);
				if (content != null) {
					connector.clearContent(usertoken);
					for (InputStream stream : content) {
						writeContent(usertoken, stream);
					}
				}
				saveinfo = connector.storeDocument(usertoken, false,
						getCommitMode(), versionComment, ddcName, acls);

				return saveinfo;
			} catch (IOException e) {
				LOGGER.error("Error reading streams.", e);
				throw new SaSystemException("Error reading streams."
						+ e.getMessage());
			} catch (SaJCRException e) {
				throw new SaSystemException(
						"Cannot update document with HDOC: " + documentHDOC, e);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sydador.connector.SaClassicConnector#restoreVersion(java.lang.String)
	 */
	public SaSaveInfo restoreVersion(String versionID) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		// A null or empty version id is rejected locally before any remote call.
		tokencheck();
		if (null == versionID || versionID.length() == 0) {
			throw new SaSystemException("VersionID not set.");
		} else {
			try {
				return connector.restoreVersion(usertoken, versionID);
			} catch (SaGetNodeException e) {
				throw new SaSystemException(
						"Cannot restore version with versionID: " + versionID,
						e);
			}
		}
	}

	/**
	 * Delete a document.
	 * 
	 * @param documentHDOC
	 *            Document id
	 * @param deleteType
	 * @throws SaSystemException
	 * @throws SaAuthenticationException
	 */
	public void deleteDocument(String documentHDOC, int deleteType)
			throws SaSystemException, SaAuthenticationException, SaDDCException {
		tokencheck();

		try {
			// The delete type is passed through unchanged to the remote call.
			connector.deleteDocument(usertoken, deleteType, documentHDOC);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(e);
		}
	}

	/**
	 * Access to the version IDs of a document.
	 * 
	 * @param ddcName
	 *            DDC name
	 * @param sysrowID
	 *            document id
	 * @return version IDs
	 * @throws SaSystemException
	 * @throws SaAuthenticationException
	 */
	public List<String> getVersionIDs(String ddcName, String sysrowID)
			throws SaSystemException, SaAuthenticationException {
		tokencheck();
		return connector
				.getVersionList(usertoken, ddcName, sysrowID);
	}

	public InputStream readVersionDocument(String docHdoc, int elementNumber)
			throws SaSystemException, SaAuthenticationException {
		// Reads a version by passing `false` for current revision; the access check and token
		// check happen inside `readDocument`.
		return this.readDocument(docHdoc, false, elementNumber);
	}

	public SaVersionData readVersionMetadata(String versionID)
			throws SaSystemException, SaAuthenticationException, SaDDCException {
		tokencheck();

		try {
			return connector.readVersionMetadata(usertoken, versionID);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(
					"Cannot read version metadata with versionID: " + versionID,
					e);
		}
	}

	public String readVersionDocumentFilename(String docHdoc, int elementNumber)
			throws SaSystemException, SaAuthenticationException, SaDDCException {
		// Uses the same path as `readDocumentFilename` with `false` for current revision.
		return this.readDocumentFilename(docHdoc, false, elementNumber);
	}

	public List<SaPropertyValue[]> search(String hqlQuery)
			throws SaSystemException, SaAuthenticationException, SaDBException {
		tokencheck();

		// `validatedQueryString` throws when FROM is missing and otherwise returns true, so this
		// branch is only a guard.
		if (!this.validatedQueryString(hqlQuery)) {
			LOGGER.error("the query is not valid");
			throw new SaSystemException("the HQL query is not valid.");
		}

		return connector.getStringQueryResult(usertoken, hqlQuery);

	}

	/**
	 * Search documents at the server.
	 * 
	 * @param ddcName
	 * @param ddcFields
	 *            List of fields to be read into the result
	 * @param criteria
	 *            List of criteria - to select certain documents
	 * @return one entry per document with the values of the requested fields
	 * @throws SaSystemException
	 * @throws SaAuthenticationException
	 */
	@Deprecated
	public List<SaPropertyValue[]> search(String ddcName, String[] ddcFields,
			List<SaSearchCriteria> criteria) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		tokencheck();

		try {
			// Field-name errors from the criteria search are rethrown as `SaSystemException` with
			// their message and cause.
			return connector.search(usertoken, ddcName, ddcFields, criteria);
		} catch (SaSearchFieldException e) {
			throw new SaSystemException(e.getMessage(), e);
		}
	}

	/**
	 * Unlike most methods, this neither checks the token nor checks `sysConnector` for null before
	 * using the event handler.
	 */
	public boolean removeEvent(SaEvent event) throws SaSystemException {
		return SaRMIEventHandler.getInstance(sysConnector).removeEvent(event);
	}

	/**
	 * Registers an event listener, starting the event handling if needed.
	 * 
	 * @param listener
	 * @throws SaSystemException
	 * @throws SaAuthenticationException
	 */
	public void addListener(SaEventListener listener)
			throws SaSystemException, SaAuthenticationException {
		// Event handling on the broker is started here if needed, before the token check; a call
		// without a session can therefore start it and then fail.
		if (sysConnector == null) {
			throw new SaSystemException("Missing Connection");
		}
		if (!sysConnector.isEventHandlingStarted()) {
			sysConnector.startEventHandling();
		}

		SaRMIEventHandler eventHandler = SaRMIEventHandler
				.getInstance(sysConnector);

		tokencheck();
		// The listener is tied to the current user token; `foLookUp` re-registers the same
		// listeners under the token current at failover time.
		eventHandler.registerListener(listener, usertoken);

	}

	/**
	 * Removes an Listener
	 * 
	 * @param listener
	 * @throws SaSystemException
	 */
	public void removeListener(SaEventListener listener)
			throws SaSystemException {
		// No token check; the listener is removed from the handler for the current `sysConnector`.
		SaRMIEventHandler.getInstance(sysConnector).removeListener(listener);
	}

	/**
	 * Reads the Filename of a document
	 * 
	 * @param docHdoc
	 *            Document id
	 * @return Filename
	 * @throws SaSystemException
	 * @throws SaAuthenticationException
	 */
	public String readDocumentFilename(String docHdoc, boolean currentRevision,
			int elementNumber) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		tokencheck();

		SaJNIReadBuffer readDocumentFirst = null;

		try {
			// Opens a read of the first buffer only to get the filename, then closes the handle
			// right away; the content bytes are not returned.
			readDocumentFirst = connector.readDocumentFirst(usertoken,
					docHdoc, currentRevision, elementNumber);
			String fileName = readDocumentFirst.getFileName();
			connector.closeDocument(usertoken, readDocumentFirst.getHandle());
			return fileName;
		} catch (SaGetNodeException e) {
			throw new SaSystemException(
					"Cannot read document filename with HDOC: " + docHdoc, e);
		}
	}

	public String getACLNames(String documentHDOC) throws SaSystemException,
			SaAuthenticationException, SaDDCException {
		try {
			// `tokencheck` sits inside the try, but only `SaGetNodeException` is caught, so an
			// `SaAuthenticationException` still reaches the caller unchanged.
			tokencheck();

			return connector.getACLNames(usertoken, documentHDOC);
		} catch (SaGetNodeException e) {
			throw new SaSystemException("Cannot get ACL names with HDOC: "
					+ documentHDOC, e);
		}
	}

	public List<String> getAllACLs() throws SaSystemException,
			SaAuthenticationException {
		tokencheck();

		return connector.getAllACLs(usertoken);
	}

	public List<String> getInvolvedUsers(String documentHDOC)
			throws SaSystemException, SaAuthenticationException, SaDDCException {
		tokencheck();
		List<String> result;
		try {
			result = connector.getInvolvedUsers(usertoken, documentHDOC);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(
					"Cannot get involved users with HDOC: " + documentHDOC, e);
		}
		return result;
	}

	public SaSaveInfo setACLName(String ddcname, String documentHDOC,
			String acl, String versionComment) throws SaSystemException,
			SaAuthenticationException, SaDDCException, SaSetACLException {
		tokencheck();
		try {
			// The commit mode from the settings also applies to an ACL change, which returns new
			// save information.
			return connector.setACLName(usertoken, ddcname, documentHDOC, acl,
					getCommitMode(), versionComment);
		} catch (SaJCRException e) {
			throw new SaSystemException(
					"Cannot set ACL name for document with HDOC: "
							+ documentHDOC, e);
		}
	}

	public SaDocAccessData getDocumentAccessData(String documentHDOC)
			throws SaSystemException, SaAuthenticationException {
		tokencheck();
		SaJNIDocAccessData result;
		try {
			result = connector.getNodeAccessData(usertoken, documentHDOC);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(e);
		}
		// The remote access data is wrapped in the bean type exposed by the interface.
		return new SaDocAccessDataImpl(result);
	}

	public SaLockInfo getLockInfo(String sysRowId) throws SaSystemException,
			SaAuthenticationException, SaLockException {
		tokencheck();
		try {
			return connector.getLockInfo(usertoken, sysRowId);
		} catch (SaGetNodeException e) {
			throw new SaSystemException(e);
		}
	}

	/**
	 * Copies the listeners of the current broker's event handler into the `SaRMIEventStorage`
	 * singleton; `foLookUp` calls it before resetting the old session.
	 */
	private void saveEvents() throws SaSystemException {
		Vector<SaEventListener> eventListenerList = SaRMIEventHandler.getInstance(sysConnector).getListeners();
		SaRMIEventStorage eventStorage = SaRMIEventStorage.getInstance();

		eventStorage.setEventListenerList(eventListenerList);
	}

	/**
	 * Stores only the part after the last semicolon. For example, "hostA;hostB" adds "hostB", and
	 * "hostA" adds itself. A null value adds nothing.
	 */
	private void addHostIP(String hostIP) {
		if (null != hostIP) {
			final String separator = ";";
			String mainHostIpReduced = "";
			int lastIndexOf = hostIP.lastIndexOf(';');
			if (-1 == lastIndexOf) {
				mainHostIpReduced = hostIP;
				foIpHostList.add(mainHostIpReduced);
			} else {
				mainHostIpReduced = hostIP
						.substring(lastIndexOf + separator.length());
				foIpHostList.add(mainHostIpReduced);
			}
		}
	}

	/**
	 * Checks for correct usertoken
	 * 
	 * @throws SaAuthenticationException
	 */
	private void tokencheck() throws SaAuthenticationException {
		if (usertoken == 0)
			throw new SaAuthenticationException("User is not logged in.");
	}

	/**
	 * Reads `commitmode` from the cached settings; a value that is missing, not numeric, or
	 * outside 1 to 4 gives 1. For example, "3" gives 3 and "7" gives 1.
	 */
	private int getCommitMode() {
		if (settings != null && settings.containsKey("commitmode")) {
			String val = settings.getProperty("commitmode");
			int result;
			try {
				result = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				return 1;
			}
			if ((result < 1 || result > 4)) {
				return 1;
			} else {
				return result;
			}
		} else
			return 1;
	}

	/**
	 * Turns each metadata entry into a property value of the DDC. Key and value are stringified,
	 * and the typed value is set by matching the field name against the DDC's field descriptions.
	 * Entries are added in the order that `Properties` iterates them.
	 */
	private ArrayList<SaPropertyValue> getSAPropertyValues(String ddcname,
			SaFieldDescription[] saJNIFieldDescriptionArray,
			Properties namevaluePair) throws SaSystemException {
		int size = namevaluePair.size();

		ArrayList<SaPropertyValue> saPropertyValues = new ArrayList<SaPropertyValue>(
				size);
		Iterator<Map.Entry<Object, Object>> namevalueItreator = namevaluePair
				.entrySet().iterator();
		while (namevalueItreator.hasNext()) {
			Map.Entry<Object, Object> entry = namevalueItreator.next();
			String fieldName = entry.getKey().toString();
			Object fieldvalue = entry.getValue().toString();
			SaPropertyValue saPropertyValue = new SaPropertyValueImpl(ddcname,
					fieldName);
			SydadorDataType.setSydadorValue(fieldName, fieldvalue,
					saPropertyValue, saJNIFieldDescriptionArray);
			saPropertyValues.add(saPropertyValue);
		}

		return saPropertyValues;
	}

	/**
	 * Writes the content of a stream to be stored to the DB.
	 */
	private void writeContent(int token, InputStream stream)
			throws IOException, SaSystemException, SaAuthenticationException {
		// Streams one input in chunks and marks the end with the last flag set to true. The first
		// call to `writeDocument` always passes false as the last flag.
		boolean writeLastBuffer;
		String filename;
		if (stream instanceof SaContentStream) {
			filename = ((SaContentStream) stream).getFileName();
		} else {
			filename = "";
		}

		// Chunk size starts at 1 MiB; when the first read returns fewer bytes, that smaller count
		// becomes the chunk size for the rest of the stream.
		int defaultSize = 1048576; // 1 Mbyte
		byte[] buffer = new byte[defaultSize];
		writeLastBuffer = false;
		int firstSize = stream.read(buffer);

		// Example: a 300-byte stream sends 300 bytes with false, shrinks the buffer to 300 bytes,
		// and the loop then reads 0 and sends an empty final chunk with true.
		if (firstSize < defaultSize && firstSize > 0) {
			// if the alloc size is smaller than the buffer size
			// use only the alloc size to avoid EOF exceptions in the stream
			defaultSize = firstSize;
			byte[] tempBuffer = new byte[defaultSize];
			System.arraycopy(buffer, 0, tempBuffer, 0, defaultSize);
			try {
				connector.writeDocument(token, filename, tempBuffer,
						writeLastBuffer);
			} catch (SaJCRException e) {
				throw new SaSystemException(e);
			}
			writeLastBuffer = true;
			buffer = new byte[defaultSize];
		} else {
			try {
				// A full first read (1 MiB) is sent as is. A read of 0 or -1 sends an empty array
				// with false and skips the loop below.
				connector.writeDocument(token, filename,
						firstSize > 0 ? buffer : new byte[0], writeLastBuffer);
			} catch (SaJCRException e) {
				throw new SaSystemException(e);
			}
		}

		// Send the remaining data only if the stream was not empty
		if (firstSize > 0) {
			int bufferSize = 0;
			do {
				// `readNBytes` blocks until the buffer is full or the stream ends, so a short
				// count here always means the end of data.
				bufferSize = stream.readNBytes(buffer, 0, buffer.length);
				// Example: 2.5 MiB with a full first read sends 1 MiB here with false, then reads
				// 0.5 MiB, copies it and sends it with true. Exactly 1 MiB ends with an empty
				// chunk sent with true.
				writeLastBuffer = (bufferSize < defaultSize);

				if (!writeLastBuffer) {
					try {
						connector.writeDocument(token, filename, buffer,
								writeLastBuffer);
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
						connector.writeDocument(token, filename, lastBuffer,
								writeLastBuffer);
					} catch (SaJCRException e) {
						throw new SaSystemException(e);
					}
				}
			} while (!writeLastBuffer);
		}
		
		try {
        	// If the stream supports marks, it is reset so the caller can read it again; a reset
        	// failure, such as no mark being set, is only logged at debug level.
        	if (stream.markSupported()) {
				stream.reset();
			}
        } catch (IOException ioe) {
        	LOGGER.debug(ioe.getMessage(), ioe);
        }
	}

	/**
	 * Looks up the system application of the BrokerServer and creates a new
	 * connector if it changed.
	 * 
	 * @throws SaSystemException
	 * @throws RemoteException
	 * @throws NotBoundException
	 */
	private void lookUpSystemComponents() throws RemoteException,
			NotBoundException, SaSystemException {
		// The broker name is stored in a static field and read from config only while it is null;
		// once `foLookUp` has set a failover name, later lookups by any instance go to that host.
		SaServerConfig config = SaServerConfig.getInstance();

		if (null == larixBrokerName) {
			larixBrokerName = config.getValue("brokerhost");
		}

		SaRMISystemApplication tempSysConnector = SaRMISystemApplication.getInstance(larixBrokerName);
		// The connector is rebuilt only when the returned system application is a different object
		// (reference comparison), so repeated lookups of an unchanged broker keep the existing
		// `SaConnector`.
		if (null == sysConnector) {
			sysConnector = tempSysConnector;
			this.connector = new SaConnector(sysConnector);
		} else if (tempSysConnector != sysConnector) {
			sysConnector = tempSysConnector;
			this.connector = new SaConnector(sysConnector);
		}
	}

	/**
	 * Returns one message for each mandatory field whose name is missing from the keys, compared
	 * without regard to case; counter fields are exempt. Example: mandatory "Title" is satisfied
	 * by the key "title". Keys are cast to String.
	 */
	private List<String> checkMandatory(SaFieldDescription[] fields,
			Properties props) {
		List<String> mandatoryErrorList = new ArrayList<String>();
		List<String> propsNameList = new ArrayList<String>();

		Enumeration<Object> propKeys = props.keys();
		while (propKeys.hasMoreElements()) {
			propsNameList.add(((String) propKeys.nextElement()).toLowerCase());
		}

		for (SaFieldDescription descr : fields) {
			if (descr.isMandatory()
					&& (!propsNameList
							.contains(descr.getName().toLowerCase()))
					&& descr.getFieldType() != SaConstants.FT_COUNTER) {
				String errorMsg = "Mandatory field " + descr.getName()
						+ " not set.";
				LOGGER.error(errorMsg);
				mandatoryErrorList.add(errorMsg);
			}
		}
		return mandatoryErrorList;
	}

	/**
	 * @throws SaSystemException
	 *             if the query has no FROM clause
	 */
	private boolean validatedQueryString(String hqlQuery)
			throws SaSystemException {
		// The query is lowercased before matching, so the SELECT and FROM patterns are applied to
		// lowercase text.
		String hql = hqlQuery.toLowerCase();

		Matcher selectMatcher = SaPatterns.SELECT.matcher(hql);
		boolean selectClause = selectMatcher.find();

		Matcher fromMatcher = SaPatterns.FROM.matcher(hql);
		boolean fromClause = fromMatcher.find();

		if (!fromClause) {
			LOGGER.error("the query does not contain the FROM clause");
			throw new SaSystemException(
					"the query does not contain the FROM clause");
		}

		// This line is reached only when FROM was found, so it always returns true.
		return selectClause || fromClause;
	}

	private void foLookUp(String servername) throws SaSystemException {
		try {
			// The listeners are captured from the current broker's handler before anything is
			// switched, so they can be moved to the new broker.
			Vector<SaEventListener> eventListenerList = SaRMIEventHandler.getInstance(sysConnector).getListeners();
			LOGGER.debug(" Looking for FailOver BrokerServer " + servername);

			// The static broker name is set before the new connection is attempted, so it stays
			// pointing at this host even if the switch below fails.
			larixBrokerName = servername;
			if (sysConnector != null) {
				// Save events in database and reset the session to BrokerServer
				saveEvents();
				// Listeners are saved to event storage and the old broker session is reset before
				// connecting to the new host.
				sysConnector.reset();
			}

			SaRMISystemApplication tempSysConnector = SaRMISystemApplication
					.getInstance(servername);

			SaRMIEventHandler eventHandler = SaRMIEventHandler
					.getInstance(tempSysConnector);
			// Each captured listener is registered with the new broker's handler under the current
			// user token.
			for (SaEventListener saEventListener : eventListenerList) {
				eventHandler.registerListener(saEventListener, usertoken);
			}

			// The old handler drops all listeners only after they were re-registered; then both
			// connectors are swapped to the new broker.
			SaRMIEventHandler.getInstance(sysConnector).removeAllListeners();
			sysConnector = tempSysConnector;
			this.connector = new SaConnector(sysConnector);
			LOGGER.debug("Looking for FailOver BrokerServer " + servername
					+ " done");
		} catch (Exception e) {
			LOGGER.error(" Failed to connect to FailOverBroker Server ' "
					+ servername + "'", e);
			// Any failure in the switch is logged with its cause, but the thrown
			// `SaSystemException` carries only the message, so the constructor's loop moves on to
			// the next host.
			throw new SaSystemException(
					" Failed to connect to FailOverBroker Server ' "
							+ servername + "'");

		}
	}

}
