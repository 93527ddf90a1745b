package com.solsarel.util;

import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.unittest.PrincipalImpl;
import com.solsarel.util.unittest.SessionContextImpl;
import com.solsarel.util.unittest.WebServiceContextImpl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceUnit;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.ejb.HibernateEntityManager;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;

/**
 * <p>This class is used to inject EJB sessionbeans  with servicelocator pattern in jUnit test classes.</p>
 */
public class InjectionHelper {

	static Log logger = LogFactory.getLog(InjectionHelper.class);

	private static EntityManagerFactory entityManagerFactory = null;

	private static EntityTransaction transaction;

	public static EntityManager entityManager;

	public static String strUNIT_NAME = "UNIT_TEST";

	/** The beans built by one inject() call: each bean class once, so beans referring to each other get the same instances. */
	private static Map<Class, Object> injectedBeans = new HashMap<Class, Object>();


	/**
	 * <p>Injects all EJBs to the ojbectGot an his ejbs and returns and initialize the transaction.</p>
	 * 
	 * @param objGot
	 * @param strPrincipalNameGot
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static void inject(Object objGot, String strPrincipalNameGot) throws InstantiationException, IllegalAccessException {
		Principal principal = new PrincipalImpl(strPrincipalNameGot);

		// The static entityManager is replaced on every call, so with two injected objects
		// endTransaction() acts only on the one injected last. The beans injected below share it.
		injectedBeans.clear();
		entityManager = null;
		entityManager = injectEntityManager(objGot, strUNIT_NAME);
		// objGot may declare no @PersistenceContext field (the beans it refers to use one)
		if (entityManager == null) {
			entityManager = createEntityManager(strUNIT_NAME);
		}
		injectJbpmContext(objGot, principal);
		injectSessionContext(objGot, principal);
		injectWSContext(objGot, principal);
		injectEJBs(objGot, principal, true);
		transaction = entityManager.getTransaction();
		transaction.begin();

	}



	/**
	 * <p>This Implementation uses the PersistenceContext annotation.</p>
	 * @param objectGot 
	 * 
	 */
	public static EntityManager injectEntityManager(Object objectGot) {
		// Looks only at fields declared directly on the object's class, and takes the unit name
		// from each annotation rather than from strUNIT_NAME.
		EntityManager em = null;
		for (Field field : objectGot.getClass().getDeclaredFields()) {
			Annotation annotationPersistenceContext = field.getAnnotation(PersistenceContext.class);
			if(annotationPersistenceContext!=null){
				String strUnitName =((PersistenceContext)annotationPersistenceContext).unitName();
				field.setAccessible(true);
				em = createEntityManager(strUnitName);
				try {
					field.set(objectGot,em);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				logger.warn("SessionBean is initialized: " + strUnitName);
			}
			Annotation annotationPersistenceUnit = field.getAnnotation(PersistenceUnit.class);
			// Only a field whose type is SessionFactory or a subtype gets the factory; other
			// @PersistenceUnit fields are left untouched.
			if(annotationPersistenceUnit!=null && SessionFactory.class.isAssignableFrom(field.getType())){

				if(em==null){
					String strUnitName =((PersistenceUnit)annotationPersistenceUnit).unitName();
					em = createEntityManager(strUnitName);
				}
				// Expects the delegate to be a HibernateEntityManager; any other delegate throws
				// ClassCastException here.
				HibernateEntityManager hem = (HibernateEntityManager) em.getDelegate();
				Session session = hem.getSession();
				SessionFactory sessionFactory = session.getSessionFactory();
				field.setAccessible(true);
				try {
					field.set(objectGot,sessionFactory);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return em;
	}


	/** Closes the factory and with it Hibernate's connection pool, whose (non-daemon) thread would keep a main's JVM alive. */
	public static void closeEntityManagerFactory() {
		entityManagerFactory.close();
		entityManagerFactory = null;
	}

	private static EntityManager createEntityManager(String strUnitNameGot) {
		EntityManager em = null;
		if (entityManager != null && entityManager.isOpen()) {
			return entityManager;
		}
		// The factory is built once per JVM from the first unit name requested, and every later
		// name is ignored. For example, after "UNIT_TEST" has been used, a request for "OTHER"
		// still gets a manager from the UNIT_TEST factory.
		if (entityManagerFactory == null) {
			entityManagerFactory = Persistence.createEntityManagerFactory(strUnitNameGot);
		}
		em = entityManagerFactory.createEntityManager();
		return em;
	}



	/**
	 * <p>This Implementation uses the intern name of the EntityManager.</p>
	 * @param objectGot 
	 * @param strUnitNameGot 
	 *  
	 */
	public static EntityManager injectEntityManager(Object objectGot, String strUnitNameGot) {
		Log logger = LogFactory.getLog(InjectionHelper.class);
		EntityManager em = null;
		List<Field> fields = new ArrayList<Field>();
		for (Field field : objectGot.getClass().getDeclaredFields()) {
			fields.add(field);
		}
		// Goes up only one level: fields of the direct superclass are included, while fields from
		// higher ancestors are not.
		Class superClass = objectGot.getClass().getSuperclass();
		if(superClass != null){
			for (Field field : superClass.getDeclaredFields()) {
				fields.add(field);
			}
		}
		for (Field field : fields) {
			Annotation annotation = field.getAnnotation(PersistenceContext.class);
			if (annotation != null) {
				field.setAccessible(true);
				// Each annotated field gets a new EntityManager (the shared one once inject() has
				// set it), and only the last one is returned.
				em = createEntityManager(strUnitNameGot);
				try {
					field.set(objectGot, em);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				logger.warn("SessionBean is initialized: " + strUnitNameGot);
			}
			Annotation annotationPersistenceUnit = field.getAnnotation(PersistenceUnit.class);
			if(annotationPersistenceUnit!=null && SessionFactory.class.isAssignableFrom(field.getType())){


				if(em==null){
					em = createEntityManager(strUnitNameGot);
				}
				Session session = null;
				Object delegate = em.getDelegate();
				// The delegate may be the Session itself or a HibernateEntityManager wrapping one;
				// any other delegate aborts the injection.
				if(Session.class.isAssignableFrom(delegate.getClass())){
					session = (Session) delegate;
				}else if(HibernateEntityManager.class.isAssignableFrom(delegate.getClass())){
					HibernateEntityManager hem = (HibernateEntityManager) delegate;
					session = hem.getSession();
				}else{
					throw new RuntimeException("unknown Environment");
				}
				SessionFactory sessionFactory = session.getSessionFactory();
				field.setAccessible(true);
				try {
					field.set(objectGot,sessionFactory);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return em;
	}



	/**
	 * <p>Injects the SessionContext</p>
	 * 
	 * @param objectGot
	 */
	public static void injectSessionContext(Object objectGot, Principal principalGot) {
		Log logger = LogFactory.getLog(InjectionHelper.class);
		for (Field field : objectGot.getClass().getDeclaredFields()) {
			Annotation annotation = field.getAnnotation(Resource.class);
			if (annotation != null) {
				// The field may be declared as SessionContext or as any supertype of it. The break
				// means only the first matching field is filled.
				if (field.getType().isAssignableFrom(SessionContext.class)) {
					// set/create sessionContext
					field.setAccessible(true);
					SessionContext sessionContext = new SessionContextImpl();
					((SessionContextImpl) sessionContext).setCallerPrincipal(principalGot);
					try {
						field.set(objectGot, sessionContext);
					} catch (IllegalArgumentException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
					break;
				}
			}
		}
	}



	/**
	 * <p>injects the default JbpmContext</p>
	 * 
	 * @param objectGot
	 */
	public static void injectJbpmContext(Object objectGot, Principal principalGot) {
		Log logger = LogFactory.getLog(InjectionHelper.class);
		for (Field field : objectGot.getClass().getDeclaredFields()) {
			Class fieldType = field.getType();
			if (JbpmContext.class.isAssignableFrom(fieldType)) {
				JbpmContext jbpmContext = null;
				try {
					field.setAccessible(true);
					// The value read here is overwritten on the next line, so any context already
					// in the field is replaced with a new one.
					jbpmContext = (JbpmContext) field.get(objectGot);
					jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
					// Depends on inject() having set the static entityManager first; otherwise the
					// context is created without an entity manager.
					if(entityManager!=null){
						jbpmContext.setEntityManager(entityManager);
					}
					field.set(objectGot, jbpmContext);
				} catch (IllegalAccessException e) {
					logger.error(ExceptionLogHelper.formatException(e), e);
				}
				// If setting the field failed, jbpmContext may still be null at this point, and
				// this line throws NullPointerException.
				jbpmContext.setActorId(principalGot.getName());
			}
		}
	}



	/**
	 * <p>injects the EJBs with ServiceLocatorPattern.</p>
	 * 
	 * @param objectGot
	 * @throws InstantiationException
	 * @throws IllegalAccessException 
	 */
	public static void injectEJBs(Object objectGot, Principal principalGot, boolean recursiveGot) throws InstantiationException, IllegalAccessException {
		Log logger = LogFactory.getLog(InjectionHelper.class);
		for (Field field : objectGot.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			Annotation annotation = field.getAnnotation(EJB.class);
			if (annotation != null) {
				// set/create Bean
				Class fieldsInterface = field.getType();
				String strFieldsInterface = fieldsInterface.getName();
				int i = strFieldsInterface.lastIndexOf('.');
				// Derives the implementation class by naming convention. For example, a.b.Foo
				// resolves to a.b.impl.FooImpl, else to a.b.FooImpl (a bean class without interface to itself),
				// which must have a public no-argument constructor.
				String strFieldsEJBImpl = strFieldsInterface.substring(0, i) + ".impl" + strFieldsInterface.substring(i) + "Impl";
				try {
					Class.forName(strFieldsEJBImpl);
				} catch (ClassNotFoundException e) {
					strFieldsEJBImpl = fieldsInterface.isInterface() ? strFieldsInterface + "Impl" : strFieldsInterface;
				}
				logger.warn("I use " + strFieldsEJBImpl + " for interface " + strFieldsInterface);

				try {

					Class fieldsEJBClass = Class.forName(strFieldsEJBImpl);

					Object ejb = injectedBeans.get(fieldsEJBClass);

					if (ejb == null) {
						ejb = fieldsEJBClass.newInstance();
						injectedBeans.put(fieldsEJBClass, ejb);

						// Injects with strUNIT_NAME: nested beans get the static entityManager and
						// so take part in its transaction.
						injectEntityManager(ejb,strUNIT_NAME);
						injectJbpmContext(ejb, principalGot);
						injectSessionContext(ejb, principalGot);
						injectWSContext(ejb, principalGot);
						if (recursiveGot) {
							injectEJBs(ejb, principalGot, true);
						}
					}
					field.set(objectGot, ejb);
				} catch (ClassNotFoundException e) {
					logger.warn("ClassCastException: " + strFieldsEJBImpl + " is not a implementation for interface " + strFieldsInterface);
					logger.warn(ExceptionLogHelper.formatException(e), e);
				}


			}
		}
	}



	/**
	 * <p>Injects the WebServiceContext</p>
	 * 
	 * @param objectGot
	 */
	public static void injectWSContext(Object objectGot, Principal principalGot) {
		for (Field field : objectGot.getClass().getDeclaredFields()) {
			Annotation annotation = field.getAnnotation(Resource.class);
			if (annotation != null) {
				if (field.getType().isAssignableFrom(WebServiceContext.class)) {
					// set/create ws-context
					field.setAccessible(true);
					WebServiceContext webserviceContext = new WebServiceContextImpl();
					((WebServiceContextImpl) webserviceContext).setUserPrincipal(principalGot);
					try {
						field.set(objectGot, webserviceContext);
					} catch (IllegalArgumentException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
					break;
				}
			}
		}
	}



	public static void endTransaction() throws Exception {
		Log logger = LogFactory.getLog(InjectionHelper.class);
		try {
			// The flush sits inside the try so that a failing flush also triggers the rollback.
			// The manager is closed in every case, so inject() must be called again before the
			// next test.
			entityManager.flush();
			transaction.commit();
		} catch (RuntimeException e) {
			logger.warn("ROLL BACK:");
			logger.warn(ExceptionLogHelper.formatException(e), e);
			transaction.rollback();
			throw e;
		}finally{
			entityManager.close();
		}
	}
}
