package com.solsarel.bpm;

import com.solsarel.base.LoomException;

/**
 * CPMException
 *
 *
 */
public class CPMException extends LoomException {
	
	private static final long serialVersionUID = -6334652455323947788L;
	
	
	 
	 /**
	    * simple serializeable constructor
	    * @param msgGot exception message
	    */
       public CPMException(final String msgGot) {
           super(msgGot);
       }



}
