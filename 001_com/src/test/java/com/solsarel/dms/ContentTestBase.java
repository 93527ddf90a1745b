package com.solsarel.dms;

import com.solsarel.util.InitDB;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.PrincipalImpl;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.persistence.PersistenceContext;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Beans of the content area built by InjectionHelper (no interceptors, so behind the licence
 * check), called as the admin of the super client that InitDB seeds.
 */
public abstract class ContentTestBase {

	protected static final String ADMIN = "admin@super.clients.example";

	@BeforeClass
	public static void seedSuperClient() throws Exception {
		new InitDB().createSuperClient();
	}

	@After
	public void commit() throws Exception {
		InjectionHelper.endTransaction();
	}

	/**
	 * As in the container, all beans of one call share the caller's persistence context, and @EJB
	 * fields of a bean class without interface (DAOs, singletons) are filled too.
	 */
	protected static <T> T bean(Class<T> beanClass) throws Exception {
		T bean = beanClass.newInstance();
		InjectionHelper.inject(bean, ADMIN);
		join(bean, new IdentityHashMap<Object, Object>());
		return bean;
	}

	private static void join(Object bean, Map<Object, Object> joined) throws Exception {
		if (bean == null || joined.put(bean, bean) != null) {
			return;
		}
		for (Field field : bean.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			if (field.getAnnotation(PersistenceContext.class) != null) {
				field.set(bean, InjectionHelper.entityManager);
			} else if (field.getAnnotation(EJB.class) != null) {
				if (field.get(bean) == null && !field.getType().isInterface()) {
					Object ejb = field.getType().newInstance();
					InjectionHelper.injectEJBs(ejb, new PrincipalImpl(ADMIN), true);
					field.set(bean, ejb);
				}
				join(field.get(bean), joined);
			}
		}
	}
}
