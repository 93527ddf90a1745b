/*
 * Backfills context role permissions (starter, participant, owner) for one client's jBPM process
 * instances and definitions. Each public assign method logs in as the client's engine user, runs
 * its work under that Subject via Subject.doAs, and then logs out. Every query selects only
 * targets that lack a non-archived permission of the given role, so a rerun skips what is already
 * covered. Instance-level work is split into batches of intervalPerTransaction IDs and handed to
 * the bean's own proxy, whose REQUIRES_NEW methods commit each batch separately. Definition-level
 * work persists directly in the caller's transaction, while both instance paths end in
 * createPermissionByIdentity.
 */
package com.solsarel.security.beans.impl;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.beans.impl.JBossLoginContextFactory;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.PermissionHelper;
import com.solsarel.security.beans.ContextManager;
import com.solsarel.security.entities.ContextRolePermission;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Exposed both as a local EJB and as a SOAP service. WebMethod(exclude = true) keeps the
 * child-transaction methods and the single-permission method out of the web service while leaving
 * them on the local interface.
 */
@Stateless
@SecurityDomain("loom")
@WebService(name="ContextManager",targetNamespace="http://www.loom-gmbh.de/ContextManager", portName="ContextManagerSOAP")
@Interceptors({UniqueRequestIdInterceptor.class
	, WSExceptionInterceptor.class})
public class ContextManagerImpl implements ContextManager {
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Anzahl der Einträge, die jeweils in einer eigenen Kind-Transaktion
	 * verarbeitet werden.
	 */
	private static final long intervalPerTransaction = 250L;

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	@EJB
	private IdentityManager identityManager;
	// Container proxy to this same bean. Calls through it, unlike calls on this, pass through the
	// container, so the REQUIRES_NEW attribute of the child-transaction methods takes effect and
	// each batch commits on its own.
	@EJB
	private ContextManager self;

	@Override
	@WebMethod
	@RolesAllowed({ "administrator", "system" })
	public void assignStarterPermissionsOnInstances(final Long clientId) {
		// The login result is used without a null check. If the engine-user login fails,
		// getEngineUserLoginContext throws before this point.
		LoginContext loginContext = getEngineUserLoginContext(clientId);
		// The block runs under the engine user's Subject; the value it returns is not used here.
		Subject.doAs(loginContext.getSubject(), new PrivilegedAction<Object>() {
			public Object run() {
				logger.info(String.format(
						"Assigning starter roles on instances in Client(%s)",
						clientId));
				long startTS = System.currentTimeMillis();
				long cnt = 0;
				// Selects the client's open, non-archived instances that have no non-archived
				// starter permission on their ProcessInstance context yet, so instances already
				// covered are skipped on a rerun.
				String strQuery = "select pi.id from "
						+ ProcessInstance.class.getName()
						+ " pi where pi.client.id = :clId and pi.end is null and pi.archive = false and pi.id NOT IN (select distinct crp.contextId"
						+ " from " + ContextRolePermission.class.getName()
						+ " as crp where crp.client.id = :clId and crp.archive = false and crp.contextName = :ctxName and crp.contextId IS NOT NULL and crp.role in :ctxRoles)";
				Query q = entityManager.createQuery(strQuery)
						.setParameter("clId", clientId)
						.setParameter("ctxRoles", Arrays.asList("starter"))
						.setParameter("ctxName",
								ProcessInstance.class.getSimpleName());
				List<Long> foundPIs = q.getResultList(); // execute query
				cnt = foundPIs.size();
				logger.info(String.format("Found %s instances", cnt));
				long iter = 0;
				long remaining = cnt;
				// Writes pending changes of this persistence context to the database before the
				// batches start, each of which runs in its own transaction.
				entityManager.flush();
				List<Long> subList = new ArrayList<Long>();
				for (Long oneId : foundPIs) {
					subList.add(oneId);
					iter++;
					// A batch closes every 250 IDs, or when the list holds all IDs still
					// unprocessed. Example with 600 found: batches close at 250 (remaining 350),
					// at 500 (remaining 100) and at 600, where the list size 100 equals remaining.
					// An empty result makes no call at all.
					if ((iter % intervalPerTransaction == 0)
							|| (subList.size() == remaining)) {
						remaining -= subList.size();
						logger.info(String.format(
								"Assigning starter roles on %s of %s instances",
								iter, cnt));
						// Through the proxy, each batch grants the role to the creator user and
						// the creator group of its instances in a new transaction that commits
						// independently of this one.
						self
								.createPermissionsForPIsInChildTransaction(
										subList,
										"starter", false);
						// The same list is reused for the next batch, so it is emptied only after
						// the child call has returned.
						subList.clear();
					}
				}
				logger.info(String.format(
						"Assigned roles on instances in Client(%s) in %s ms",
						clientId, (System.currentTimeMillis() - startTS)));
				// Counts IDs walked, not permissions created.
				return iter;
			}
		});
		logout(loginContext);
	}

