/*
 * After the target method runs, it may replace the return value with the result of another public
 * method on the same bean, chosen by the request. The first value of the ws-return request header
 * names that method. Values of the ws-return-parameter header are converted to its parameter types
 * by position. The substitute runs only if it returns a non-void type assignable from the
 * intercepted method's return type and the caller passes isPermitted. Any error in this step is
 * logged, and the original result is returned.
 */
package com.solsarel.interception;

import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.formating.ExceptionLogHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Interceptor to set the Return of a SOAP-Call via a HTTP-Header
 * The SOAP-Return will be produced by the method named in the first value of the HTTP-Header "ws-return"
 * The parameter for this method will set in the HTTP-Header "ws-return-parameter"
 */
public class WSReturnInterceptor {

	private Log logger = LogFactory.getLog(getClass());

	public static final String strWSRETURN = "ws-return";
	public static final String strWSRETURNPARAMETER = "ws-return-parameter";

	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		Object obj = null;
		// The original method always runs first, so its side effects happen even when its result
		// is replaced.
		obj = context.proceed();

		try {
			WebServiceContext wsContext = getWebServiceContext(context);
			Method method = getWSReturnMethod(context, wsContext);
			if (method != null) {
				// The substitute's return type must be the same as, or a supertype of, the
				// original's: an original returning ArrayList accepts a substitute declared to
				// return List or Object, not the reverse.
				if (!void.class.equals(method.getReturnType())
						&& method.getReturnType().isAssignableFrom(context.getMethod().getReturnType())
						&& isPermitted(method, wsContext)) {
					Object parameter[] = getWSReturnParameter(method, wsContext);
					// Invoked reflectively on the bean instance itself, so container interceptors
					// on the substitute do not run; isPermitted is the only access check.
					obj = method.invoke(context.getTarget(), parameter);
				}
			}
		} catch (Exception e) {
			// Covers errors from lookup, parameter conversion and the invocation alike; obj still
			// holds the original result at that point.
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
		return obj;
	}

	/**
	 * Scans only fields declared on the bean's own class, not on superclasses; if several match,
	 * the last one read wins, and null means none was found.
	 */
	private WebServiceContext getWebServiceContext(InvocationContext context) {
		WebServiceContext wsContext = null;
		// Bean holen
		Object bean = context.getTarget();
		Class fieldType;
		// Klassenvariablen durchsuchen
		for (Field field : bean.getClass().getDeclaredFields()) {
			// Field Type
			fieldType = field.getType();
			// Only WebServiceContext
			if (WebServiceContext.class.isAssignableFrom(fieldType)) {
				// open closed field
				field.setAccessible(true);
				try {
					// get WebServiceContext
					wsContext = (WebServiceContext) field.get(bean);
				} catch (IllegalArgumentException e) {
					logger.fatal(ExceptionLogHelper.formatException(e), e);
				} catch (IllegalAccessException e) {
					logger.fatal(ExceptionLogHelper.formatException(e), e);
				}
			}
		}
		return wsContext;
	}

	/**
	 * Method-level DenyAll or ContextualRolesAllowed refuses outright. Method-level RolesAllowed
	 * or PermitAll overrides the class annotations. Otherwise class-level DenyAll refuses, and
	 * class-level RolesAllowed applies. With no roles found at all, the call is permitted.
	 */
	private boolean isPermitted(Method method, WebServiceContext wsContext) {
		// contextual role checks run in an interceptor that this reflective call would bypass
		if (method.isAnnotationPresent(DenyAll.class) || method.isAnnotationPresent(ContextualRolesAllowed.class)) {
			return false;
		}
		RolesAllowed roles = method.getAnnotation(RolesAllowed.class);
		if (roles == null && !method.isAnnotationPresent(PermitAll.class)) {
			if (method.getDeclaringClass().isAnnotationPresent(DenyAll.class)) {
				return false;
			}
			roles = method.getDeclaringClass().getAnnotation(RolesAllowed.class);
		}
		if (roles == null) {
			return true;
		}
		// Holding any one listed role is enough; an empty role list refuses everyone.
		for (String role : roles.value()) {
			if (wsContext.isUserInRole(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The i-th header value feeds the i-th parameter, and parameters without a value stay null.
	 * For example, values "42" and "de" for (Long, Locale) give 42L and a Locale with language
	 * "de". Long, Integer, Double and Locale are parsed, Calendar and Date stay null, and any
	 * other type receives the raw string.
	 */
	private Object[] getWSReturnParameter(Method method, WebServiceContext wsContext) {

		Class colClassParameter[] = method.getParameterTypes();
		Object colParameterValues[] = new Object[colClassParameter.length];

		Map<String, Object> map = (Map<String, Object>) wsContext.getMessageContext().get(
				MessageContext.HTTP_REQUEST_HEADERS);
		List<String> colParameter = (List<String>) map.get(strWSRETURNPARAMETER);
		int i = 0;
		if (colParameter != null) {
			for (String strParameter : colParameter) {
				// A null value leaves its parameter null but still uses up its position.
				if (strParameter != null) {
					Object value = null;
					if (Long.class.equals(colClassParameter[i])) {
						value = Long.valueOf(strParameter);
					} else if (Integer.class.equals(colClassParameter[i])) {
						value = Integer.valueOf(strParameter);
					} else if (Double.class.equals(colClassParameter[i])) {
						value = Double.valueOf(strParameter);
					} else if (Locale.class.equals(colClassParameter[i])) {
						// The whole value becomes the language; "de_CH" is not split into language
						// and country.
						value = new Locale(strParameter);
					} else if (Calendar.class.equals(colClassParameter[i]) || Date.class.equals(colClassParameter[i])) {
						// TODO ParseDate
					} else {
						value = strParameter;
					}
					colParameterValues[i] = value;
				}
				++i;
			}
		}
		return colParameterValues;
	}

	/**
	 * Returns the first public method, inherited ones included, whose name matches; among
	 * overloads the choice depends on the order of getMethods, which is unspecified. Returns null
	 * when the header is absent.
	 */
	private Method getWSReturnMethod(InvocationContext context, WebServiceContext wsContext) {
		Method methodReturn = null;

		String strWSReturn = "";
		Map<String, Object> map = (Map<String, Object>) wsContext.getMessageContext().get(
				MessageContext.HTTP_REQUEST_HEADERS);
		List colWSReturn = (List) map.get(strWSRETURN);

		if (colWSReturn == null) { // kein ws-return gefunden
			return methodReturn;
		}
		// Only the first ws-return value is used; any further values are ignored.
		strWSReturn = (String) colWSReturn.get(0);
		Method colMethod[];
		Class classTarget = context.getTarget().getClass();
		colMethod = classTarget.getMethods();
		for (Method method : colMethod) {
			if (method.getName().equals(strWSReturn)) {
				methodReturn = method;
				return methodReturn;
			}
		}
		return methodReturn;
	}
}
