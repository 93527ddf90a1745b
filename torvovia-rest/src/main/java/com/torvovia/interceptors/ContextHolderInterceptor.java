package com.torvovia.interceptors;

import com.solsarel.util.ContextHolder;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Interceptor for the REST controllers that clears ContextHolder after each call but keeps the
 * result-set size.
 */
public class ContextHolderInterceptor {

	private final static Log logger = LogFactory.getLog(ContextHolderInterceptor.class);

	// ===========================================================================
	// Methods
	// ===========================================================================
	/**
	 * After a rest request is finished all objects from the contextholders are
	 * removed - except the resultset size for the rest call.
	 */
	@AroundInvoke
	public Object intercept(InvocationContext contextGot) throws Exception {
		// Runs the call first, so cleanup happens only after a normal return; if proceed throws,
		// the holder is left as the call filled it.
		Object returnValue = contextGot.proceed();

		// save pagination values
		Object resultsetSize = ContextHolder.get("resultset-size");

		// just clean everything after every rest call
		ContextHolder.cleanup();
		logger.debug("Cleaned up ContextHolder!");

		// The one value kept across cleanup is "resultset-size"; a null means no paginated result
		// was set and nothing is put back.
		if (resultsetSize != null) {
			/*
			 * Restore pagination values for current rest call.
			 */
			ContextHolder.put("resultset-size", resultsetSize);
		}

		return returnValue;
	}
}
