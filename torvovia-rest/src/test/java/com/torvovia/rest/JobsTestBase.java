package com.torvovia.rest;

import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.beans.impl.BPMDeploymentManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessRepositoryManagerImpl;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.util.ContextHolder;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.PrincipalImpl;
import com.solsarel.util.unittest.SessionContextImpl;
import com.solsarel.util.unittest.WebServiceContextImpl;
import com.solsarel.util.webservice.WSEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.inject.Inject;

import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * RestTestBase with one transaction per call (the previous one is committed first), the controller
 * built as InjectionHelper builds beans (its JbpmContext, its @Inject members also from impl
 * packages), the caller's roles given to the beans as the container does, and a published process.
 */
public abstract class JobsTestBase extends RestTestBase {

	/**
	 * Set only while a call()'s transaction is open, so end() commits each transaction once and
	 * does nothing otherwise.
	 */
	private boolean open = false;

	/**
	 * Seeds the super client as the server's bootstrap does (LoomInitManager.doInitDB: its roles,
	 * the admin's among them); shadows RestTestBase's, whose InitDB.createSuperClient gives the admin
	 * no roles.
	 */
	@BeforeClass
	public static void seedSuperClient() throws Exception {
		SystemManagerImpl systemManager = new SystemManagerImpl();
		InjectionHelper.inject(systemManager, "anonymous");
		// Looks the super client up first, so a class after the first one reuses it rather than
		// creating a second.
		List<?> clients = InjectionHelper.entityManager.createQuery("select c from Client c where c.name = 'super'").getResultList();
		Client client = clients.isEmpty() ? systemManager.createSuperClient() : (Client) clients.get(0);
		// who may assign tasks: process owners and team managers (the bootstrap leaves it unset)
		if (client.getClientProfile().getDelegationExpression() == null) {
			// Set only when unset, so a value already stored is kept.
			client.getClientProfile().setDelegationExpression("processmanager");
		}
		// Commits the seed before any test opens a call.
		InjectionHelper.endTransaction();
	}

	/**
	 * Archives what the class published, so that the client's limit of published process names
	 * (LicenceManager.isAllowedToPublish) is left for the classes after it.
	 */
	@AfterClass
	public static void archivePublishedDefinitions() throws Exception {
		InjectionHelper.inject(new SystemManagerImpl(), "anonymous");
		// Only definitions still published and not yet archived are touched.
		InjectionHelper.entityManager.createQuery("update ProcessDefinition pd set pd.archive = true where pd.published = true and pd.archive = false").executeUpdate();
		InjectionHelper.endTransaction();
		// The next class deploys and publishes its own task process.
		taskProcess = null;
	}

	/** A controller (or a loom-ejb bean) in a new transaction, called by the admin with his roles. */
	protected <T> T call(Class<T> beanClass) throws Exception {
		// Commits the previous call first, so this bean sees its rows and gets a fresh
		// transaction.
		end();
		T bean = beanClass.newInstance();
		InjectionHelper.inject(bean, ADMIN);
		open = true;
		// Identity map: beans that point at each other stop the walk, and equal but distinct beans
		// are each visited.
		injectMembers(bean, new IdentityHashMap<Object, Object>());
		User caller = caller();
		List<String> roles = new ArrayList<String>();
		for (Role role : caller.getRoles()) {
			roles.add(role.getName());
		}
		// Runs after injectMembers, so the members built there also get the caller and roles.
		actAs(bean, caller, roles.toArray(new String[0]), new IdentityHashMap<Object, Object>());
		return bean;
	}

	/**
	 * The @Inject members (mappers, beans) as CDI would: an interface by its impl (package.impl.XImpl,
	 * else XImpl, as InjectionHelper finds EJBs), with their @EJB fields, then @PostConstruct.
	 */
	private static void injectMembers(Object bean, Map<Object, Object> done) throws Exception {
		// put returns the earlier value, so a non-null result means the bean was already visited.
		if (bean == null || done.put(bean, bean) != null) {
			return;
		}
		for (Field field : bean.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			// Only empty fields are built; members InjectionHelper already filled are kept.
			if (field.getAnnotation(Inject.class) != null && field.get(bean) == null) {
				String name = field.getType().getName();
				Class<?> type = field.getType();
				if (type.isInterface()) {
					int dot = name.lastIndexOf('.');
					try {
						// For example com.x.FooMapper is looked for as com.x.impl.FooMapperImpl,
						// then as com.x.FooMapperImpl.
						type = Class.forName(name.substring(0, dot) + ".impl" + name.substring(dot) + "Impl");
					} catch (ClassNotFoundException e) {
						// If neither class exists, ClassNotFoundException ends the call.
						type = Class.forName(name + "Impl");
					}
				}
				Object member = type.newInstance();
				InjectionHelper.injectEntityManager(member, InjectionHelper.strUNIT_NAME);
				InjectionHelper.injectJbpmContext(member, new PrincipalImpl(ADMIN));
				InjectionHelper.injectSessionContext(member, new PrincipalImpl(ADMIN));
				InjectionHelper.injectEJBs(member, new PrincipalImpl(ADMIN), true);
				field.set(bean, member);
				// Its own members are built before @PostConstruct runs, so that method can use
				// them.
				injectMembers(member, done);
				// Only methods declared on the impl class itself; inherited @PostConstruct methods
				// are not run.
				for (Method method : type.getDeclaredMethods()) {
					if (method.getAnnotation(PostConstruct.class) != null) {
						method.setAccessible(true);
						method.invoke(member);
					}
				}
			} else if (field.getAnnotation(EJB.class) != null || field.getAnnotation(Inject.class) != null) {
				// Already filled members are still walked for their own empty @Inject fields.
				injectMembers(field.get(bean), done);
			}
		}
	}

