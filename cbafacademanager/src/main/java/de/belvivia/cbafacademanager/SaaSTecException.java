package de.belvivia.cbafacademanager;

import javax.xml.ws.WebFault;

/**
 * Checked fault of every CbaFacadeManager operation; its detail is the element SaaSTecException of
 * type FaultBean.
 */
@WebFault(name = "SaaSTecException", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager")
public class SaaSTecException extends Exception {

    /**
     * Fault detail carried by the SOAP fault. It is kept exactly as passed to the constructor, so
     * it can be null.
     */
    private FaultBean faultInfo;

    public SaaSTecException(String message, FaultBean faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public SaaSTecException(String message, FaultBean faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public FaultBean getFaultInfo() {
        return faultInfo;
    }

}
