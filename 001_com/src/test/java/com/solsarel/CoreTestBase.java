package com.solsarel;

import com.solsarel.identity.entities.Client;
import com.solsarel.util.InitDB;
import com.solsarel.util.InjectionHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Beans of the core area built by InjectionHelper (no interceptors: the tests begin behind the licence
 * check) against the UNIT_TEST database, called as the admin of the super client that InitDB seeds.
 */
public abstract class CoreTestBase {

	protected static final String SUPER_ADMIN = "super/admin";

	private boolean open = false;

	@BeforeClass
	public static void seedSuperClient() throws Exception {
		// a no-op once the super client exists
		InitDB.main(new String[0]);
	}

	/** A bean with its @EJB fields, in a new transaction, called by principalGot. */
	protected <T> T bean(Class<T> beanClass, String principalGot) throws Exception {
		if (open) {
			commit();
		}
		T bean = beanClass.newInstance();
		InjectionHelper.inject(bean, principalGot);
		open = true;
		return bean;
	}

	protected <T> T bean(Class<T> beanClass) throws Exception {
		return bean(beanClass, SUPER_ADMIN);
	}

	@After
	public void commit() throws Exception {
		if (open) {
			open = false;
			InjectionHelper.endTransaction();
		}
	}

	protected static Client client(String strNameGot) {
		return (Client) InjectionHelper.entityManager.createQuery("select c from Client c where c.name = :n")
				.setParameter("n", strNameGot).getSingleResult();
	}

	/** A unique name for the rows a test makes, e.g. "t1702381"+suffix. */
	protected static String unique(String strPrefixGot) {
		return strPrefixGot + Long.toString(System.nanoTime(), 36);
	}

	/** A servlet response whose writer and error text end up in outGot. */
	protected static HttpServletResponse response(final StringWriter outGot) {
		return (HttpServletResponse) Proxy.newProxyInstance(CoreTestBase.class.getClassLoader(), new Class[] { HttpServletResponse.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getWriter":
						return new PrintWriter(outGot, true);
					case "sendError":
						outGot.write(args[0] + " " + (args.length > 1 ? args[1] : ""));
						return null;
					default:
						return null;
					}
				});
	}
}
