package org.jbpm;

import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.util.SessionBeanHelper;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.db.TaskMgmtSession;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * context of one bean call into the process engine: carries the entity manager, the
 * current user and the calling session bean.
 */
public class JbpmContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(JbpmContext.class);

	/**
	 * Configuration, entity manager and bean are not serialized; a deserialized context keeps only
	 * user, actor id and the event flag.
	 */
	private final transient JbpmConfiguration jbpmConfiguration;

	private transient EntityManager entityManager;

	private transient Object currentSessionBean;

	private User user;

	private String actorId;

	private boolean interruptingEvent = true;

	public JbpmContext(JbpmConfiguration jbpmConfigurationGot) {
		jbpmConfiguration = jbpmConfigurationGot;
	}

	public JbpmConfiguration getJbpmConfiguration() {
		return jbpmConfiguration;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * the bean the context was made for; without one (outside of a bean call) an object
	 * holding the context's entity manager stands for it, so that
	 * SessionBeanHelper.getManagerBean still finds the entity manager.
	 */
	public Object getCurrentSessionBean() {
		// A new holder is made on each call; before setEntityManager or after close it holds null.
		return currentSessionBean != null ? currentSessionBean : new EntityManagerHolder(entityManager);
	}

	/** stands for the session bean outside of a bean call */
	private static final class EntityManagerHolder {

		@SuppressWarnings("unused")
		private final EntityManager entityManager;

		EntityManagerHolder(EntityManager entityManagerGot) {
			entityManager = entityManagerGot;
		}
	}

	public void setCurrentSessionBean(Object currentSessionBean) {
		this.currentSessionBean = currentSessionBean;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Null when no user is set.
	 */
	public Client getCurrentClient() {
		return user != null ? user.getClient() : null;
	}

	public String getActorId() {
		return actorId;
	}

	public void setActorId(String actorId) {
		this.actorId = actorId;
	}

	/**
	 * Unlike getCurrentSessionBean, no holder stands in here: outside of a bean call this returns
	 * null.
	 */
	public TaskManager getTaskManager() {
		return currentSessionBean != null ? SessionBeanHelper.getManagerBean(currentSessionBean, TaskManager.class) : null;
	}

	public boolean isInterruptingEvent() {
		return interruptingEvent;
	}

	public void setInterruptingEvent(boolean interruptingEvent) {
		this.interruptingEvent = interruptingEvent;
	}

	/**
	 * A new session on each call, over the entity manager set at that moment.
	 */
	public TaskMgmtSession getTaskMgmtSession() {
		return new TaskMgmtSession(entityManager);
	}

	public List<TaskInstance> getTaskList(String actorIdGot) {
		return getTaskMgmtSession().findTaskInstances(actorIdGot);
	}

	/**
	 * makes the process instance with its tokens, module instances and variables persistent.
	 */
	public void save(ProcessInstance processInstance) {
		// Checked first, since persist, merge and flush all need it.
		if (entityManager == null) {
			throw new JbpmException("no entity manager in jbpm context");
		}
		// An instance without id is persisted, one with id that is not managed is merged, and a
		// managed one is only flushed.
		if (processInstance.getId() == null || !entityManager.contains(processInstance)) {
			if (processInstance.getId() == null) {
				entityManager.persist(processInstance);
			} else {
				entityManager.merge(processInstance);
			}
		}
		// Always flushes, so database errors show up on this call.
		entityManager.flush();
	}

	/**
	 * Drops bean, entity manager and user; after this, save throws and getTaskManager returns
	 * null.
	 */
	public void close() {
		logger.debug("closing jbpm context");
		currentSessionBean = null;
		entityManager = null;
		user = null;
	}
}
