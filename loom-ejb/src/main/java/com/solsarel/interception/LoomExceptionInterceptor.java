package com.solsarel.interception;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Swallows any exception thrown by the intercepted method, so that callers keep on 
 * working; in that case null is returned.
 */

public class LoomExceptionInterceptor {

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Any Exception from the call yields null, so callers cannot tell a failure from a null
	 * result.
	 */
	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		Object obj = null;
		try {
			obj = context.proceed();
		} catch (Exception e) {
			// exception is deliberately ignored
		}

		return obj;
	}
}
