package com.solsarel.bpm;

import com.solsarel.CoreTestBase;
import com.solsarel.bpm.beans.impl.BPMDeploymentManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessRepositoryManagerImpl;
import com.solsarel.identity.entities.Role;
import com.solsarel.util.InjectionHelper;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.ejb.EJB;

import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * Beans of the bpm area, built as in CoreTestBase (behind the licence check) and called as the
 * admin of the super client.
 */
public abstract class BpmTestBase extends CoreTestBase {

	/** as the LoomInjection interceptor does: the jbpm contexts know the bean and the caller */
	@Override
	protected <T> T bean(Class<T> beanClass, String principalGot) throws Exception {
		T bean = super.bean(beanClass, principalGot);
		// The map goes by identity, so each bean object is visited once, even where equals treats
		// two beans as equal.
		injectJbpmContexts(bean, new IdentityHashMap<Object, Object>());
		return bean;
	}

	private static void injectJbpmContexts(Object bean, Map<Object, Object> done) throws IllegalAccessException {
		// put returns the earlier entry, so a bean already seen stops the walk; cycles of @EJB
		// references end here.
		if (bean == null || done.put(bean, bean) != null) {
			return;
		}
		for (Field field : bean.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			// The test uses the field's value rather than its declared type; null fields match
			// neither branch.
			if (field.get(bean) instanceof JbpmContext) {
				JbpmContext jbpmContext = (JbpmContext) field.get(bean);
				jbpmContext.setCurrentSessionBean(bean);
				jbpmContext.setUser(caller);
				jbpmContext.setActorId(caller.getEmail());
			} else if (field.getAnnotation(EJB.class) != null) {
				injectJbpmContexts(field.get(bean), done);
			}
		}
	}

	/** start -> wait (state) -> end */
	protected static String waitStateProcess(String name) {
		// Tests signal the transitions by these names ("go", "done").
		return "<process-definition name='" + name + "'>"
				+ "<start-state name='start'><transition name='go' to='wait'/></start-state>"
				+ "<state name='wait'><transition name='done' to='end'/></state>"
				+ "<end-state name='end'/></process-definition>";
	}

	/** start -> approve (task node with task "check") -> end */
	protected static String taskProcess(String name) {
		return "<process-definition name='" + name + "'>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check'/><transition name='ok' to='end'/></task-node>"
				+ "<end-state name='end'/></process-definition>";
	}

	/** deploys in a transaction of its own */
	protected ProcessDefinition deploy(String jpdl) throws Exception {
		ProcessDefinition pd = bean(BPMDeploymentManagerImpl.class).deployFromJPDL(jpdl);
		// The commit stores the definition before later beans use it.
		commit();
		return pd;
	}

	/**
	 * deploys, gives the admin the deployer, starter and owner roles on the definition (and the
	 * role deployer, which publishing asks for) and publishes it (the publish limit counts
	 * distinct names: tests use fixed names)
	 */
	protected ProcessDefinition deployAndPublish(String jpdl) throws Exception {
		ProcessDefinition pd = deploy(jpdl);
		ProcessRepositoryManagerImpl repository = bean(ProcessRepositoryManagerImpl.class);
		// Grants each role to the admin through the "user(admin)" expression.
		for (String role : new String[] { "deployer", "starter", "owner" }) {
			repository.setContextRolePermission(pd.getId(), "user(admin)", role);
		}
		// The caller's roles gain the client's only "deployer" role. getSingleResult throws if the
		// client has none or several.
		caller.getRoles().add((Role) InjectionHelper.entityManager
				.createQuery("select r from Role r where r.name = 'deployer' and r.client = :client")
				.setParameter("client", caller.getClient()).getSingleResult());
		pd = bean(ProcessRepositoryManagerImpl.class).publishProcessDefinition(pd.getId());
		commit();
		return pd;
	}
}
