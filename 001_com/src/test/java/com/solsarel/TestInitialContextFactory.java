package com.solsarel;

import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.PrincipalImpl;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI for the tests (java.naming.factory.initial): "java:app/loom-ejb/XImpl!iface" gives a bean built
 * like InjectionHelper builds them, sharing the test's entity manager, called by {@link #caller}.
 */
public class TestInitialContextFactory implements InitialContextFactory {

	public static String caller = CoreTestBase.SUPER_ADMIN;

	public static void install() {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestInitialContextFactory.class.getName());
	}

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, (proxy, method, args) -> {
			if (method.getName().equals("lookup")) {
				return lookup(String.valueOf(args[0]));
			}
			return null;
		});
	}

	private static Object lookup(String strNameGot) throws Exception {
		String strInterface = strNameGot.contains("!") ? strNameGot.substring(strNameGot.indexOf('!') + 1) : null;
		String strImpl = strNameGot.replaceAll("!.*", "").replaceAll(".*/", "");
		if (strInterface == null) {
			throw new NameNotFoundException(strNameGot);
		}
		String strPackage = strInterface.substring(0, strInterface.lastIndexOf('.'));
		Class<?> implClass;
		try {
			implClass = Class.forName(strPackage + ".impl." + strImpl);
		} catch (ClassNotFoundException e) {
			implClass = Class.forName(strPackage + "." + strImpl);
		}
		Object bean = implClass.newInstance();
		PrincipalImpl principal = new PrincipalImpl(caller);
		InjectionHelper.injectEntityManager(bean, InjectionHelper.strUNIT_NAME);
		InjectionHelper.injectSessionContext(bean, principal);
		InjectionHelper.injectWSContext(bean, principal);
		InjectionHelper.injectEJBs(bean, principal, true);
		return bean;
	}
}
