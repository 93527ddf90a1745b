package com.solsarel.beans;

/**
 * General bean, e.g. not a persistent one.
 *
 */
public interface BasicBean {

	/**
	 * @return The name of this bean
	 */
	public String getName();
	
	
	/**
	 * Identifier of the bean; it may be null.
	 */
	public Long getId();
}