	@Override
	@WebMethod
	@RolesAllowed({ "administrator", "system" })
	public void assignStarterPermissionsOnDefinitions(final Long clientId) {
		LoginContext loginContext = getEngineUserLoginContext(clientId);
		Subject.doAs(loginContext.getSubject(), new PrivilegedAction<Object>() {
			public Object run() {
				logger.info(String.format(
						"Assigning starter roles on definitions in Client(%s)",
						clientId));
				long startTS = System.currentTimeMillis();
				// Loads each distinct definition behind an open, non-archived instance of the
				// client whose definition has no non-archived starter permission yet; definitions
				// without such an instance are not touched.
				String strQuery = "select distinct pi.processDefinition from "
						+ ProcessInstance.class.getName()
						+ " pi where pi.client.id = :clId and pi.end is null and pi.archive = false and pi.processDefinition.archive = false and pi.processDefinition.id NOT IN (select distinct crp.contextId"
						+ " from " + ContextRolePermission.class.getName()
						+ " as crp where crp.client.id = :clId and crp.archive = false and crp.contextName = :ctxName and crp.contextId IS NOT NULL and crp.role in :ctxRoles)";
				Query q = entityManager.createQuery(strQuery)
						.setParameter("clId", clientId)
						.setParameter("ctxRoles", Arrays.asList("starter"))
						.setParameter("ctxName",
								ProcessDefinition.class.getSimpleName());
				List<ProcessDefinition> foundPDs = q.getResultList(); // execute
																		// query
				logger.info(String.format(
						"Found %s definitions. Assigning start roles...",
						foundPDs.size()));
				long iter = 0;
				for (ProcessDefinition one : foundPDs) {
					// A LoomException while resolving one definition's starter expression is
					// logged at info level, that definition is skipped, and the loop continues
					// with the next.
					try {
						// Ermittelt die Starter der Definition und erzeugt
						// PermissionRoles vom Typ Starter
						List<Identity> identities = IdentityExpressionHelper
								.getIdentitiesFromIdentityExpression(one
										.getStarterExpression(), entityManager,
										identityManager);
						for (Identity identity : identities) {
							ContextRolePermission crp = PermissionHelper
									.createContextRolePermission(
											"starter",
											ProcessDefinition.class
													.getSimpleName(),
											one.getId(), identity,
											identityManager.getCurrentUser(),
											identityManager.getCurrentClient(),
											logger);
							// Persisted in the surrounding transaction, with no batching and no
							// per-identity existence check; iter counts permissions here, not
							// definitions.
							entityManager.persist(crp);
							iter++;
						}
					} catch (LoomException e) {
						logger.info(e.getMessage());
					}
				}
				logger.info(String
						.format("Assigned starter roles on definitions in Client(%s) in %s ms",
								clientId, (System.currentTimeMillis() - startTS)));
				return iter;
			}
		});
		logout(loginContext);
	}

