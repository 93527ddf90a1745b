/*
 * Fault payload bean holding one message; the no-argument constructor leaves it null.
 */
package com.solsarel.cba;

public class CbaExceptionBean {
	private String message;
	
	public CbaExceptionBean() {}
	
	public CbaExceptionBean(String message) {
		super();
		this.message = message;
	}
	
	public String getMessage() {
		return this.message;
	}
}
