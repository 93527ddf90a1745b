/*
 * Builds a JAXB-serialisable exception record from a Throwable. The ExceptionLog constructor does
 * the base capture; this class then walks that record's cause chain into one message text and, for
 * a LoomException, flattens its parameter map into strings.
 */
package com.solsarel.util.webservice;

import com.solsarel.base.LoomException;
import com.solsarel.profiling.entities.ExceptionLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WSException extends ExceptionLog {

	private static final long serialVersionUID = 5482895249006763514L;

	private String causeMessage;

	private List<String> parameter;

	/**
	 * No-argument constructor for JAXB; causeMessage and parameter stay null.
	 */
	public WSException() {
	}

	public WSException(Throwable exceptionGot) {
		super(exceptionGot);

		causeMessage = "";
		ExceptionLog exceptionlog = this;
		// Starts at this record and follows getCause, one message per line, e.g. "outer\ninner\n";
		// a null message is appended as "null".
		while (exceptionlog != null) {
			causeMessage += exceptionlog.getMessage() + "\n";
			exceptionlog = exceptionlog.getCause();
		}
		// For any other exception type, parameter stays null.
		if (LoomException.class.isAssignableFrom(exceptionGot.getClass())) {
			List<String> listParameter = new ArrayList<String>();
			Map<String, String> map = ((LoomException) exceptionGot).parameter;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Each entry becomes "key=value", in the map's iteration order.
				listParameter.add(entry.getKey() + "=" + entry.getValue());
			}
			setParameter(listParameter);
		}
	}

	/**
	 * @return the causeMessage
	 */
	public String getCauseMessage() {
		return causeMessage;
	}

	/**
	 * @param causeMessage
	 *            the causeMessage to set
	 */
	public void setCauseMessage(String causeMessage) {
		this.causeMessage = causeMessage;
	}

	/**
	 * @return the parameter
	 */
	public List<String> getParameter() {
		return parameter;
	}

	/**
	 * @param parameter the parameter to set
	 */
	public void setParameter(List<String> parameter) {
		this.parameter = parameter;
	}

}