	@Override
	@WebMethod
	@RolesAllowed({ "administrator", "system" })
	public void assignParticipantPermissions(final Long clientId) {
		LoginContext loginContext = getEngineUserLoginContext(clientId);
		Subject.doAs(loginContext.getSubject(), new PrivilegedAction<Object>() {
			public Object run() {
				// 1) Erzeuge Liste von Participants auf PIs
				logger.info(String
						.format(
								"Assigning participant roles of ALL instances (also archived and ended) in Client(%s)",
								clientId));
				long startTS = System.currentTimeMillis();
				Map<String, List<Long>> participantMap = new HashMap<String, List<Long>>();
				long cnt = 0;
				// Unlike the starter query, no end or archive filter applies, so ended and
				// archived instances are included.
				String strQuery = "select distinct pi.id from "
						+ ProcessInstance.class.getName()
						+ " pi where pi.client.id = :clId and pi.id NOT IN (select distinct crp.contextId"
						+ " from " + ContextRolePermission.class.getName()
						+ " as crp where crp.client.id = :clId and crp.archive = false and crp.contextName = :ctxName and crp.contextId IS NOT NULL and crp.role in :ctxRoles)";
				Query q = entityManager.createQuery(strQuery)
						.setParameter("clId", clientId)
						.setParameter("ctxRoles",
								Arrays.asList("participant"))
						.setParameter("ctxName",
								ProcessInstance.class.getSimpleName());
				List<Long> foundPIs = q.getResultList(); // execute query
				participantMap.put(ProcessInstance.class.getSimpleName(),
						foundPIs);
				cnt += foundPIs.size();
				logger
						.info(String
								.format(
										"1/3 Found %s instances which do not have participating contextroles yet.",
										foundPIs.size()));
				// Alle auf den SwimlaneInstances
				strQuery = "select distinct si.id from "
						+ SwimlaneInstance.class.getName()
						+ " si where si.processInstance.client.id = :clId and si.processInstance.id NOT IN (select distinct crp.contextId"
						+ " from " + ContextRolePermission.class.getName()
						+ " as crp where crp.client.id = :clId and crp.archive = false and crp.contextName = :ctxName and crp.contextId IS NOT NULL and crp.role in :ctxRoles)";
				// Swimlane instances are filtered by their process instance's participant
				// permission, because permissions are keyed on the process instance, as the
				// identity map in the child method shows.
				q = entityManager.createQuery(strQuery).setParameter("clId",
						clientId).setParameter("ctxRoles",
						Arrays.asList("participant"))
						.setParameter("ctxName",
								ProcessInstance.class.getSimpleName());
				List<Long> siList = q.getResultList(); // execute query
				participantMap.put(SwimlaneInstance.class.getSimpleName(),
						siList);
				cnt += siList.size();
				logger
						.info(String
								.format(
										"2/3 Found %s swimlaneinstances which do not have participating contextroles yet",
										siList.size()));
				// Alle auf den TasksInstances
				strQuery = "select distinct ti.id from "
						+ TaskInstance.class.getName()
						+ " ti where ti.processInstance.client.id = :clId and ti.end is null and ti.processInstance.id NOT IN (select distinct crp.contextId"
						+ " from " + ContextRolePermission.class.getName()
						+ " as crp where crp.client.id = :clId and crp.archive = false and crp.contextName = :ctxName and crp.contextId IS NOT NULL and crp.role in :ctxRoles)";
				// Same filter as for swimlanes, but only for task instances that have not ended.
				q = entityManager.createQuery(strQuery).setParameter("clId",
						clientId).setParameter("ctxRoles",
						Arrays.asList("participant"))
						.setParameter("ctxName",
								ProcessInstance.class.getSimpleName());
				List<Long> tiList = q.getResultList(); // execute query
				participantMap.put(TaskInstance.class.getSimpleName(), tiList);
				cnt += tiList.size();
				logger
						.info(String
								.format(
										"3/3 Found %s taskinstances which do not have participating contextroles yet.",
										tiList.size()));
				// iter counts the IDs in the current batch and is reset after each batch; assigned
				// sums the permissions actually created.
				long iter = 0;
				long assigned = 0;
				List<Long> subList = new ArrayList<Long>();
				logger.info(String.format(
						"Found %s instances in total for participant role migration.", cnt));
				logger.info(String.format("Splitting participant migration into batches of %s instances.", intervalPerTransaction));
				// HashMap order, so the three lists come in no fixed order. Each batch holds IDs
				// of one class only, since every non-empty list ends with a batch that clears
				// subList, and instanceClass decides how the IDs are read.
				for (Map.Entry<String, List<Long>> entry : participantMap.entrySet()) {
					List<Long> idList = entry.getValue();
					long remaining = idList.size();
					// Erzeuge ContextRolePermissions auf den zugehörigen
					// Participants
					for (Long idEntry : idList) {
						subList.add(idEntry);
						iter++;
						// Example for a list of 600: a batch closes at iter 250 (remaining 350),
						// again at 250 (remaining 100), then at iter 100, which equals remaining.
						// Resetting iter to 0 after each batch is what lets the final comparison
						// with remaining match.
						if ((iter % intervalPerTransaction == 0)
								|| (iter == remaining)) {
							// res is the number of permissions newly created in that child
							// transaction; pairs that already had the role add nothing.
							long res = self
									.createPermissionsForParticipantsInChildTransaction(
											subList, entry.getKey());
							remaining -= iter;
							assigned += res;
							logger
									.info(String
											.format(
													"Migrated %s roles for %s. %s instances remaining.",
													res, entry.getKey(), remaining));
							subList.clear();
							iter = 0;
						}
					}
				}
				logger
						.info(String
								.format(
										"Assigned %s participant roles on instances in Client(%s) in %s ms",
										assigned, clientId, (System
												.currentTimeMillis() - startTS)));
				return assigned;
			}
		});
		logout(loginContext);
	}

