package com.solsarel.servlets;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI of the tests (java.naming.factory.initial): lookups answer what the test bound in BOUND.
 */
public class TestNaming implements InitialContextFactory {

	public static final Map<String, Object> BOUND = new HashMap<String, Object>();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			if (method.getName().equals("lookup")) {
				Object bound = BOUND.get(String.valueOf(args[0]));
				if (bound == null) {
					throw new NameNotFoundException(String.valueOf(args[0]));
				}
				return bound;
			}
			return null;
		});
	}
}
