/*
 * Persistent record of a throwable: its simple class name, its message, the class, method and line
 * of its top stack frame, and a chain of cause records. The Throwable constructor builds the chain
 * by recursion, one record per nested cause. The cascading cause mapping means persisting the
 * outermost record persists the whole chain.
 */
package com.solsarel.profiling.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name = "LOOM_EXCEPTION_LOG")
public class ExceptionLog extends BasicEntityImpl {

	private Log logger = LogFactory.getLog(getClass());
	
	private static final long serialVersionUID = 1307119441812577194L;

	private String exceptionType;
	private String message;
	private String causeType;
	private String causeMessge;
	private ExceptionLog cause;

	private String codePoint;
	private Long lineNumber;

	public ExceptionLog() {
		super();
	}

	public ExceptionLog(Throwable exceptionGot) {
		this();
		setExceptionType(exceptionGot.getClass().getSimpleName());
		setMessage(exceptionGot.getMessage());
		setName(exceptionGot.getClass().getSimpleName());
		setId(0L);
		StackTraceElement[] stack = exceptionGot.getStackTrace();
		// The code point and line number are taken only when the stack has more than one frame; an
		// empty or one-frame stack leaves both null.
		if (stack != null && stack.length>1) {
			StackTraceElement stackTraceElement = stack[0];
			setCodePoint(stackTraceElement.getClassName() + "."
					+ stackTraceElement.getMethodName());
			setLineNumber(new Long(stackTraceElement.getLineNumber()));
		}
		Throwable cause = exceptionGot.getCause();
		if (cause != null) {
			// Building the cause through getClass() makes a subclass produce cause records of its
			// own type, but that subclass must declare a public Throwable constructor. A
			// RuntimeException wrapping an IOException yields two records, with the outer record's
			// cause set to the inner one.
			try {
				Constructor<? extends ExceptionLog> constructor = getClass()
						.getConstructor(Throwable.class);
				ExceptionLog causeLog = constructor.newInstance(cause);
				setCause(causeLog);
			} catch (NoSuchMethodException e) {
				logger.error(ExceptionLogHelper.formatException(e), e);
			} catch (InstantiationException e) {
				logger.error(ExceptionLogHelper.formatException(e), e);
			} catch (IllegalAccessException e) {
				logger.error(ExceptionLogHelper.formatException(e), e);
			} catch (InvocationTargetException e) {
				logger.error(ExceptionLogHelper.formatException(e), e);
			}
		}
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCauseMessge() {
		return causeMessge;
	}

	public void setCauseMessge(String causeMessge) {
		this.causeMessge = causeMessge;
	}

	/**
	 * PERSIST and REMOVE cascade along the cause chain, so saving or deleting a record does the
	 * same to every cause beneath it.
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public ExceptionLog getCause() {
		return cause;
	}

	public void setCause(ExceptionLog cause) {
		this.cause = cause;
	}

	public String getCauseType() {
		return causeType;
	}

	public void setCauseType(String causeType) {
		this.causeType = causeType;
	}

	public String getCodePoint() {
		return codePoint;
	}

	public void setCodePoint(String codePoint) {
		this.codePoint = codePoint;
	}

	public Long getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(Long lineNumber) {
		this.lineNumber = lineNumber;
	}
}
