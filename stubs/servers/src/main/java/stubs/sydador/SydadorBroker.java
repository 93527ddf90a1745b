package stubs.sydador;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the Sydador/Larix broker server (an outside server), as the sydador client reaches it:
 * an RMI registry on localhost:port with "SaRMISystem" ({@link SystemCommandImpl}) and
 * "SaRMIServer" ({@link ServerCommandImpl}) over one {@link BrokerStore}; events go back to the
 * clients' "SaRMIReply" registries.
 * <p>
 * Start: <code>java stubs.sydador.SydadorBroker [port [broker.properties]]</code>; without a file
 * the settings come from stubs/sydador/broker.properties on the classpath, the port from its key
 * "port". The clients' sydador.properties must name brokerhost=localhost and this port.
 */
public class SydadorBroker {

	private static final Log logger = LogFactory.getLog(SydadorBroker.class);

	/** listens on the loopback address only */
	private static final RMIServerSocketFactory LOCAL = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

	private final BrokerStore store;
	private final Registry registry;
	private final Remote system;
	private final Remote server;

	private SydadorBroker(Properties config, int port) throws RemoteException, SQLException {
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "localhost");
		}
		store = new BrokerStore(config);
		registry = LocateRegistry.createRegistry(port, null, LOCAL);
		// the objects themselves are kept here: the RMI runtime holds exported objects only weakly
		system = new SystemCommandImpl(store, this);
		server = new ServerCommandImpl(store);
		registry.rebind("SaRMISystem", UnicastRemoteObject.exportObject(system, 0, null, LOCAL));
		registry.rebind("SaRMIServer", UnicastRemoteObject.exportObject(server, 0, null, LOCAL));
		logger.info("Sydador broker stand-in listening on localhost:" + port);
	}

	/**
	 * @param config settings as in broker.properties
	 * @param port registry port on localhost
	 */
	public static SydadorBroker start(Properties config, int port) throws RemoteException, SQLException {
		return new SydadorBroker(config, port);
	}

	/**
	 * @return the settings of stubs/sydador/broker.properties
	 */
	public static Properties defaultConfig() throws IOException {
		Properties config = new Properties();
		try (InputStream in = SydadorBroker.class.getResourceAsStream("broker.properties")) {
			config.load(in);
		}
		return config;
	}

	public BrokerStore getStore() {
		return store;
	}

	public void stop() {
		for (Remote remote : new Remote[] { registry, system, server }) {
			try {
				UnicastRemoteObject.unexportObject(remote, true);
			} catch (NoSuchObjectException e) {
				logger.debug(e.getMessage());
			}
		}
		store.close();
		logger.info("Sydador broker stand-in stopped");
	}

	public static void main(String[] args) throws Exception {
		Properties config = defaultConfig();
		if (args.length > 1) {
			config = new Properties();
			try (InputStream in = new FileInputStream(args[1])) {
				config.load(in);
			}
		}
		int port = Integer.parseInt(args.length > 0 ? args[0] : config.getProperty("port", "1099"));
		start(config, port);
		Thread.currentThread().join();
	}
}
