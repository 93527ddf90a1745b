package com.solsarel.dms;

import com.solsarel.CoreTestBase;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.PrincipalImpl;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.persistence.PersistenceContext;

/**
 * Beans of the content area: as in the container, all beans of one call share the caller's
 * persistence context, and @EJB fields of a bean class without interface (DAOs, singletons) are
 * filled too.
 */
public abstract class ContentTestBase extends CoreTestBase {

	@Override
	protected <T> T bean(Class<T> beanClass, String principalGot) throws Exception {
		T bean = super.bean(beanClass, principalGot);
		join(bean, principalGot, new IdentityHashMap<Object, Object>());
		return bean;
	}

	private static void join(Object bean, String principalGot, Map<Object, Object> joined) throws Exception {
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
					InjectionHelper.injectEJBs(ejb, new PrincipalImpl(principalGot), true);
					field.set(bean, ejb);
				}
				join(field.get(bean), principalGot, joined);
			}
		}
	}
}
