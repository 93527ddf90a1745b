package com.solsarel.interception;

import com.solsarel.base.MethodsNullPointerConstraintException;
import com.solsarel.util.ExceptionLogHelper;

import java.lang.reflect.Method;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * NullPointerConstraintInterceptor.
 * <br><br>
 * This interceptor intercepts any method call of any session bean
 * where one parameter is null and throws an exception in such cases
 */

public class NullPointerConstraintInterceptor {
	//*** Variables ***
	private static Log logger = LogFactory.getLog(NullPointerConstraintInterceptor.class);

	/**
	 * Rejects the call with MethodsNullPointerConstraintException if any argument is null; the
	 * target method never runs then.
	 */
	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		//** Declarations **
		Object obj = null;
		boolean isNull = false;
		// Holds every argument's toString, not only the null ones, for the message.
		String strParameterValues = "";
		
		//**** Check parameter for null value ***
		for (Object objParameter : context.getParameters()) {
			if(objParameter==null){
				isNull = true;
				strParameterValues = strParameterValues +  "null, ";
			} else {
				strParameterValues = strParameterValues + objParameter.toString() + ", ";
			}
		}
		if(isNull){
			//*** Throw Exception and log warning ***
			Object target = context.getTarget();
			Method method = context.getMethod();
			// Example message: Method 'a.B.m(java.lang.String, ) is called with parameter (null,
			// )'.
			String strExceptionMessage  = "Method '"+ target.getClass().getName() +"." +
			method.getName() + "(";
			for(Class parameter: method.getParameterTypes()){
				strExceptionMessage = strExceptionMessage + parameter.getName() + ", ";
			}
			strExceptionMessage = strExceptionMessage + ") is " +
			"called with parameter (" + strParameterValues + ")";
			
			MethodsNullPointerConstraintException exception = new MethodsNullPointerConstraintException(strExceptionMessage);
			logger.warn(ExceptionLogHelper.formatException(exception), exception);
			throw exception;
		}
		
		//*** proceed if there was not parameter containing a null value ***
		obj = context.proceed();

		return obj;
	}

}
