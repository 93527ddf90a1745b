package com.sydador.intf;

/**
 * Search criterion.
 */
public interface SaSearchCriteria {
	
	/**
	 * Returns the field value of this criterion - if this is a "between" or "not between" search or only the value if this is
	 * a equals or not-equals search
	 * 
	 * @return value of the field
	 */
	Object getFirstValue();
	
	/**
	 * Returns the field name of this criterion
	 * 
	 * @return the field name
	 */
	String getName();
	
	/**
	 * Returns the value for a "between" or "not between" search criterion or <code>null</code> is this is a equals or
	 * not-equals search.
	 * 
	 * @return upper limit for the value of the field
	 */
	Object getLastValue();
	
	/**
	 * Returns if this is a "equals" or "not equals" criterion or a "between" / "not between" criterion
	 * 
	 * @return <code>true</code> if this is an equals or not-equals search, <code>false</code> otherwise
	 */
	boolean isSingle();
}
