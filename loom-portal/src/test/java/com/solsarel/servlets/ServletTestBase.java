package com.solsarel.servlets;

import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.SessionContextImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.naming.Context;

import org.jbpm.JbpmContext;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * Servlets called with mock requests as the admin of the super client the bootstrap seeds; the beans they
 * look up are bound in TestNaming, built by InjectionHelper (behind the licence check).
 */
public abstract class ServletTestBase {

	/**
	 * The admin the super client's bootstrap seeds; every bean built here and in TestNaming is
	 * called as this user.
	 */
	protected static final String ADMIN = "admin@super.clients.example";

	@BeforeClass
	public static void seedSuperClient() throws Exception {
		// Outside the server this property is unset, so it takes the JVM temp dir; a value already
		// set is kept.
		if (System.getProperty("jboss.server.temp.dir") == null) {
			System.setProperty("jboss.server.temp.dir", System.getProperty("java.io.tmpdir"));
		}
		// as the server's bootstrap (LoomInitManager.doInitDB) does: the super client with its roles
		SystemManagerImpl systemManager = new SystemManagerImpl();
		InjectionHelper.inject(systemManager, "anonymous");
		// Seeds only once per database: a later test class finds the super client and skips
		// createSuperClient.
		if (InjectionHelper.entityManager.createQuery("select c from Client c where c.name = 'super'").getResultList().isEmpty()) {
			systemManager.createSuperClient();
		}
		InjectionHelper.endTransaction();
		// Set after the seeding, so from here on the InitialContext lookups of the servlets go to
		// TestNaming.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestNaming.class.getName());
	}

	/**
	 * Injects the object's beans (a new transaction) and gives them the admin User as caller
	 * principal with his roles, as the server's login module does (and the LoomInjection interceptor
	 * to their jbpm contexts).
	 */
	protected static <T> T asAdmin(T objectGot) throws Exception {
		InjectionHelper.inject(objectGot, ADMIN);
		// A fresh identity map per call, so a bean reachable twice or in a cycle is handled once.
		actAs(objectGot, admin(), new IdentityHashMap<Object, Object>());
		return objectGot;
	}

	/** gives the admin the client's roles of these names that he lacks (in a transaction of its own) */
	protected static void grantAdmin(String... rolesGot) throws Exception {
		// Only opens the transaction and entity manager; a plain Object has no beans to inject.
		asAdmin(new Object());
		User admin = admin();
		for (String strRole : rolesGot) {
			// Roles already held are skipped, so granting twice adds no duplicate; getSingleResult
			// throws if the client has no role of that name.
			if (admin.getRoles().stream().noneMatch(role -> role.getName().equals(strRole))) {
				admin.getRoles().add((Role) InjectionHelper.entityManager.createQuery("select r from Role r where r.name = :n and r.client = :client")
						.setParameter("n", strRole).setParameter("client", admin.getClient()).getSingleResult());
			}
		}
		InjectionHelper.endTransaction();
	}

	/** the admin, in the entity manager of the current test transaction */
	static User admin() {
		return (User) InjectionHelper.entityManager.createQuery("select u from User u where u.email = :e")
				.setParameter("e", ADMIN).getSingleResult();
	}

	static void actAs(Object beanGot, User userGot, Map<Object, Object> doneGot) throws IllegalAccessException {
		// Null fields and beans already in doneGot end the walk; with the IdentityHashMap callers
		// pass, equal but distinct beans are each handled.
		if (beanGot == null || doneGot.put(beanGot, beanGot) != null) {
			return;
		}
		// Only fields declared by the bean's own class are seen, not inherited ones.
		for (Field field : beanGot.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			Object value = field.get(beanGot);
			if (value instanceof SessionContextImpl) {
				List<String> roles = new ArrayList<String>();
				for (Role role : userGot.getRoles()) {
					roles.add(role.getName());
				}
				((SessionContextImpl) value).setCallerPrincipal(userGot);
				((SessionContextImpl) value).setCallerRoles(roles.toArray(new String[0]));
			} else if (value instanceof JbpmContext) {
				((JbpmContext) value).setCurrentSessionBean(beanGot);
				((JbpmContext) value).setUser(userGot);
				((JbpmContext) value).setActorId(userGot.getEmail());
			} else if (field.getAnnotation(EJB.class) != null) {
				// Only @EJB fields are followed, so nested beans get the same caller.
				actAs(value, userGot, doneGot);
			}
		}
	}

	@After
	public void unbind() {
		// Bindings one test made do not reach the next.
		TestNaming.BOUND.clear();
	}
}
