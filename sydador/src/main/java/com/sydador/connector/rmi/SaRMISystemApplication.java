package com.sydador.connector.rmi;

import com.sydador.constants.SaConstants;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaEventFilter;
import com.sydador.intf.SaEventListener;
import com.sydador.intf.SaFieldDescription;
import com.sydador.rmi.common.SaRMISystemCommand;
import com.sydador.util.SaServerConfig;

import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The Class SaRMISystemApplication. Simpler singleton pattern
 */
public final class SaRMISystemApplication {

	/** The logger. */
	private static Logger classLogger = Logger.getLogger(SaRMISystemApplication.class);

	/** The sys command. */
	private SaRMISystemCommand sysCommand = null; // The remote command object

	/** The instance. */
	private static SaRMISystemApplication instance = null;

	/** The Constant MAX_RMIPORT. */
	private static final int MAX_RMIPORT = 40000;

	/** The rmi port. */
	private static int rmiPort = 0;

	/** The larix broker name. */
	private static String larixBrokerName;

	/** The field list. */
	private HashMap<String, SaFieldDescription[]> fieldList = new HashMap<String, SaFieldDescription[]>();

	/**
	 * Gets the fields.
	 * 
	 * @param ddcName
	 *            the dd c name
	 * @param mandantId
	 *            the mandant id
	 * @return the fields
	 * @throws RemoteException
	 *             the remote exception
	 */
	private SaFieldDescription[] getFields(String ddcName, String mandantId) throws RemoteException {
		// The cache is keyed by mandantId and ddcName, so each mandant gets its own fields. Cached
		// arrays are the same instances handed to every caller.
		String key = mandantId + "/" + ddcName;
		if (fieldList.containsKey(key))
			return fieldList.get(key);
		// Reached only on a cache miss; each miss costs one remote call, and a RemoteException
		// here leaves nothing cached, so the next call retries.
		SaFieldDescription[] fields = sysCommand.getFieldDescriptions(ddcName, mandantId);
		// Filter all non data fields (field types 0 and 16)
		Vector<SaFieldDescription> filteredFields = new Vector<SaFieldDescription>();
		// Field types 0 and 16 are dropped; if the server returns five fields of which two have
		// those types, the cached array holds three.
		for (SaFieldDescription field : fields) {
			if (field.getFieldType() != SaConstants.FT_TEXT_RETR
					&& field.getFieldType() != SaConstants.FT_UNI_RET)
				filteredFields.add(field);
		}
		// The filtered array is what gets cached, so later hits never see types 0 or 16 either.
		fields = filteredFields.toArray(new SaFieldDescription[filteredFields.size()]);
		fieldList.put(key, fields);
		return fields;
	}

