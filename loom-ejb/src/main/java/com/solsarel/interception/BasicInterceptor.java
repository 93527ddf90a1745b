package com.solsarel.interception;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Basisimplementation, hinter der alle Takte ohne Wirkung geschaltet sind.
 */
public class BasicInterceptor {
	/**
	 * Ueberpruefung durchzufuehrende Instanz.
	 *
	 * @param contectGot
	 *            Kontext
	 * @return immer "null".
	 */
	@AroundInvoke
	public Object intercept(InvocationContext contectGot) {
		// proceed is never called, so the intercepted method does not run and every caller gets
		// null.
		Object obj = null;
		Object strClassName = contectGot.getContextData();

		return obj;
	}
}
