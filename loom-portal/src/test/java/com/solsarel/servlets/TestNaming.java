/*
 * Serves as the JNDI initial context factory for the tests. It returns a dynamic proxy Context
 * that answers only lookup; every other Context method returns null. A lookup first checks BOUND
 * under the name's string form. On a miss, a name shaped like java:app/loom-ejb/WordImpl!interface
 * makes bean build a new instance on each lookup, with nothing cached. Any other name throws
 * NameNotFoundException.
 */
package com.solsarel.servlets;

import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.PrincipalImpl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI of the tests (java.naming.factory.initial): lookups answer what the test bound in BOUND, else
 * "java:app/loom-ejb/XImpl!iface" gives a bean of loom-ejb built as InjectionHelper builds them (on the
 * test's entity manager), called by the admin.
 */
public class TestNaming implements InitialContextFactory {

	/**
	 * The map is static and shared by every context: tests put entries into it, and
	 * ServletTestBase.unbind clears it after each test.
	 */
	public static final Map<String, Object> BOUND = new HashMap<String, Object>();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			if (method.getName().equals("lookup")) {
				// String.valueOf makes lookups by Name and by String behave the same.
				Object bound = BOUND.get(String.valueOf(args[0]));
				if (bound == null && String.valueOf(args[0]).matches("java:app/loom-ejb/\\w+Impl!.*")) {
					bound = bean(String.valueOf(args[0]));
				}
				if (bound == null) {
					throw new NameNotFoundException(String.valueOf(args[0]));
				}
				return bound;
			}
			return null;
		});
	}

	private static Object bean(String strNameGot) throws Exception {
		// For example, java:app/loom-ejb/FooImpl!com.x.api.Foo gives the interface com.x.api.Foo,
		// the impl FooImpl and the package com.x.api. The class com.x.api.impl.FooImpl is tried
		// first, then com.x.api.FooImpl.
		String strInterface = strNameGot.substring(strNameGot.indexOf('!') + 1);
		String strImpl = strNameGot.replaceAll("!.*", "").replaceAll(".*/", "");
		String strPackage = strInterface.substring(0, strInterface.lastIndexOf('.'));
		Class<?> implClass;
		try {
			implClass = Class.forName(strPackage + ".impl." + strImpl);
		} catch (ClassNotFoundException e) {
			implClass = Class.forName(strPackage + "." + strImpl);
		}
		// The impl class needs an accessible no-argument constructor.
		Object bean = implClass.newInstance();
		PrincipalImpl principal = new PrincipalImpl(ServletTestBase.ADMIN);
		InjectionHelper.injectEntityManager(bean, InjectionHelper.strUNIT_NAME);
		InjectionHelper.injectJbpmContext(bean, principal);
		InjectionHelper.injectSessionContext(bean, principal);
		InjectionHelper.injectWSContext(bean, principal);
		InjectionHelper.injectEJBs(bean, principal, true);
		// actAs runs last. It sets the admin on any SessionContextImpl and JbpmContext fields,
		// then recurses into @EJB fields and skips null ones. admin() reads through
		// InjectionHelper's entity manager.
		ServletTestBase.actAs(bean, ServletTestBase.admin(), new IdentityHashMap<Object, Object>());
		return bean;
	}
}
