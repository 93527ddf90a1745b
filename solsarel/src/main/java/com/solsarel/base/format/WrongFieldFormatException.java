package com.solsarel.base.format;

/**
 * WrongFieldFormatException will be throwed, when the Format of value does not correspond to the expected Format
 */
public class WrongFieldFormatException extends Exception {

	static final long serialVersionUID = 0L;
	
	/**
	 * @param strMessageGot
	 */
	public WrongFieldFormatException(String strMessageGot) {
		super(strMessageGot);
	}
	
}