	/** Commits the open call and clears what it left in the ContextHolder (as ContextHolderInterceptor). */
	protected void end() throws Exception {
		// Runs even with no call open.
		ContextHolder.cleanup();
		if (open) {
			open = false;
			InjectionHelper.endTransaction();
		}
	}

	@Override
	public void commit() throws Exception {
		end();
	}

	/** The admin in the open call. */
	protected static User caller() {
		// getSingleResult throws unless exactly one user has this email.
		return InjectionHelper.entityManager.createQuery("select u from User u where u.email = :email", User.class)
				.setParameter("email", ADMIN).getSingleResult();
	}

	/** The admin's id (also outside a call). */
	protected Long callerId() throws Exception {
		// The call gives caller() an entity manager; it stays open until the next call or end().
		if (callerId == null) {
			call(AccountController.class);
			callerId = caller().getId();
		}
		return callerId;
	}

	/**
	 * Static, so it is fetched once and shared by every test of the run.
	 */
	private static Long callerId;

	/**
	 * The caller principal (the User, as the login module hands it on) and roles of every bean, and
	 * their jbpm contexts bound to the bean and the caller, as the LoomInjection interceptor does.
	 */
	private static void actAs(Object bean, User caller, String[] roles, Map<Object, Object> done) throws IllegalAccessException {
		if (bean == null || done.put(bean, bean) != null) {
			return;
		}
		for (Field field : bean.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			// Null fields match no branch and are skipped.
			Object value = field.get(bean);
			if (value instanceof SessionContextImpl) {
				((SessionContextImpl) value).setCallerPrincipal(caller);
				((SessionContextImpl) value).setCallerRoles(roles);
			} else if (value instanceof WebServiceContextImpl) {
				((WebServiceContextImpl) value).setUserPrincipal(caller);
			} else if (value instanceof JbpmContext) {
				((JbpmContext) value).setCurrentSessionBean(bean);
				((JbpmContext) value).setUser(caller);
				((JbpmContext) value).setActorId(caller.getEmail());
			} else if (field.getAnnotation(EJB.class) != null || field.getAnnotation(Inject.class) != null) {
				// Only annotated fields are followed, so unrelated object graphs are not walked.
				actAs(value, caller, roles, done);
			}
		}
	}

	/** A unique name for the rows a test makes. */
	protected static String unique(String prefix) {
		// The nano time in base 36: 1295 gives "zz", so "dark" becomes "darkzz".
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/** start -> approve (task node with task "check") -> end */
	protected static String taskProcess(String name) {
		// The name goes in unescaped, so it must hold no single quote and no '<'.
		return "<process-definition name='" + name + "'><swimlane name='reviewer'/>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check' swimlane='reviewer'/><transition name='ok' to='end'/></task-node>"
				+ "<end-state name='end'/></process-definition>";
	}

	/**
	 * Deploys, gives the admin the deployer, starter and owner roles on the definition (and the role
	 * deployer, which publishing asks for) and publishes it.
	 */
	protected ProcessDefinition deployAndPublish(String jpdl) throws Exception {
		// Each step runs in its own call, so the deployment is committed before permissions are
		// set on it.
		ProcessDefinition pd = call(BPMDeploymentManagerImpl.class).deployFromJPDL(jpdl);
		ProcessRepositoryManagerImpl repository = call(ProcessRepositoryManagerImpl.class);
		for (String role : new String[] { "deployer", "starter", "owner" }) {
			repository.setContextRolePermission(pd.getId(), "user(admin)", role);
		}
		// The admin as loaded in the repository's open call; the role added here is committed when
		// the publish call begins.
		User caller = caller();
		// getSingleResult: the client must have exactly one role named deployer.
		caller.getRoles().add(InjectionHelper.entityManager
				.createQuery("select r from Role r where r.name = 'deployer' and r.client = :client", Role.class)
				.setParameter("client", caller.getClient()).getSingleResult());
		pd = call(ProcessRepositoryManagerImpl.class).publishProcessDefinition(pd.getId());
		// Commits the publish.
		end();
		return pd;
	}

	/** The task process, published once per run under a fixed name (the publish limit counts names). */
	protected static final String TASK_PROCESS = "rest-task";

	/**
	 * Static, so deployed once per class; archivePublishedDefinitions resets it.
	 */
	private static ProcessDefinition taskProcess;

	protected ProcessDefinition publishedTaskProcess() throws Exception {
		if (taskProcess == null) {
			taskProcess = deployAndPublish(taskProcess(TASK_PROCESS));
		}
		return taskProcess;
	}

	/** A new instance of the published task process (committed). */
	protected ProcessInstance startTaskProcess() throws Exception {
		publishedTaskProcess();
		WSEntity execution = new WSEntity();
		execution.addPropertie("name", unique("rest"));
		// Resolved by name, so it starts the definition published under TASK_PROCESS.
		ProcessInstance pi = call(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(TASK_PROCESS, execution, new WSEntity());
		// Commits, so later calls see the instance and its task.
		end();
		return pi;
	}
}
