/*
 * Checked JAX-WS fault for unexpected dashboard errors; its constructors set a message, an
 * optional FaultBean and an optional cause.
 */
package com.solsarel.dashboard.exceptions;

import javax.xml.ws.WebFault;

@WebFault(faultBean = "com.solsarel.dashboard.exceptions.FaultBean")
public class DashboardStrangeException extends Exception {

	private FaultBean faultBean;
    
    public DashboardStrangeException() {
        super();
    }

    public DashboardStrangeException( String message, FaultBean faultInfo,
            Throwable t ) {
        super( message, t );
        this.faultBean = faultInfo;
    }

    public DashboardStrangeException( String message, FaultBean faultInfo ) {
        super( message );
        this.faultBean = faultInfo;
    }

    /**
     * Null unless one of the constructors taking a FaultBean was used.
     */
    public FaultBean getFaultInfo() {
        return faultBean;
    }

	public DashboardStrangeException(String message){
		super(message);
	}

}
