package com.torvovia.rest;

import com.solsarel.identity.entities.User;
import com.solsarel.util.InitDB;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.PrincipalImpl;
import com.solsarel.util.unittest.SessionContextImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Controllers called as the admin of the super client InitDB seeds, their beans built by
 * InjectionHelper (no interceptors, so behind the licence check) and their mappers as CDI would.
 */
public abstract class RestTestBase {

	protected static final String ADMIN = "admin@super.clients.example";

	@BeforeClass
	public static void seedSuperClient() throws Exception {
		// Not run for JobsTestBase classes, whose static method of the same name shadows this one.
		new InitDB().createSuperClient();
	}

	@After
	public void commit() throws Exception {
		// Commits the transaction the test's controller worked in.
		InjectionHelper.endTransaction();
	}

	/**
	 * Opens the persistence context and transaction of one call (InjectionHelper.inject needs a
	 * @PersistenceContext field, which not every controller has).
	 */
	private static class Call {
		/**
		 * The only field InjectionHelper.inject needs to open the transaction.
		 */
		@PersistenceContext
		private EntityManager entityManager;
	}

	protected static <T> T controller(Class<T> controllerClass) throws Exception {
		// Opens the transaction the controller works in; it is committed by the @After commit.
		InjectionHelper.inject(new Call(), ADMIN);
		T controller = controllerClass.newInstance();
		InjectionHelper.injectEJBs(controller, new PrincipalImpl(ADMIN), true);
		// getSingleResult throws unless exactly one user has this email.
		User caller = InjectionHelper.entityManager.createQuery("select u from " + User.class.getName() + " u where u.email = :email", User.class)
				.setParameter("email", ADMIN).getSingleResult();
		join(controller, caller, new IdentityHashMap<Object, Object>());
		return controller;
	}

	/**
	 * Shares the caller's persistence context and principal (the logged-in User, as LoomLoginModule
	 * hands it on), builds the @Inject mappers (<Mapper>Impl) and the @EJB fields InjectionHelper
	 * leaves empty (classes, or an impl next to its interface), then runs @PostConstruct as the
	 * container would.
	 */
	private static void join(Object bean, User caller, Map<Object, Object> joined) throws Exception {
		// put returns the earlier value, so a non-null result means the bean was already joined.
		if (bean == null || joined.put(bean, bean) != null) {
			return;
		}
		for (Field field : bean.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			// Every bean shares the one entity manager, so each sees rows the others have not yet
			// flushed.
			if (field.getAnnotation(PersistenceContext.class) != null) {
				field.set(bean, InjectionHelper.entityManager);
			} else if (field.get(bean) instanceof SessionContextImpl) {
				((SessionContextImpl) field.get(bean)).setCallerPrincipal(caller);
			} else if (field.getAnnotation(Inject.class) != null || field.getAnnotation(EJB.class) != null) {
				// Only empty fields are built; ones InjectionHelper filled are kept.
				if (field.get(bean) == null) {
					// An interface FooMapper needs FooMapperImpl in the same package, else
					// ClassNotFoundException.
					Class<?> type = field.getType().isInterface() ? Class.forName(field.getType().getName() + "Impl") : field.getType();
					Object member = type.newInstance();
					InjectionHelper.injectEJBs(member, new PrincipalImpl(ADMIN), true);
					field.set(bean, member);
					for (Method method : type.getDeclaredMethods()) {
						if (method.getAnnotation(PostConstruct.class) != null) {
							// Joined before @PostConstruct runs, so that method sees the shared
							// entity manager; a second such method finds it already joined.
							join(member, caller, joined);
							method.setAccessible(true);
							method.invoke(member);
						}
					}
				}
				// Covers members already present and new ones without @PostConstruct.
				join(field.get(bean), caller, joined);
			}
		}
	}
}
