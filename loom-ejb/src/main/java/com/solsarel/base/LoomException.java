package com.solsarel.base;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basisklasse fuer alle Exceptions in der Software.
 * 
 */
public class LoomException extends RuntimeException {

	/** Logger for this class and subclasses */
	@SuppressWarnings("unused")
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Message keys for localised error texts. Callers pass them as the exception message.
	 */
	private static final long serialVersionUID = 4047525993226093878L;
	/**
	 * IDs for internalization of exceptions
	 */
	public final static String NO_TRANSITION_SELECTED 	= "NO_TRANSITION_SELECTED";
	public final static String NO_SUB_PROCESS_DATE 		= "NO_SUB_PROCESS_DATE";
	public final static String INVALID_FORMAT 			= "INVALID_FORMAT";
	public final static String LICENCE_VIOLATON 		= "LICENCE_VIOLATON";
	public final static String WRONG_PASSWORD 			= "WRONG_PASSWORD";
	public final static String INSUFFICIENT_RIGHT 		= "INSUFFICIENT_RIGHT";
	/**
	 * Public and mutable. The TreeMap keeps getParameterNames sorted alphabetically, and adding an
	 * existing key overwrites its value.
	 */
	public Map<String, String> parameter            = new TreeMap<String, String>();
	
	/**
	 * Konstruktor der Klasse.
	 */
	public LoomException() {
	}

	/**
	 * Konstruktor der Klasse.
	 *
	 * @param strMessageGot uninteressant (siehe {@link Exception#Exception(String)}
	 */
	public LoomException(String strMessageGot) {
		super(strMessageGot);
	}
	
	/**
	 * Konstruktor der Klasse.
	 *
	 * @param strMessageGot uninteressant (siehe {@link Exception#Exception(String, Throwable)}
	 * @param throwableGot
	 *            uninteressant (siehe {@link Exception#Exception(String, Throwable)}
	 */
	public LoomException(String strMessageGot, Throwable throwableGot) {
		super(strMessageGot, throwableGot);
	}

	/**
	 * Konstruktor der Klasse.
	 *
	 * @param throwableGot uninteressant (siehe {@link Exception#Exception(Throwable)}
	 */
	public LoomException(Throwable throwableGot) {
		super(throwableGot);
	}
	
	
    /**
     * Gets a list of all known parameter for this exceptions
     *
     * @return the list of the known parameter names.
     */
    public Set<String> getParameterNames() {
        return parameter.keySet();
    }

    /**
     * Sets a parameter key, value pair for this given exception
     *
     * @param strParameterNameGot  parameter key name
     * @param strParameterValueGot parameter value
     */
    public void addParameter(String strParameterNameGot, String strParameterValueGot) {
        parameter.put(strParameterNameGot, strParameterValueGot);
    }

    /**
     * Returning the value for a parameter for this exception by call the parameter key name.
     *
     * @param key key of the parameter
     * @return the value of the parameter
     */
    public String getParameterValue(String key){
        return parameter.get(key);
    }

}
