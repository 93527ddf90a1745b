/*
 * Checked exception exposed as a JAX-WS web fault; it carries a CbaExceptionBean as the fault
 * detail returned by getFaultInfo.
 */
package com.solsarel.cba;

import javax.xml.ws.WebFault;

@WebFault(name = "CbaException")
public class CbaException extends Exception {	

	private CbaExceptionBean exceptionBean;
	
	public CbaException(String message, CbaExceptionBean faultInfo) {
		super(message);
		this.exceptionBean = faultInfo;
	}
	
	public CbaException(String message, CbaExceptionBean faultInfo, Throwable cause) {
		super(message, cause);
		this.exceptionBean = faultInfo;
	}

	public CbaExceptionBean getFaultInfo() {
		return this.exceptionBean;
	}
}
