/*
 * Around each intercepted call, puts a request id and the caller's identity into the log4j MDC,
 * then proceeds. The request id comes from the X-Request-ID header on the servlet response behind
 * the target bean's WebServiceContext. If that header is absent, a new 12-character alphanumeric
 * id is generated and written back to the response. Any failure while gathering these values is
 * logged at debug level, and the call still proceeds.
 */
package com.solsarel.interception;

import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.util.SessionBeanHelper;

import java.security.Principal;

import javax.ejb.SessionContext;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;

public class UniqueRequestIdInterceptor {
	
	public static final String MDC_REQUEST_ID = "requestId";
	public static final String MDC_USER = "user";
	/**
	 * Same header name that WSExceptionInterceptor saves and restores when it resets a response.
	 */
	public static final String X_REQUEST_ID = "X-Request-ID";
	
	private Log logger = LogFactory.getLog(getClass());
	
	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		try {
			// Null when the bean has no WebServiceContext or the message context holds no servlet
			// response; then no request id is set.
			HttpServletResponse servletResponse = getServletResponse(getWebServiceContext(context.getTarget()));
			if (servletResponse != null) {
				String requestId = servletResponse.getHeader(X_REQUEST_ID);
				// Reusing a header already on the response keeps repeated interceptions of one
				// response under a single id.
				if (requestId == null) {
					requestId = RandomStringUtils.randomAlphanumeric(12);
					servletResponse.setHeader(X_REQUEST_ID, requestId);
				}
				MDC.put(MDC_REQUEST_ID, requestId);
			}
			String user = getRemoteUser(context.getTarget());
			if (user != null) {
				MDC.put(MDC_USER, user);
			}
		} catch (IllegalStateException e) {
			logger.debug("Request not active...");
		} catch (Exception e) {
			logger.debug("Error while trying to set unique request ID: ", e);
		}
		
		return context.proceed();
	}

	private WebServiceContext getWebServiceContext(Object target) {
		return SessionBeanHelper.getManagerBean(target, WebServiceContext.class);
	}

	/**
	 * Yields "clientName/principalName" only for a User principal with a client; for example,
	 * client "c1" and principal "u7" give "c1/u7". In every other case it returns null and no user
	 * entry is set.
	 */
	private String getRemoteUser(Object target) {
		String ret = null;
		SessionContext sessionContext = SessionBeanHelper.getManagerBean(target, SessionContext.class);
		if (sessionContext != null) {
			Principal principal = sessionContext.getCallerPrincipal();
			if (principal instanceof User) {
				User user = (User) principal;
				Client client = user.getClient();
				if (client != null) {
					ret = client.getName() + "/" + principal.getName();
				}
			}
		}
		return ret;
	}

	private HttpServletResponse getServletResponse(WebServiceContext wsContext) {
		HttpServletResponse servletResponse = null;
		if (wsContext != null) {
			MessageContext messageContext = wsContext.getMessageContext();
			if (messageContext != null) {
				servletResponse = (HttpServletResponse) wsContext.getMessageContext().get("javax.xml.ws.servlet.response");
			}
		}
		return servletResponse;
	}
}
