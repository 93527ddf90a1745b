/*
 * Supplies a javax.interceptor.InvocationContext filled in by hand, so interceptor code can be
 * called directly: the three-argument constructor stores the method, target and parameters, and
 * the getters return them as stored.
 */
package com.solsarel.util.unittest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import javax.interceptor.InvocationContext;

public class InvocationContextImpl implements InvocationContext{
	private Map<String, Object> contextData;
	private Method method;
	private Object[] parameters;
	private Object target;
	    
	public InvocationContextImpl(){
		
	}
	
	public InvocationContextImpl(Method methodGot, Object targetGot, Object[] parameterGot){
		this();
		setMethod(methodGot);
		setTarget(targetGot);
		setParameters(parameterGot);
	}
	
	@Override
	public Map<String, Object> getContextData() {
        // Stays null until setContextData is called.
        return contextData;
    }
	
	@Override
    public Method getMethod() {
        return method;
    }
    
	@Override
    public Object[] getParameters() {
        return parameters;
    }

	@Override
    public Object getTarget() {
        return target;
    }

	/**
	 * Nothing is invoked here; the stored target is returned as the call's result, so an
	 * interceptor under test gets the target object back from proceed().
	 */
	@Override
    public Object proceed() throws Exception {
        return getTarget();
    }

	public void setParameters(Object[] params) {
		parameters = params;
		
	}

	public final void setContextData(Map<String, Object> contextData) {
		this.contextData = contextData;
	}

	public final void setMethod(Method method) {
		this.method = method;
	}

	public final void setTarget(Object target) {
		this.target = target;
	}

	public Object getTimer() {
		return null;
	}

	public Constructor<?> getConstructor() {
		return null;
	}

}