	@Override
	@WebMethod(exclude = true)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Long createPermissionsForParticipantsInChildTransaction(
			List<Long> idList, String instanceClass) {
		// Maps each process instance ID to the identities to be granted participant; the set drops
		// an identity equal to one already added for the same instance within this batch.
		Map<Long, Set<Identity>> piToIdentityMap = new HashMap<Long, Set<Identity>>();

		// instanceClass selects how the IDs are read: ProcessInstance IDs directly,
		// SwimlaneInstance and TaskInstance IDs through their owning process instance.
		if (instanceClass.equals(ProcessInstance.class.getSimpleName())) {
			// PIs
			logger
					.debug(String
							.format(
									"Creating participant identity map for %s process instances and process definition owners.",
									idList.size()));
			String strQuery = "select pi from "
					+ ProcessInstance.class.getName()
					+ " pi where pi.id in :piIds";
			Query q = entityManager.createQuery(strQuery).setParameter("piIds",
					idList);
			List<ProcessInstance> piList = q.getResultList();
			for (ProcessInstance pi : piList) {
				// Add Creator or group
				if (pi.getCreationUser() != null) {
					addIdentityToMap(pi.getId(), pi.getCreationUser(),
							piToIdentityMap);
				}
				if (pi.getCreationGroup() != null) {
					addIdentityToMap(pi.getId(), pi.getCreationGroup(),
							piToIdentityMap);
				}
				// Add Owner of PD
				String pdOwner = pi.getProcessDefinition()
						.getOwnerExpression();
				// A failing owner expression is logged as a warning, and only that instance's
				// definition owners are dropped; its creator user and group stay in the map.
				try {
					List<Identity> identities = IdentityExpressionHelper
							.getIdentitiesFromIdentityExpression(pdOwner,
									entityManager, identityManager);
					for (Identity identity : identities) {
						addIdentityToMap(pi.getId(), identity, piToIdentityMap);
					}
				} catch (LoomException e) {
					logger.warn(e.getMessage());
				}
			}
		} else if (instanceClass.equals(SwimlaneInstance.class.getSimpleName())) {
			// All SwimlaneInstances
			logger
					.debug(String
							.format(
									"Creating participant identity map for %s swimlane instances.",
									idList.size()));
			String strQuery = "select si from "
					+ SwimlaneInstance.class.getName()
					+ " si where si.id in :siIds";
			Query q = entityManager.createQuery(strQuery).setParameter("siIds",
					idList);
			List<SwimlaneInstance> siList = q.getResultList();
			for (SwimlaneInstance si : siList) {
				// Add actor and pooled Actor
				if (si.getActor() != null) {
					// Keyed on the owning process instance, not the swimlane, so the permission
					// lands on the ProcessInstance context.
					addIdentityToMap(si.getProcessInstance().getId(), si
							.getActor(), piToIdentityMap);
				}
				if (si.getPooledActor() != null) {
					addIdentityToMap(si.getProcessInstance().getId(), si
							.getPooledActor(), piToIdentityMap);
				}
			}
		} else if (instanceClass.equals(TaskInstance.class.getSimpleName())) {
			// All TaskInstances
			logger.debug(String
					.format(
							"Creating participant identity map for %s task instances.",
							idList.size()));
			String strQuery = "select ti from " + TaskInstance.class.getName()
					+ " ti where ti.id in :tiIds";
			Query q = entityManager.createQuery(strQuery).setParameter("tiIds",
					idList);
			List<TaskInstance> tiList = q.getResultList();
			for (TaskInstance ti : tiList) {
				// Add actor and pooled actor
				if (ti.getActor() != null) {
					addIdentityToMap(ti.getProcessInstance().getId(), ti
							.getActor(), piToIdentityMap);
				}
				if (ti.getPooledActor() != null) {
					addIdentityToMap(ti.getProcessInstance().getId(), ti
							.getPooledActor(), piToIdentityMap);
				}
			}
		} else {
			logger
					.warn("Could not create identity map, wrong class passed");
			// Any other class name throws before any permission is created in this call.
			throw new LoomException("Error creating participant identity map.");
		}
		long cnt = createParticipantPermissionsFromIdentityMap(piToIdentityMap);
		return cnt;
	}