	/**
	 * Instantiates a new sa rmi system application.
	 * 
	 * @param brokerId
	 *            the broker id
	 * @throws SaSystemException
	 *             the sa system exception
	 */
	private SaRMISystemApplication(String brokerId) throws SaSystemException {
		logDebugMsg("Start SaRMIApplication object.");

		SaServerConfig config = SaServerConfig.getInstance();

		// TODO Remove hardcoding getValue only
		int serverport = Integer.parseInt(config.getValue("port"));

		classLogger.debug("Try to find Registry SaRMIApplication with servername: " + brokerId
				+ " port: " + serverport);

		Registry registry = null;
		Properties props = null;
		try {
			// getRegistry only builds a stub and does not contact the host; connection failures
			// surface at lookup or loadSettings.
			registry = LocateRegistry.getRegistry(brokerId, serverport);
			classLogger.debug("Try to look up SaRMIApplication");
			sysCommand = (SaRMISystemCommand) registry.lookup("SaRMISystem");
			// These settings are handed to the event handler below, so the handler is only created
			// once the server answered.
			props = sysCommand.loadSettings("ApplicationServer");
		}
		catch (AccessException e) {
			throw new SaSystemException(e.getMessage(), e);
		}
		catch (RemoteException e) {
			throw new SaSystemException(e.getMessage(), e);
		}
		catch (NotBoundException e) {
			throw new SaSystemException(e.getMessage(), e);
		}
		// Create an event handler
		SaRMIEventHandler handler = SaRMIEventHandler.getInstance(props, this);
		// The static broker name is set only once the lookup and handler creation succeeded.
		larixBrokerName = brokerId;
		// Register all listeners from the storage to the handler again,
		// if the object was acquired again.
		SaRMIEventStorage storage = SaRMIEventStorage.getInstance();
		// Listeners kept in the storage outlive this object; re-registering them lets a newly
		// built instance keep delivering events to earlier subscribers.
		Vector<SaEventListener> eList = storage.getEventListenerList();
		if ((eList == null) || (eList.isEmpty()))
			return;
		// Register all acquired listeners to the handler. If a filter
		// is present add those filters to the handler.
		SaEventFilter sFilter = null;
		for (SaEventListener listener : eList) {
			sFilter = listener.getEventFilter();
			if (sFilter != null) {
				// A listener with a filter is registered under that filter's login token; one
				// without a filter uses token 0.
				handler.registerListener(listener, sFilter.getLoginToken());
			}
			else {
				handler.registerListener(listener, 0);
			}
		}
	}

	/**
	 * Returns an instance of the SaRMIApplication object.
	 * 
	 * @return SaRMIApplication object
	 * @throws SaSystemException
	 *             Error creating the object
	 */
	public static synchronized SaRMISystemApplication getInstance() throws SaSystemException {
		// Only the first call reads "brokerhost"; later calls return the existing instance even if
		// the configuration changed.
		if (SaRMISystemApplication.instance == null) {
			SaServerConfig config = SaServerConfig.getInstance();
			// TODO Remove hardcoding get value only
			String servername = config.getValue("brokerhost");
			getInstance(servername);
		}
		return SaRMISystemApplication.instance;
	}

	/**
	 * Start event handling if not already initialized
	 * 
	 * @throws SaSystemException
	 *             Error creating the object
	 */
	public void startEventHandling() throws SaSystemException {
		Properties props = null;
		try {
			props = sysCommand.loadSettings("ApplicationServer");
		}
		catch (RemoteException e) {
			throw new SaSystemException("Cannot load settings.", e);
		}

		SaServerConfig config = SaServerConfig.getInstance();
		// TODO Remove hardcoding
		int replyport = Integer.parseInt(config.getValue("replyport"));
		rmiPort = replyport;
		// Ports are tried upward from "replyport" until MAX_RMIPORT is reached; a replyport at or
		// above 40000 makes the loop skip and the method throw at once.
		while (rmiPort < MAX_RMIPORT) {
			Registry replyregistry;
			Registry createdRegistry = null;
			SaRMIReplyApplication replyConnector = null;
			Thread shutdownHook = null;
			try {
				// A RemoteException from createRegistry, e.g. because the port is taken, moves on
				// to the next port.
				createdRegistry = LocateRegistry.createRegistry(rmiPort);
				replyregistry = LocateRegistry.getRegistry(rmiPort);

				replyConnector = new SaRMIReplyApplication(props, this);

				replyregistry.rebind("SaRMIReply", replyConnector);
				// Implement shutdown hook
				shutdownHook = new Thread() {
					@Override
					public void run() {
						try {
							SaRMIEventHandler.getInstance(instance).removeAllListeners();
							// The host name comes from the COMPUTERNAME environment variable and
							// is passed unchecked, so it may be null where that variable is not
							// set.
							sysCommand.removeEventConnection(System.getenv("COMPUTERNAME"), rmiPort);
						}
						catch (SaSystemException e) {
							logDebugMsg(e.getMessage());
						}
						catch (RemoteException e) {
							logDebugMsg(e.getMessage());
						}
					}
				};
				Runtime.getRuntime().addShutdownHook(shutdownHook);

				// Register the event connection only after the reply registry is bound
				sysCommand.startEventConnection(System.getenv("COMPUTERNAME"), rmiPort);
				logDebugMsg("SaRMIApplication object created.");
				return;
			}
			catch (RemoteException e) {
				releaseReply(createdRegistry, replyConnector, shutdownHook);
				classLogger.info("Port " + rmiPort + " blocked. Try next.");
				// rmiPort keeps the last tried value after failure, so isEventHandlingStarted
				// reports true even when no port could be bound.
				rmiPort++;
			}
		}

		// Reached only when every port below MAX_RMIPORT failed.
		throw new SaSystemException("Can't bind to RMI.");
	}

