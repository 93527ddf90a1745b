/*
 * Guards archive and unarchive calls whose first two arguments are an entity class name and a Long
 * id. It loads that entity and derives the archive flag from the intercepted method's name. Then,
 * by entity type, it lets the call proceed, refuses it with an exception, returns null without
 * calling the target, or first changes dependent records. Process definitions, timers and groups
 * are checked for blocking conditions. Node instances, blogs and users change task-instance flags,
 * blog counters or assignments. Viewable entities are marked unread before any type is examined.
 */
package com.solsarel.interception;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.LoomException;
import com.solsarel.base.Viewable;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.base.beans.SystemManager;
import com.solsarel.blog.entities.Blog;
import com.solsarel.bpm.beans.AbsenceManager;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.beans.EntityViewManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.timer.entities.TimerInfo;
import com.solsarel.util.SessionBeanHelper;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.instantiation.Delegation;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class ArchivationInterceptor {

	private Log logger = LogFactory.getLog(this.getClass());

	@EJB private GenericEntityManager genericEntityManager;
	@EJB private ProcessInstanceManager processInstanceManager;
	@EJB private EntityViewManager entityViewManager;
	@EJB private TaskManager taskManager;
	@EJB private AbsenceManager absenceManager;
	@EJB private NodeManager nodeManager;
	@EJB private IdentityManager identityManager;
	@EJB private SystemManager systemManager;
	@EJB private ProcessDefinitionManager processDefinitionManager;

	@SuppressWarnings("unchecked")
	@AroundInvoke
	public Object intercept(InvocationContext contextGot) throws Exception {
		// The intercepted method must take a String class name first and a Long id second,
		// otherwise these casts or array accesses fail before anything else runs.
		String strClassName = (String) contextGot.getParameters()[0];
		Long lId = (Long) contextGot.getParameters()[1];

		// If no entity is found, none of the type branches runs and the call simply proceeds at
		// the end of the method.
		Object objGot = this.genericEntityManager.findEntityById(strClassName,
				lId);

		// The entity manager is obtained for the intercepted bean, and the bulk update and the
		// queries below run through it.
		EntityManager entityManager = SessionBeanHelper.getManagerBean(
				contextGot.getTarget(), EntityManager.class);

		// Kept as the string "true" or "false" because it is concatenated into the JPQL UPDATE
		// below and compared with "false" in the user and group branches. A method named
		// unarchiveAll lower-cases to "unarchiveall", starts with "un" and gives "false";
		// archiveAll gives "true".
		String archive = "true";
		if (contextGot.getMethod().getName().toLowerCase().startsWith("un")) {
			archive = "false";
		}

		if (objGot != null) {
			// This runs before the type branches, so it also happens when a later branch throws or
			// skips the target call.
			if (Viewable.class.isAssignableFrom(objGot.getClass())) {
				this.entityViewManager.setEntityUnread(objGot.getClass()
						.getSimpleName(), ((BasicEntity) objGot).getId());
			}

			// Only the first matching type in this else-if chain is handled; any entity type not
			// listed falls through to the final proceed.
			if (ProcessDefinition.class.isAssignableFrom(objGot.getClass())) {
				// no archiving while the definition still has active instances
				ProcessDefinition pdGot = (ProcessDefinition) objGot;
				// The lookup is keyed by the definition's name, not its id, and any non-empty
				// result refuses the call.
				List<ProcessInstance> liProcessInstances = this.processInstanceManager
						.findActiveProcessInstancesByProcessDefinitionName(pdGot
								.getName());
				if (liProcessInstances.isEmpty()) {

					return contextGot.proceed();
				} else {
					throw new LoomException("ProcessDefinition: \""
							+ ((BasicEntity) objGot).getName()
							+ "\" has not been archived due to active instances. (msgActiveInstances)");
				}
			} else if (NodeInstance.class.isAssignableFrom(objGot.getClass())) {
				NodeInstance niGot = (NodeInstance) objGot;
				// Bulk JPQL update that sets the archive column of every task instance of this
				// node instance to the same flag in the database. Because it bypasses the
				// persistence context, task instances already loaded in memory keep their old
				// values.
				Query q = entityManager.createQuery("UPDATE "
						+ TaskInstance.class.getName()
						+ " SET archive = "
						+ archive
						+ " WHERE nodeInstance = :niGot");
				q.setParameter("niGot", niGot);
				q.executeUpdate();

				// Boolean.valueOf("true") gives TRUE. This branch does not return, so control
				// reaches the final proceed.
				niGot.setArchive(Boolean.valueOf(archive));

			} else if (Blog.class.isAssignableFrom(objGot.getClass())) {
				Blog blog = (Blog) objGot;
				// Only the blog's creation user may go on; anyone else gets an exception and the
				// target method never runs.
				if (this.identityManager.getCurrentUser()
						.equals(blog.getCreationUser())) {
					// Process, node and task instances that share the blog's parent folder are
					// collected by three separate queries into one list.
					Query q = entityManager.createQuery("SELECT o FROM "
							+ ProcessInstance.class.getName()
							+ " o WHERE o.parentFolder = :parentFolder");
					q.setParameter("parentFolder", blog.getParentFolder());
					List<BasicEntity> entities = new ArrayList<BasicEntity>();
					entities.addAll(q.getResultList());
					q = entityManager.createQuery("SELECT o FROM "
							+ NodeInstance.class.getName()
							+ " o WHERE o.parentFolder = :parentFolder");
					q.setParameter("parentFolder", blog.getParentFolder());
					entities.addAll(q.getResultList());
					q = entityManager.createQuery("SELECT o FROM "
							+ TaskInstance.class.getName()
							+ " o WHERE o.parentFolder = :parentFolder");
					q.setParameter("parentFolder", blog.getParentFolder());
					entities.addAll(q.getResultList());

					// Each collected instance gets its blog-entry counter decremented. The branch
					// then falls through to the final proceed.
					for (BasicEntity entity : entities) {
						if (ProcessInstance.class.isAssignableFrom(entity
								.getClass())) {
							((ProcessInstance) entity)
									.decrementCountBlogEntries();
						}
						if (NodeInstance.class
								.isAssignableFrom(entity.getClass())) {
							((NodeInstance) entity).decrementCountBlogEntries();
						}
						if (TaskInstance.class
								.isAssignableFrom(entity.getClass())) {
							((TaskInstance) entity).decrementCountBlogEntries();
						}
					}
				} else {
					throw new LoomException("msgDeleteUnownedBlogExc");

				}
			}

			else if (TimerInfo.class.isAssignableFrom(objGot.getClass())) {
				// A timer that has not started lets the call proceed.
				TimerInfo tiGot = (TimerInfo) objGot;
				if (!tiGot.isStarted()) {
					// Timer ist nicht gestartet
					return contextGot.proceed();
				} else {
					// A started timer is not an error: a warning is logged and null is returned
					// without calling the target, so the caller gets null instead of the target's
					// result.
					this.logger.warn("Entity [" + strClassName
							+ "] has not been archived."
							+ " A depending Timer is still running.");
					return null;
				}
			}

			else if (User.class.isAssignableFrom(objGot.getClass())) {
				User user = (User) objGot;

				// Unarchiving strips the block suffix from email and name, clears the blocked flag
				// and proceeds; none of the reassignment below runs.
				if ("false".equals(archive)) {
					user.setEmail(this.removeBlockTag(user.getEmail()));
					user.setName(this.removeBlockTag(user.getName()));
					user.setBlocked(false);
					return contextGot.proceed();
				}

				// Email-Adresse und Nachname modifizieren, damit er kein neuer user mehr ist. POTENTIAL_BUG!
				String strUid = String.valueOf(System.currentTimeMillis());
				strUid = " Blockiert [" + strUid + "]";
				user.setEmail(user.getEmail() + strUid);
				user.setName(user.getName() + strUid);
				user.setBlocked(true);
				// Alle noch laufenden Prozess-Instanzen auf Benutzer durchgehen
				List<SwimlaneInstance> swimlaneInstances = new ArrayList<SwimlaneInstance>();
				// Finds every swimlane instance in which this user is the actor.
				Query s = entityManager.createQuery("SELECT o FROM "
						+ SwimlaneInstance.class.getName()
						+ " o WHERE o.actor = :user");
				s.setParameter("user", user);
				swimlaneInstances.addAll(s.getResultList());
				for (SwimlaneInstance swimlaneinstance : swimlaneInstances) {
					// Only process instances with neither an archivation timestamp nor an end are
					// treated as active and reassigned.
					if (swimlaneinstance.getProcessInstance()
							.getArchivationTimeStamp() == null
							&& swimlaneinstance.getProcessInstance().getEnd() == null) { // Active
						// process-instance
						// find and set representative where possible
						User userRep = this.identityManager
								.getRepresentativeForProcessDefinitionAndUser(
										user.getId(),
										swimlaneinstance
												.getProcessInstance()
												.getProcessDefinition()
												.getName());
						// When there is neither a pooled actor nor a representative, the first
						// identity from the definition's owner expression becomes the pooled
						// actor, but only if it is a Group.
						if (swimlaneinstance.getPooledActor() == null
								&& userRep == null) {
							// no pooled actor or representative
							// look if a pooled actor is set as owner in the
							// process-definition
							List<Identity> identities = IdentityExpressionHelper
									.getIdentitiesFromIdentityExpression(
											swimlaneinstance
													.getProcessInstance()
													.getProcessDefinition()
													.getOwnerExpression(),
											contextGot.getTarget());
							if (identities != null && identities.size() > 0) {
								Identity identity = identities.get(0);
								if (identity != null
										&& Group.class.isAssignableFrom(identity
												.getClass())) {
									swimlaneinstance
											.setPooledActor(identity);
								}
							}
						}

						// The actor is replaced by the representative even when that is null, so
						// the blocked user is removed as actor of every active swimlane.
						swimlaneinstance.setActor(userRep);
					}
				}
				// Noch offene Task-Instanzen bearbeiten
				List<TaskInstance> taskInstances = this.taskManager
						.findOpenTaskInstancesOfUser(user.getId());
				for (TaskInstance taskInstance : taskInstances) {
					User userRep = this.identityManager
							.getRepresentativeForProcessDefinitionAndUser(
									user.getId(), taskInstance
											.getProcessInstance()
											.getProcessDefinition().getName());
					this.taskManager.assigneActor(taskInstance, userRep, false);
					// With no representative and no pooled actor, the first owner-expression
					// identity, if it is a Group, is assigned through assigne with a null actor.
					if (userRep == null && taskInstance.getPooledActor() == null) { // TaskInstance
						// hat
						// keinen
						// PooledActor
						// und
						// keinen
						// Representative
						List<Identity> identities = IdentityExpressionHelper
								.getIdentitiesFromIdentityExpression(
										taskInstance.getProcessDefinition()
												.getOwnerExpression(),
										contextGot.getTarget());
						if (identities != null && identities.size() > 0) {
							Identity identity = identities.get(0);
							if (identity != null
									&& Group.class.isAssignableFrom(identity
											.getClass())) {
								this.taskManager
										.assigne(taskInstance, null, identity);
							}
						}
					}
				}
				// The target runs only after all swimlane and task reassignments are done.
				return contextGot.proceed();
			} else if (Group.class.isAssignableFrom(objGot.getClass())) {
				Group group = (Group) objGot;

				// Unarchiving a group strips the block suffix from email and name and proceeds
				// without the checks below.
				if ("false".equals(archive)) {
					group.setEmail(this.removeBlockTag(group.getEmail()));
					group.setName(this.removeBlockTag(group.getName()));
					return contextGot.proceed();
				}

				// The group's context role permissions are looked up by the group id; each one
				// names a process definition through its context id.
				List<ContextRolePermission> contextRolePermissions = this.systemManager
						.getContextRolePermissionsByUser(group.getId());
				StringBuilder errorMsgBuilder = new StringBuilder("");
				if (!contextRolePermissions.isEmpty()) {
					for (ContextRolePermission contextRolePermission : contextRolePermissions) {

						ProcessDefinition processDefinition = this.processDefinitionManager
								.findProcessDefinitionByID(contextRolePermission
										.getContextId());
						// Only published, non-archived definitions count, and of those only the
						// latest version with that name; older versions are skipped by the
						// continue.
						if (processDefinition != null
								&& (processDefinition.isPublished() && !processDefinition
										.isArchive())) { // check if
							// published
							// and not
							// archived

							ProcessDefinition latestProcessDefinition = this.processDefinitionManager
									.findLatestProcessDefinitionByName(processDefinition
											.getName());
							Long latestPDid = latestProcessDefinition.getId();
							if (!processDefinition.getId().equals(latestPDid)) // check
								// if
								// it
								// is
								// the
								// latest
								// process
								// definition
								continue;

							String contextRoleName = contextRolePermission
									.getName();

							// Only the roles "starter", "owner" and "deployer" are reported, each
							// as "<role> in <definition name>; ".
							if ("starter".equals(contextRoleName)) {
								errorMsgBuilder.append("starter in ")
										.append(processDefinition.getName())
										.append("; ");
							} else if ("owner".equals(contextRoleName)) {
								errorMsgBuilder.append("owner in ")
										.append(processDefinition.getName())
										.append("; ");
							} else if ("deployer".equals(contextRoleName)) {
								errorMsgBuilder.append("deployer in ")
										.append(processDefinition.getName())
										.append("; ");
							}
						}

					}
				}

				// Finds delegations of the named expression assignment handler whose configuration
				// matches "<expression>group(<group name>)</expression>", restricted to
				// definitions of the group's client. Each row holds the delegation id and its
				// process definition.
				Query query = entityManager.createQuery("select ldg.id,lpd from "
						+ Delegation.class.getName()
						+ " ldg inner join "
						+ ProcessDefinition.class.getName()
						+ " lpd on ldg.processDefinition.id =lpd.id and lpd.client= :client where ldg.className='com.solsarel.bpm.beans.impl.LoomExpressionAssignmentHandlerImpl' and ldg.configuration like :configuration ");
				query.setParameter("client", group.getClient());
				query.setParameter("configuration", "<expression>group("
						+ group.getName() + ")</expression>");
				List<Object[]> delegtionIdAndProcessDefinition = query
						.getResultList();
				// Both queries are built once and then given a new delegation id for each
				// qualifying row.
				Query swinlanesQuery = entityManager
						.createQuery("from  "
								+ Swimlane.class.getName()
								+ " where assignmentDelegation.id= :assignmentDelegation ");
				Query tasksQuery = entityManager
						.createQuery("from  "
								+ Task.class.getName()
								+ " where assignmentDelegation.id= :assignmentDelegation ");
				if (!delegtionIdAndProcessDefinition.isEmpty()) {
					for (Object[] obj : delegtionIdAndProcessDefinition) {
						Long delegationId = (Long) obj[0];
						ProcessDefinition processDefinition = (ProcessDefinition) obj[1];
						if (processDefinition.isPublished()
								&& !processDefinition.isArchive()) { // check
							// if
							// not
							// archived

							ProcessDefinition latestProcessDefinition = this.processDefinitionManager
									.findLatestProcessDefinitionByName(processDefinition
											.getName());
							Long latestPDid = latestProcessDefinition.getId();
							if (!processDefinition.getId().equals(latestPDid)) // check
								// if
								// it
								// is
								// the
								// latest
								// process
								// definition
								continue;

							swinlanesQuery.setParameter("assignmentDelegation",
									delegationId);
							tasksQuery.setParameter("assignmentDelegation",
									delegationId);
							// Only the first matching swimlane and the first matching task are
							// named per delegation.
							if (!swinlanesQuery.getResultList().isEmpty()) {
								Swimlane swimlane = (Swimlane) swinlanesQuery
										.getResultList().get(0);
								errorMsgBuilder.append("assignee in Swimlane(")
										.append(swimlane.getName())
										.append(") of Process( ")
										.append(processDefinition.getName())
										.append("); ");
							}
							if (!tasksQuery.getResultList().isEmpty()) {
								Task task = (Task) tasksQuery.getResultList()
										.get(0);
								errorMsgBuilder.append("assignee in Task(")
										.append(task.getName())
										.append(") of Process(")
										.append(processDefinition.getName())
										.append("); ");
							}
						}
					}

				}

				// Any collected entry blocks archiving. The trailing "; " is replaced by ".", so
				// "starter in P; owner in Q; " becomes "starter in P; owner in Q.".
				if (StringUtils.isNotEmpty(errorMsgBuilder.toString())) {
					String errorMsg = errorMsgBuilder.substring(0,
							errorMsgBuilder.length() - 2)
							+ ".";
					throw new GenericException(
							"msgcannotarchivegroup","groupProcessRole="+errorMsg); 
				}
				// Email-Adresse modifizieren, damit er ein neuer group mehr ist.
				// POTENTIAL_BUG!
				String strUid = String.valueOf(System.currentTimeMillis());
				strUid = " Blockiert [" + strUid + "]";
				group.setEmail(group.getEmail() + strUid);
				group.setName(group.getName() + strUid);
				this.logger.info("group has been archived");
				return contextGot.proceed();
			}
		}

		// Reached when no entity was found, for node instances and blogs, and for types without a
		// branch.
		return contextGot.proceed();
	}

	/**
	 * Cuts the value at the first " Blockiert [" occurrence, so "abc Blockiert [123]" gives "abc".
	 * A value without the tag is returned unchanged, and null stays null.
	 */
	private String removeBlockTag(String value) {
		if (value == null) {
			return null;
		}
		int idx = value.indexOf(" Blockiert [");
		return idx >= 0 ? value.substring(0, idx) : value;
	}
}
