package de.lanlevio.sharepoint.base;

import com.microsoft.schemas.sharepoint.soap.CopySoap;
import com.microsoft.schemas.sharepoint.soap.ListsSoap;

import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

/**
 * Creates the JAX-WS ports of the SharePoint web services below a site URL: Lists.asmx and Copy.asmx in
 * _vti_bin, read from their WSDL and called with the given credentials.
 */
public class StubHelper {

    /**
     * This is the target namespace of the SharePoint SOAP services. The service and port QNames
     * must use it, or no match is found in the WSDL.
     */
    private static final String NS = "http://schemas.microsoft.com/sharepoint/soap/";

    public static ListsSoap createListsStub(String username, String password, String url) throws Exception {
        return createStub(username, password, url + "/_vti_bin/Lists.asmx", "Lists", "ListsSoap", ListsSoap.class);
    }

    public static CopySoap createCopyStub(String username, String password, String url) throws Exception {
        return createStub(username, password, url + "/_vti_bin/Copy.asmx", "Copy", "CopySoap", CopySoap.class);
    }

    private static <T> T createStub(String username, String password, String endpoint, String service, String port,
            Class<T> portType) throws Exception {
        // The WSDL is downloaded on every call. That HTTP read is authenticated by the JVM default
        // Authenticator, not by the request context set below.
        Service ws = Service.create(new URL(endpoint + "?WSDL"), new QName(NS, service));
        T stub = ws.getPort(new QName(NS, port), portType);
        Map<String, Object> context = ((BindingProvider) stub).getRequestContext();
        // This sends calls to the given endpoint even if the WSDL names another address.
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        // These credentials apply to the SOAP calls themselves.
        context.put(BindingProvider.USERNAME_PROPERTY, username);
        context.put(BindingProvider.PASSWORD_PROPERTY, password);
        return stub;
    }
}
