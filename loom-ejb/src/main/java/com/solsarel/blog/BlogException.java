package com.solsarel.blog;

import com.solsarel.base.LoomException;

/**
 * Basic Blog Exception
 */
public class BlogException extends LoomException {
	
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 5062125243690297344L;

}
