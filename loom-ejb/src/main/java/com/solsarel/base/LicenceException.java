package com.solsarel.base;

/**
 * Licence-specific LoomException. Unchecked, like its base class.
 */
public class LicenceException extends LoomException {

	private static final long serialVersionUID = -5680554934377470229L;

	/**
	 * Konstruktor der Klasse.
	 */
	public LicenceException() {
	}

	/**
	 * Konstruktor der Klasse.
	 * 
	 * @param strMessageGot
	 *            uninteressant (siehe {@link Exception#Exception(String)}
	 */
	public LicenceException(String strMessageGot) {
		super(strMessageGot);
	}

	/**
	 * Konstruktor der Klasse.
	 * 
	 * @param throwableGot
	 *            uninteressant (siehe {@link Exception#Exception(Throwable)}
	 */
	public LicenceException(Throwable throwableGot) {
		super(throwableGot);
	}

}