	/**
	 * Checks if is event handling started.
	 * 
	 * @return true, if is event handling started
	 */
	public boolean isEventHandlingStarted() {
		// Any non-zero rmiPort counts as started, including a value left by a failed
		// startEventHandling.
		if (rmiPort != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns an instance of the SaRMIApplication object.
	 * 
	 * @param brokerId
	 *            the name of the server
	 * @return SaRMIApplication object
	 * @throws SaSystemException
	 *             Error creating the object
	 */
	public static synchronized SaRMISystemApplication getInstance(String brokerId)
			throws SaSystemException {
		// TODO remove singleton behaviour of connector
		SaServerConfig config = SaServerConfig.getInstance();
		// TODO Remove hardcoding get value only
		int serverport = Integer.parseInt(config.getValue("port"));
		// A new instance replaces the old one when no instance exists or the broker name differs;
		// the same name reuses the existing connection.
		if (instance == null)
			instance = new SaRMISystemApplication(brokerId);
		else if (!brokerId.equals(larixBrokerName))
			instance = new SaRMISystemApplication(brokerId);

		try {
			// This only builds a registry stub and discards it; the instance returned was already
			// created above.
			LocateRegistry.getRegistry(brokerId, serverport);
		}
		catch (RemoteException e) {
			throw new SaSystemException("Cannot get registry", e);
		}
		return instance;
	}

	/**
	 * Gets the available field descriptions from implemented Larix class.
	 * 
	 * @param ddcName
	 *            class name of table
	 * @param mandantId
	 *            the mandant id
	 * @return SaFieldDescriptions Array of description objects
	 * @throws RemoteException
	 *             Error getting the field descriptions
	 */
	public SaFieldDescription[] getFieldDescriptions(String ddcName, String mandantId)
			throws RemoteException {
		logDebugMsg("GetFieldDescription started for DDC " + ddcName);
		return getFields(ddcName, mandantId);
	}

	/**
	 * Returns the available System and data classes.
	 * 
	 * @param mandantId
	 *            the mandant id
	 * @return string Array of System classes
	 * @throws RemoteException
	 *             the remote exception
	 */
	public String[] loadDDCNames(String mandantId) throws RemoteException {
		if (sysCommand != null) {
			return sysCommand.loadDDCNames(mandantId);
		}
		else
			throw new RemoteException("Missing connections");
	}

	/**
	 * Load settings.
	 * 
	 * @return the properties
	 * @throws RemoteException
	 *             the remote exception
	 */
	public Properties loadSettings() throws RemoteException {
		if (sysCommand != null)
			return sysCommand.loadSettings("ApplicationServer");
		else
			throw new RemoteException("Missing connections");
	}

	/**
	 * Returns the Sydador Server Settings for a specified section.
	 * 
	 * @param sSection
	 *            the section name
	 * @return Properties
	 * @throws RemoteException
	 *             the remote exception
	 */
	public Properties loadSettings(String sSection) throws RemoteException {
		if (sysCommand != null)
			return sysCommand.loadSettings(sSection);
		else
			throw new RemoteException("Missing connections");
	}

	/**
	 * Set a global event filter.
	 * 
	 * @param filter
	 *            Database filter object
	 * @return token SaEventFilter token
	 * @throws RemoteException
	 *             Error setting the event filter
	 */
	public int setEventFilter(SaEventFilter filter) throws RemoteException {
		if (sysCommand != null) {
			return sysCommand.setEventFilter(filter);
		}
		else
			throw new RemoteException("Missing connections");
	}

	/**
	 * Remove a global event filter.
	 * 
	 * @param filter
	 *            Database filter object
	 * @return the flag
	 * @throws RemoteException
	 *             Error removing the filter
	 */
	public boolean removeEventFilter(SaEventFilter filter) throws RemoteException {
		if (sysCommand != null) {
			return sysCommand.removeEventFilter(filter);
		}
		else
			throw new RemoteException("Missing connections");
	}

	/**
	 * Remove all global event filters.
	 * 
	 * @throws RemoteException
	 *             Error removing all filters
	 */
	public void removeAllEventFilters() throws RemoteException {
		if (sysCommand != null) {
			sysCommand.removeAllEventFilters();
		}
		else
			throw new RemoteException("Missing connections");
	}

	/**
	 * Stop the server.
	 * 
	 * @throws RemoteException
	 *             Cannot stop server
	 */
	public void stopServer() throws RemoteException {
		if (sysCommand != null) {
			logDebugMsg("Stop server started.");
			sysCommand.stopServer();
			logDebugMsg("Stop server done.");
		}
		else
			throw new RemoteException("Missing connections");
	}

	/**
	 * Gets the hibernate entitymap.
	 * 
	 * @return the hibernate entitymap
	 * @throws RemoteException
	 *             the remote exception
	 */
	public Map<String, String> getHibernateEntitymap() throws RemoteException {

		// Unlike the other accessors there is no null check, so a null sysCommand fails here and
		// is rethrown as a RemoteException.
		try {
			return sysCommand.getHibernateEntitymap();
		}
		catch (Exception e) {
			throw new RemoteException("Failed to Hibernate Config InputStream ", e);
		}
	}

	/**
	 * Gets the sa system command.
	 * 
	 * @return the sa system command
	 */
	public SaRMISystemCommand getSaSystemCommand() {
		return sysCommand;
	}

	/**
	 * Run SQL command.
	 * 
	 * @param query
	 *            the query
	 * @param selectFields
	 *            the select fields
	 * @return the list
	 * @throws RemoteException
	 *             the remote exception
	 */
	public List<Map> executeQuery(String query, List<String> selectFields) throws RemoteException {
		if (sysCommand != null) {
			return sysCommand.executeQuery(query, selectFields);
		}
		else
			throw new RemoteException("Missing connections");

	}

	/**
	 * Gets the all acl.
	 * 
	 * @param mandantId
	 *            the mandant id
	 * @return the all acl
	 * @throws RemoteException
	 *             the remote exception
	 */
	public List<String> getAllACLs(String mandantId) throws RemoteException {
		if (sysCommand != null) {
			return sysCommand.getAllACLs(mandantId);
		}
		else
			throw new RemoteException("Missing connections");
	}

	/**
	 * Log debug message if debugging is enabled.
	 * 
	 * @param message
	 *            the message
	 */
	private void logDebugMsg(String message) {
		if (classLogger.isDebugEnabled())
			classLogger.debug(message);
	}

	private static void releaseReply(Registry registry, Remote connector, Thread hook) {
		if (hook != null)
			Runtime.getRuntime().removeShutdownHook(hook);
		for (Remote obj : new Remote[] { connector, registry }) {
			if (obj != null) {
				try {
					UnicastRemoteObject.unexportObject(obj, true);
				}
				catch (NoSuchObjectException e) {
					// not exported
				}
			}
		}
	}

	public void reset() {
		// Only this object's command and the static instance are cleared; rmiPort and the broker
		// name stay set, and the next getInstance builds a fresh connection.
		this.sysCommand = null;
		instance = null;
	}
}
