/*
 * Client-side JAX-WS service that locates the CbaFacadeManager service and hands out proxies
 * implementing the CbaFacadeManager interface for its SOAP port. A static initializer parses the
 * default WSDL URL once and keeps either the URL or the wrapped parse failure. Constructors
 * without a URL argument fetch the default through __getWsdlLocation, so a bad default surfaces
 * only when one of them runs, not at class loading. Constructors given a URL skip that check.
 */
package de.belvivia.cbafacademanager;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "CbaFacadeManager",
                  wsdlLocation = "file:/Users/dev.user/workspaces/tim/branch_z/generic-stubs/src/active/CbaFacadeManager_tim.wsdl",
                  targetNamespace = "http://www.cba-facade.de/CbaFacadeManager")
public class CbaFacadeManager_Service extends Service {

    /**
     * Null when parsing the default URL failed.
     */
    private final static URL CBAFACADEMANAGER_WSDL_LOCATION;
    /**
     * Non-null exactly when the URL failed to parse, so exactly one of these two fields is set
     * after the static block.
     */
    private final static WebServiceException CBAFACADEMANAGER_EXCEPTION;
    private final static QName CBAFACADEMANAGER_QNAME =
        new QName("http://www.cba-facade.de/CbaFacadeManager", "CbaFacadeManager");

    static {
        // Locals let the two static finals be assigned once, after the try, whichever branch ran.
        URL url = null;
        WebServiceException e = null;
        try {
            url =
           new URL("file:/Users/dev.user/workspaces/tim/branch_z/generic-stubs/src/active/CbaFacadeManager_tim.wsdl");

        } catch (MalformedURLException ex) {
            // Wrapped as an unchecked exception so the constructors can rethrow it later.
            e = new WebServiceException(ex);
        }
        CBAFACADEMANAGER_WSDL_LOCATION = url;
        CBAFACADEMANAGER_EXCEPTION = e;
    }

    public CbaFacadeManager_Service() {
        super(__getWsdlLocation(), CBAFACADEMANAGER_QNAME);
    }

    public CbaFacadeManager_Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), CBAFACADEMANAGER_QNAME, features);
    }

    /**
     * A caller-supplied WSDL skips the stored-failure check but keeps the default service name.
     */
    public CbaFacadeManager_Service(URL wsdlLocation) {
        super(wsdlLocation, CBAFACADEMANAGER_QNAME);
    }

    public CbaFacadeManager_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, CBAFACADEMANAGER_QNAME, features);
    }

    public CbaFacadeManager_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public CbaFacadeManager_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *         returns CbaFacadeManager
     */
    @WebEndpoint(name = "CbaFacadeManagerSOAP")
    public CbaFacadeManager getCbaFacadeManagerSOAP() {
        // The port name differs from the service name by its SOAP suffix.
        return super.getPort(new QName("http://www.cba-facade.de/CbaFacadeManager", "CbaFacadeManagerSOAP"),
                             CbaFacadeManager.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the <code>features</code> parameter will have their default
     *            values.
     * @return
     *         returns CbaFacadeManager
     */
    @WebEndpoint(name = "CbaFacadeManagerSOAP")
    public CbaFacadeManager getCbaFacadeManagerSOAP(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.cba-facade.de/CbaFacadeManager", "CbaFacadeManagerSOAP"),
                             CbaFacadeManager.class, features);
    }

    private static URL __getWsdlLocation() {
        if (CBAFACADEMANAGER_EXCEPTION != null) {
            // The same stored instance is rethrown on every call.
            throw CBAFACADEMANAGER_EXCEPTION;
        }
        return CBAFACADEMANAGER_WSDL_LOCATION;
    }

}
