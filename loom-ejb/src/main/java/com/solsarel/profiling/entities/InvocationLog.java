/*
 * Persists one logged invocation in LOOM_INVOCATION_LOG, optionally linked to an exception log
 * entry.
 */
package com.solsarel.profiling.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A logged bean method invocation (name), with the exception it ended in, if any.
 */
@Entity
@Table(name = "LOOM_INVOCATION_LOG")
public class InvocationLog extends BasicEntityImpl {

	private static final long serialVersionUID = -6951781617226331958L;

	private ExceptionLog exceptionLog;

	/**
	 * Many-to-one, so several invocations may point at the same exception log row; in XML the link
	 * is written as a string through the adapter.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public ExceptionLog getExceptionLog() {
		return exceptionLog;
	}

	public void setExceptionLog(ExceptionLog exceptionLog) {
		this.exceptionLog = exceptionLog;
	}
}
