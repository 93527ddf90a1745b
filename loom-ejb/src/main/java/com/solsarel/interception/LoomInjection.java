/*
 * Gives an intercepted bean a freshly created jBPM context for the span of one call. Each declared
 * field of the target whose type is JbpmContext or a subtype is set to a new context. That context
 * is bound to the target, to this interceptor's entity manager and, when one is known, to the
 * current user, whose email becomes the actor id. The call then proceeds; exceptions are logged at
 * debug level and rethrown, and afterwards the context is closed and its user cleared.
 */
package com.solsarel.interception;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;

import java.lang.reflect.Field;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;

/**
 * Checks all fields for JbpmContext fields, injects a new instance of
 * JbpmContext in those fields and closes the jbpm context after method-run
 */

public class LoomInjection {

	private Log logger = LogFactory.getLog(this.getClass());

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	@EJB
	private IdentityManager identityManager;

	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		Object obj = null;

		Object target = context.getTarget();
		boolean newJbpmContext = false;

		JbpmContext jbpmContext = null;

		// getDeclaredFields covers only fields declared on the target's own class, not inherited
		// ones.
		for (Field field : target.getClass().getDeclaredFields()) {
			field.getAnnotation(Resource.class);

			Class fieldType = field.getType();

			if (JbpmContext.class.isAssignableFrom(fieldType)) {
				// This allows private fields to be read and written.
				field.setAccessible(true);

				jbpmContext = (JbpmContext) field.get(target);

				jbpmContext = JbpmConfiguration.getInstance()
						.createJbpmContext();

				// The finally block closes a context only when one was created here. A target
				// without a JbpmContext field gets nothing created or closed.
				newJbpmContext = true;
				jbpmContext.setCurrentSessionBean(context.getTarget());

				if (entityManager != null)
					jbpmContext.setEntityManager(entityManager);

				User user = identityManager.getCurrentUser();
				// Without a current user, the context's user and actor id stay unset.
				if (user != null) {
					jbpmContext.setUser(user);
					jbpmContext.setActorId(user.getEmail());
				}

				field.set(target, jbpmContext);
			}
		}

		try {
			obj = context.proceed();
		} catch (Exception e) {
			logger.debug(e);

			// Pass exception to the next layer, so that the client gets a
			// response
			throw e;
		} finally {
			// Errors while closing are logged and not thrown, so they do not replace the method's
			// result or its exception.
			try {
				if (newJbpmContext) {
					jbpmContext.close();
				}
			} catch (JbpmException e) {
				logger.error(e.getMessage());
			} catch (Exception e) {
				logger.error("Something servere happened while returning the jbpmContext"
						, e);
			}

			if (jbpmContext != null) {
				jbpmContext.setUser(null);
			}
		}

		return obj;
	}

}