	// Gets or creates the identity set for piId; put is repeated on every call, which leaves an
	// existing set in place.
	private void addIdentityToMap(Long piId, Identity identity,
			Map<Long, Set<Identity>> piToIdentityMap) {
		Set<Identity> set = piToIdentityMap.get(piId);
		if (set == null) {
			set = new HashSet<Identity>();
		}
		set.add(identity);
		piToIdentityMap.put(piId, set);
	}

	private Long createParticipantPermissionsFromIdentityMap(
			Map<Long, Set<Identity>> identityMap) {
		long cnt = 0;
		// Now create permissions from the map
		for (Long piId : identityMap.keySet()) {
			for (Identity identity : identityMap.get(piId)) {
				// Called on this, not through self, so it runs inside the current child
				// transaction. A null result means a matching permission already existed and is
				// not counted.
				Long res = createPermissionByIdentity(piId, identity,
						"participant", false);
				if (res != null)
					cnt++;
			}
		}
		return cnt;
	}

	@Override
	@WebMethod
	@RolesAllowed({ "administrator", "system" })
	public void assignOwnerPermissions(final Long clientId) {
		LoginContext loginContext = getEngineUserLoginContext(clientId);
		Subject.doAs(loginContext.getSubject(), new PrivilegedAction<Object>() {
			public Object run() {
				logger.info(String.format(
						"Assigning owner roles on definitions in Client(%s)",
						clientId));
				long startTS = System.currentTimeMillis();
				long cnt = 0;
				// Same selection as the starter pass on definitions, but filtered on the owner
				// role.
				String strQuery = "select distinct pi.processDefinition from "
						+ ProcessInstance.class.getName()
						+ " pi where pi.client.id = :clId and pi.end is null and pi.archive = false and pi.processDefinition.archive = false and pi.processDefinition.id NOT IN (select distinct crp.contextId"
						+ " from " + ContextRolePermission.class.getName()
						+ " as crp where crp.client.id = :clId and crp.archive = false and crp.contextName = :ctxName and crp.contextId IS NOT NULL and crp.role in :ctxRoles)";
				Query q = entityManager.createQuery(strQuery)
						.setParameter("clId", clientId)
						.setParameter("ctxRoles", Arrays.asList("owner"))
						.setParameter("ctxName",
								ProcessDefinition.class.getSimpleName());
				List<ProcessDefinition> foundPDs = q.getResultList(); // execute
																		// query
				logger.info(String.format("Found %s definitions.", foundPDs
						.size()));
				cnt = foundPDs.size();
				long iter = 0;
				// Here iter counts definitions handled and feeds only a progress log every 250
				// definitions; all permissions go into the one surrounding transaction.
				for (ProcessDefinition one : foundPDs) {
					try {
						// Ermittelt die Owner der Definition und erzeugt
						// PermissionRoles vom Typ Owner
						String ownerExp = one.getProcessDefinition()
								.getOwnerExpression();
						List<Identity> identities = IdentityExpressionHelper
								.getIdentitiesFromIdentityExpression(ownerExp,
										entityManager, identityManager);
						for (Identity identity : identities) {
							ContextRolePermission crp = PermissionHelper
									.createContextRolePermission(
											"owner",
											ProcessDefinition.class
													.getSimpleName(),
											one.getId(),
											identity,
											identityManager.getCurrentUser(),
											identityManager
													.getCurrentClient(), logger);
							entityManager.persist(crp);
						}
						iter++;
						if (iter % intervalPerTransaction == 0) {
							logger.info(String
									.format(
											"Assigned owner roles on %s of %s definitions",
											iter, cnt));
						}
					} catch (LoomException ex) {
						logger.info(ex.getMessage());
					}
				}
				logger
						.info(String
								.format(
										"Assigned owner roles on definitions in Client(%s) in %s ms",
										clientId, (System.currentTimeMillis() - startTS)));
				return iter;
			}
		});
		logout(loginContext);
	}

