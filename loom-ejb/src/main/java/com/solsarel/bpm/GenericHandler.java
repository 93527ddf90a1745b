/*
 * jBPM action handler that calls a session bean method found through JNDI. The bean, method and
 * comma-separated argument list come from three string properties. Process variables are
 * substituted into the arguments at execution time.
 */
package com.solsarel.bpm;

import com.solsarel.util.JNDIHelper;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class GenericHandler implements ActionHandler {

	private Log logger = LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = 5756734732512489718L;

	private String jNDIName;

	private String method;

	private String params;

	@Override
	public void execute(final ExecutionContext executionContextGot)
			throws Exception {

		final Context context = JNDIHelper.getJNDIContext(executionContextGot);
		// Resolves the interface from the short name in jNDIName, then calls the named method with
		// the resolved string arguments.
		JNDIHelper.performeSessionBeanMethod(
				JNDIHelper.getInterfaceNameByShortName(this.getJNDIName()),
				this.getMethod(), this.getParameters(executionContextGot),
				context);
	}

	/**
	 * Resolves the comma separated parameters; "var(name)" entries are
	 * replaced by the value of the process variable.
	 * 
	 * @param executionContextGot
	 * @return resolved parameter values
	 * @throws Exception
	 */
	private List<String> getParameters(
			final ExecutionContext executionContextGot) throws Exception {
		final List<String> params = new ArrayList<String>();
		// Splits on commas without trimming, so " var(x)" with a leading space is passed on
		// literally. params must be set, or split fails with a NullPointerException.
		for (String param : this.getParams().split(",")) {
			
			if (param.startsWith("var(")) {
				// Drops "var(" and the last character. For example, "var(orderId)" gives
				// "orderId". The closing parenthesis is assumed to be present.
				String varName = param.substring(4, param.length() - 1);
				Object varContent = executionContextGot.getVariable(varName);
				if (varContent == null) {
					// A missing variable yields a null entry, so the argument positions stay the
					// same. For example, "a,var(x),b" with x unset gives [a, null, b].
					param = null;
					logger.info("Parameter with Name: " + varName + " could not be returned");
				} else {
					param = executionContextGot.getVariable(varName).toString();
				}
				
			}
			params.add(param);
		}
		return params;
	}

	public String getJNDIName() {
		return jNDIName;
	}

	public void setJNDIName(final String name) {
		this.jNDIName = name;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(final String method) {
		this.method = method;
	}

	public String getParams() {
		return params;
	}

	public void setParams(final String params) {
		this.params = params;
	}

}
