package com.solsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.util.unittest.SessionContextImpl;
import com.solsarel.util.unittest.WebServiceContextImpl;
import com.solsarel.base.beans.impl.LoomInitManagerImpl;
import com.solsarel.util.InjectionHelper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJB;

import javax.servlet.http.HttpServletResponse;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Beans of the core area built by InjectionHelper (no interceptors: the tests begin behind the licence
 * check) against the UNIT_TEST database, called as the admin of the super client that InitDB seeds.
 */
public abstract class CoreTestBase {

	protected static final String SUPER_ADMIN = "super/admin";

	private boolean open = false;

	/** The answer of the bootstrap (LoomInitManager.doInitDB), null if the super client existed already. */
	protected static String bootstrapAnswer;

	@BeforeClass
	public static void seedSuperClient() throws Exception {
		TestInitialContextFactory.install();
		if (System.getProperty("jboss.server.temp.dir") == null) {
			System.setProperty("jboss.server.temp.dir", System.getProperty("java.io.tmpdir"));
		}
		LoomInitManagerImpl initManager = new LoomInitManagerImpl();
		InjectionHelper.inject(initManager, "anonymous");
		boolean empty = InjectionHelper.entityManager.createQuery("select c from Client c where c.name = 'super'").getResultList().isEmpty();
		if (empty) {
			StringWriter out = new StringWriter();
			initManager.doInitDB(null, response(out));
			bootstrapAnswer = out.toString();
		}
		InjectionHelper.endTransaction();
	}

	/**
	 * Each class archives what it published, so that the client's limit of published process
	 * names (LicenceManager.isAllowedToPublish) is left for the classes after it.
	 */
	@AfterClass
	public static void archivePublishedDefinitions() throws Exception {
		InjectionHelper.inject(new LoomInitManagerImpl(), "anonymous");
		InjectionHelper.entityManager.createQuery("update ProcessDefinition pd set pd.archive = true where pd.published = true and pd.archive = false").executeUpdate();
		InjectionHelper.endTransaction();
	}

	/** A bean with its @EJB fields, in a new transaction, called by principalGot. */
	protected <T> T bean(Class<T> beanClass, String principalGot) throws Exception {
		if (open) {
			commit();
		}
		T bean = beanClass.newInstance();
		InjectionHelper.inject(bean, principalGot);
		open = true;
		String[] clientAndUser = principalGot.contains("/") ? principalGot.split("/") : new String[] { "super", principalGot };
		java.util.List<?> users = InjectionHelper.entityManager
				.createQuery("select u from User u where (u.name = :n or u.email = :n) and u.client.name = :c")
				.setParameter("n", clientAndUser[1]).setParameter("c", clientAndUser[0]).getResultList();
		caller = users.isEmpty() ? null : (User) users.get(0);
		actAs(bean, new IdentityHashMap<Object, Object>());
		return bean;
	}

	/** The logged in user of the current call (the server's login module makes the User the caller principal). */
	public static User caller;

	/** Gives the bean and the beans it refers to the caller as principal and his roles, as the container does. */
	public static void actAs(Object beanGot, Map<Object, Object> doneGot) throws IllegalAccessException {
		if (caller == null || beanGot == null || doneGot.put(beanGot, beanGot) != null) {
			return;
		}
		for (Field field : beanGot.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			Object value = field.get(beanGot);
			if (value instanceof SessionContextImpl) {
				((SessionContextImpl) value).setCallerPrincipal(caller);
				java.util.List<String> roles = new java.util.ArrayList<String>();
				for (Role role : caller.getRoles()) {
					roles.add(role.getName());
				}
				((SessionContextImpl) value).setCallerRoles(roles.toArray(new String[0]));
			} else if (value instanceof WebServiceContextImpl) {
				((WebServiceContextImpl) value).setUserPrincipal(caller);
			} else if (field.getAnnotation(EJB.class) != null) {
				actAs(value, doneGot);
			}
		}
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

	/** Points the super client's outgoing mail (sender portal@super.clients.example) at greenMailGot. */
	protected static void sendMailOfTheSuperClientTo(GreenMail greenMailGot) {
		ClientProfile profile = client("super").getClientProfile();
		profile.setSmtpHost("localhost");
		profile.setSmtpPort((long) greenMailGot.getSmtp().getPort());
		profile.setDefaultEmail("portal@super.clients.example");
	}

	/** A unique name for the rows a test makes, e.g. "t1702381"+suffix. */
	protected static String unique(String strPrefixGot) {
		return strPrefixGot + Long.toString(System.nanoTime(), 36);
	}

	/**
	 * Runs the main of mainGot in a child JVM (this JVM's options and class path, the UNIT_TEST unit on
	 * strDbUrlGot) and asserts that it ends with exit code 0 within three minutes; returns its output.
	 */
	public static String runMain(Class<?> mainGot, String strDbUrlGot) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "-Dhibernate.connection.url=" + strDbUrlGot,
				"-Dlog4j.configuration=" + System.getProperty("log4j.configuration"), mainGot.getName()));
		File output = File.createTempFile(mainGot.getSimpleName(), ".log");
		long start = System.currentTimeMillis();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		boolean ended = process.waitFor(3, TimeUnit.MINUTES);
		process.destroyForcibly();
		String strOutput = new String(Files.readAllBytes(output.toPath()));
		System.out.println(mainGot.getName() + ": " + (ended ? "exit code " + process.exitValue() : "still running") + " after "
				+ (System.currentTimeMillis() - start) + " ms");
		assertTrue(mainGot.getName() + " still runs after 3 minutes", ended);
		assertEquals(strOutput, 0, process.exitValue());
		return strOutput;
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
