/*
 * Checked exception that a JAX-WS endpoint reports as a SOAP fault when a dashboard object cannot
 * be found, with an optional FaultBean and cause attached.
 */
package com.solsarel.dashboard.exceptions;

import javax.xml.ws.WebFault;

@WebFault(faultBean = "com.solsarel.dashboard.exceptions.FaultBean")
public class DashboardObjectNotFoundException extends Exception {

	private FaultBean faultBean;
    
    public DashboardObjectNotFoundException() {
        super();
    }

    public DashboardObjectNotFoundException( String message, FaultBean faultInfo,
            Throwable t ) {
        super( message, t );
        this.faultBean = faultInfo;
    }

    public DashboardObjectNotFoundException( String message, FaultBean faultInfo ) {
        super( message );
        this.faultBean = faultInfo;
    }

    /**
     * Returns null when the exception was built with the no-argument or message-only constructor.
     */
    public FaultBean getFaultInfo() {
        return faultBean;
    }

	public DashboardObjectNotFoundException(String message){
		super(message);
	}

}
