package saastec.saastecweb;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;

/**
 * Stand-in for the generated service client of the outside SaaSTec form server; the caller passes the
 * WSDL URL (setting cba-ws) and the service name.
 */
@WebServiceClient(name = "SaaSTecWebService", targetNamespace = "saastec/SaaSTecWeb")
public class SaaSTecWeb_Service extends Service {

	public SaaSTecWeb_Service(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}
}
