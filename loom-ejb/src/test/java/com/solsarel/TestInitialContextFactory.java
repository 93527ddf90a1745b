/*
 * Answers JNDI lookups in the tests by building beans rather than finding them. install makes this
 * class the initial context factory. Each lookup on the returned context makes a new
 * implementation instance, wires its entity manager, jbpm context, session and web service
 * contexts and @EJB fields through InjectionHelper, and gives it the principal named in the static
 * caller field. Every other Context method returns null.
 */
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

	/**
	 * Principal name for the beans of later lookups; it is static, so a change holds for every
	 * context until it is set back.
	 */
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
		// For java:app/loom-ejb/FooImpl!com.x.beans.Foo the interface is com.x.beans.Foo and the
		// class name is FooImpl; without '!' there is no interface.
		String strInterface = strNameGot.contains("!") ? strNameGot.substring(strNameGot.indexOf('!') + 1) : null;
		String strImpl = strNameGot.replaceAll("!.*", "").replaceAll(".*/", "");
		Class<?> implClass = null;
		// With an interface, only its package is searched; without one, the fixed list of bean
		// packages is searched.
		String[] packages = strInterface != null ? new String[] { strInterface.substring(0, strInterface.lastIndexOf('.')) }
				: new String[] { "com.solsarel.base.beans", "com.solsarel.identity.beans", "com.solsarel.security.beans",
						"com.solsarel.mail.beans", "com.solsarel.i18n.beans", "com.solsarel.bpm.beans", "com.solsarel.dms.beans",
						"com.solsarel.graph.beans" };
		for (String strPackage : packages) {
			// The impl subpackage is tried before the package itself; once a class is found, the
			// ternary keeps it and skips Class.forName, so the first match wins.
			for (String strClass : new String[] { strPackage + ".impl." + strImpl, strPackage + "." + strImpl }) {
				try {
					implClass = implClass != null ? implClass : Class.forName(strClass);
				} catch (ClassNotFoundException e) {
					// next one
				}
			}
		}
		if (implClass == null) {
			throw new NameNotFoundException(strNameGot);
		}
		// A new instance per lookup, so two lookups of one name give two distinct beans.
		Object bean = implClass.newInstance();
		PrincipalImpl principal = new PrincipalImpl(caller);
		InjectionHelper.injectEntityManager(bean, InjectionHelper.strUNIT_NAME);
		InjectionHelper.injectJbpmContext(bean, principal);
		InjectionHelper.injectSessionContext(bean, principal);
		InjectionHelper.injectWSContext(bean, principal);
		InjectionHelper.injectEJBs(bean, principal, true);
		// Has an effect only if CoreTestBase.caller was set by an earlier bean call; the principal
		// above comes from the static name instead.
		CoreTestBase.actAs(bean, new java.util.IdentityHashMap<Object, Object>());
		return bean;
	}
}