	@Override
	@WebMethod(exclude = true)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void createPermissionsForPIsInChildTransaction(List<Long> piIds,
			String ctxRole, boolean skipExistingCheck) {
		// Runs in one new transaction for the whole list, so a batch of 250 IDs commits or fails
		// together.
		for (Long piId : piIds) {
			// Each ID must name an existing process instance, since the result is used without a
			// null check.
			ProcessInstance pi = entityManager.find(ProcessInstance.class, piId);
			if (pi.getCreationUser() != null) {
				// With skipExistingCheck false, a creator who already holds the role on this
				// instance gets no second permission.
				createPermissionByIdentity(piId, pi.getCreationUser(), ctxRole, skipExistingCheck);
			}
			if (pi.getCreationGroup() != null) {
				createPermissionByIdentity(piId, pi.getCreationGroup(), ctxRole, skipExistingCheck);
			}
		}
	}

	@Override
	@WebMethod(exclude = true)
	public Long createPermissionByIdentity(Long piId, Identity identity, String ctxRole, boolean skipExistingCheck) {
		ContextRolePermission crp = null;
		Long res = null;
		// Looks up an existing permission of this role for the current client, instance and
		// identity. Skipping the lookup saves one query per identity, but then nothing prevents a
		// second permission for the same pair.
		if (!skipExistingCheck) {
			crp = PermissionHelper.findLatestCRP(identityManager.getCurrentClient().getId(), 
					ProcessInstance.class.getSimpleName(), piId, ctxRole, identity.getId(), false, entityManager);
		}
		// Only when nothing was found, or the check was skipped, is a new permission built and
		// persisted.
		if (crp == null) {
			crp = PermissionHelper.createContextRolePermission(
					ctxRole, 
					ProcessInstance.class.getSimpleName(), 
					piId,
					identity,
					identityManager.getCurrentUser(), 
					identityManager.getCurrentClient(), 
					logger);
			entityManager.persist(crp);
			if (crp != null) {
				res = crp.getId();
			}
		}
		// Returns null when an existing permission was found; otherwise the ID the new entity
		// holds after persist.
		return res;
	}

	// Logs in as the client's engine user under the name "clientName/userName". On a
	// LoginException it throws a LoomException; other failures propagate.
	private LoginContext getEngineUserLoginContext(Long clientId) {
		LoginContext loginContext = null;
		try {
			Client execClient = identityManager.getClientById(clientId);
			User execUser = identityManager.checkEngineUser(execClient);
			// The login name is the client's name, a slash and the engine user's name, paired with
			// that user's stored password.
			String executionAuth = execClient.getName() + "/" + execUser.getName();
			loginContext = JBossLoginContextFactory.createLoginContext(
					executionAuth, execUser.getPassword());
			loginContext.login();
		} catch (LoginException e) {
			logger.error(e.getMessage(), e);
			throw new LoomException(e.getMessage());
		}
		return loginContext;
	}

	// A failing logout is only logged, so the calling assign method still returns normally.
	private void logout(LoginContext lc) {
		try {
			lc.logout();
		} catch (LoginException e) {
			logger.error(e.getMessage(), e);
		}
	}
}
