package stubs.cba;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import javax.xml.ws.Endpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the outside CBA/SaaSTec server: publishes the SaaSTec form service at /SaaSTecWeb and the
 * CbaFacadeManager service at /CbaFacadeManager on one localhost port, so that setting cba-ws
 * (http://localhost:port/SaaSTecWeb?wsdl) leads to both.
 */
public class CbaServer {

	private static Log logger = LogFactory.getLog(CbaServer.class);

	private HttpServer server;
	private final CbaFacadeEndpoint facade = new CbaFacadeEndpoint();
	private final SaaSTecWebEndpoint forms = new SaaSTecWebEndpoint();

	/** Starts both services on localhost (port 0 takes a free one) and answers the value for cba-ws. */
	public String start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		Endpoint.create(forms).publish(server.createContext("/SaaSTecWeb"));
		Endpoint.create(facade).publish(server.createContext("/CbaFacadeManager"));
		server.start();
		String cbaWs = "http://localhost:" + server.getAddress().getPort() + "/SaaSTecWeb?wsdl";
		logger.info("CBA stand-in: cba-ws=" + cbaWs);
		return cbaWs;
	}

	public void stop() {
		server.stop(0);
	}

	public CbaFacadeEndpoint getFacade() {
		return facade;
	}

	/** Runs the stand-in: CbaServer [port [folder of &lt;table&gt;.tsv files]]; prints the cba-ws value. */
	public static void main(String[] args) throws Exception {
		CbaServer server = new CbaServer();
		if (args.length > 1) {
			server.getFacade().load(args[1]);
		}
		System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}
}
