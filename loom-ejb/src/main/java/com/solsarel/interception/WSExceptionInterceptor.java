/*
 * Wraps web service calls so that an exception from the target is written to the HTTP response as
 * a marshalled WSException and then rethrown. Before the call it decides whether to handle
 * exceptions at all; handling stays on unless turned off. Writing happens only if the response is
 * not yet committed. The response is reset with its X-Request-ID header carried over, marshalled
 * through JAXBHelper, and flushed. Failures while writing are only logged, so the original
 * exception is what propagates.
 */
package com.solsarel.interception;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.jaxb.JAXBHelper;
import com.solsarel.util.webservice.WSException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBTransactionRolledbackException;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Interceptor to handle Exceptions which occur during a SOAP call
 * {@link #writeExceptionToResponse(Exception, Object)} method writes an {@link WSException} to the {@link HttpServletResponse}.
 * This interceptor uses the {@link #HANDLE_EXCEPTION} header/property which can be set from a client. If set to <code>false</code> no
 * exceptions will be caught from this interceptor and no writing to the response will happen.
 */
public class WSExceptionInterceptor {

	/**
	 * Used both as a message-context property key, holding a Boolean, and as an HTTP request
	 * header name, holding text.
	 */
	public static String HANDLE_EXCEPTION = "WSExceptionHandling";

	private Log logger = LogFactory.getLog(getClass());

	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		logger.debug("Using Exception Interceptor");
		Object obj = null;

		WebServiceContext wsc = getWebServiceContext(context.getTarget());

		boolean exHandle = true;
		try {
			if (wsc != null && wsc.getMessageContext() != null) {
				if (wsc.getMessageContext().get(HANDLE_EXCEPTION) != null) {
					// The property value is cast to Boolean, so it must be stored as a Boolean
					// object rather than as text.
					exHandle = (Boolean) wsc.getMessageContext().get(HANDLE_EXCEPTION);
				} else {
					// Header check
					Map<String, List<String>> headers = (Map<String, List<String>>) wsc.getMessageContext().get("javax.xml.ws.http.request.headers");
					if (headers.get(HANDLE_EXCEPTION) != null) {
						// Boolean.valueOf is true only for "true" in any case, so a header value
						// such as "no" or "0" turns handling off.
						exHandle = Boolean.valueOf(headers.get(HANDLE_EXCEPTION).get(0));
					}
				}
			}
		} catch (IllegalStateException e) {
			// Outside an active request the default of handling exceptions stays in effect.
			logger.debug("Request not active...");
		}

		// With handling off, exceptions propagate untouched and nothing is written to the
		// response.
		if (!exHandle) {
			obj = context.proceed();
		} else {
			try {
				obj = context.proceed();
			} catch (Exception e) {
				logger.error("Exception caught in WS...");
				logger.warn(e);
				// For a container rollback wrapper, the cause is written, so the client sees the
				// underlying exception's class rather than the wrapper.
				if (EJBTransactionRolledbackException.class.isAssignableFrom(e.getClass())) {
					writeExceptionToResponse((Exception) e.getCause(), context.getTarget());
				} else {
					writeExceptionToResponse(e, context.getTarget());
				}
				// Rethrown after writing so the container still sees the call fail.
				throw e;
			}
			logger.debug("No Exception in WS call");
		}

		return obj;
	}

	private void writeExceptionToResponse(Exception e, Object target) {
		try {
			HttpServletResponse servletResponse = getServletResponse(getWebServiceContext(target));
			// A committed response can no longer be reset, so nothing is written once output has
			// started.
			if (servletResponse != null && !servletResponse.isCommitted()) {
				// Read before reset(), which clears all headers including the id that
				// UniqueRequestIdInterceptor set.
				String requestID = servletResponse.getHeader("X-Request-ID");
				servletResponse.reset();
				servletResponse.resetBuffer();
				// Carries the simple class name, for example "NullPointerException", so clients
				// can tell the exception type from the headers alone.
				servletResponse.setHeader("exception", e.getClass().getSimpleName());
				servletResponse.setHeader("X-Powered-By", "loom process engine");
				if (requestID != null) {
					// put the requestID in place again
					servletResponse.setHeader("X-Request-ID", requestID);
				}
				servletResponse.setContentType("text/xml;charset=UTF-8");

				OutputStream os = servletResponse.getOutputStream();
				WSException wsException = new WSException(e);

				IdentityManager identityManager = SessionBeanHelper.getManagerBean(target, IdentityManager.class);

				JAXBHelper.marshallSOAP(wsException, os);

				os.flush();
				// Closing an already closed stream is tolerated, so flushBuffer still runs.
				try {
					os.close();
				} catch (IOException ioEx) {
					logger.debug("stream was already closed...");
				}
				servletResponse.flushBuffer();
			}
		} catch (IOException e1) {
			logger.error(e1);
		} catch (JAXBException e1) {
			logger.error(e1);
		} catch (RuntimeException e1) {
			logger.error("======= RealException while marshalling Error ======");
			e1.printStackTrace();
			logger.error("======= END RealException while marshalling Error ======");
		}

	}

	private WebServiceContext getWebServiceContext(Object target) {

		return SessionBeanHelper.getManagerBean(target, WebServiceContext.class);
	}

	/**
	 * An inactive request yields null here instead of an exception, so writeExceptionToResponse
	 * simply skips writing.
	 */
	private HttpServletResponse getServletResponse(WebServiceContext wsContext) {
		HttpServletResponse servletResponse = null;
		if (wsContext != null) {
			try {
				MessageContext messageContext = wsContext.getMessageContext();
				if (messageContext != null) {
					servletResponse = (HttpServletResponse) wsContext.getMessageContext().get("javax.xml.ws.servlet.response");
				}
			} catch (IllegalStateException e) {
				logger.debug("no messageContext available => no servlet response");
			}
		}
		return servletResponse;
	}
}
