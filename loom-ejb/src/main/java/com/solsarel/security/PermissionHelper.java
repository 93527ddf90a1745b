/*
 * Provides static helpers that build and query ContextRolePermission records, which grant a role
 * on a context (a context name plus id) to an identity within a client. The query methods run JPQL
 * through the caller's EntityManager and filter by client, context name and id, role and archive
 * flag. The user-oriented queries treat a permission as applying to a user if it is granted to the
 * user directly or to any identity that is the parent of one of the user's memberships. Counting
 * also widens "owner" grants on process definitions to all definitions sharing a name.
 */
package com.solsarel.security;

import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.EntityHelper;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.jbpm.graph.def.ProcessDefinition;

public class PermissionHelper {

	/**
	 * Builds the base entity through EntityHelper, passing the role string in as its second
	 * argument, then fills in the context and grantee fields.
	 */
	public static final ContextRolePermission createContextRolePermission(String strContextRoleGot, String strContextNameGot,Long contextIdGot, Identity identityGot,User user, Client client,Log loggerGot)
	{
		ContextRolePermission contextRolePermission = EntityHelper.createBasicEntity(ContextRolePermission.class, strContextRoleGot, client, user, loggerGot);
		contextRolePermission.setContextName(strContextNameGot);
		contextRolePermission.setContextId(contextIdGot);
		contextRolePermission.setRole(strContextRoleGot);
		contextRolePermission.setIdentity(identityGot);

		return contextRolePermission;
	}

	@Deprecated
	public static boolean isInRole(User user, String roleStr){
		// Linear scan with an exact, case-sensitive name match; an empty role set gives false.
		for(Role role : user.getRoles()){
			if(role.getName().equals(roleStr)) return true;
		}
		return false;
	}

	/**
	 * Results are sorted by id descending, so the first row is the matching permission with the
	 * highest id.
	 */
	public static ContextRolePermission findLatestCRP(long clientId, String ctxName, long ctxId, String role, long identityId, boolean archive, EntityManager entityManager) {
		List<ContextRolePermission> resultList = entityManager.createQuery("select crp from "+ContextRolePermission.class.getName()+" crp where crp.client.id = :clientId and crp.archive = :archive and crp.contextName = :ctxName and crp.contextId = :ctxId and crp.role = :role and crp.identity.id = :identityId order by crp.id desc")
				.setParameter("clientId", clientId)
				.setParameter("ctxName", ctxName)
				.setParameter("ctxId", ctxId)
				.setParameter("role", role)
				.setParameter("identityId", identityId)
				.setParameter("archive", archive)
				.getResultList();
		ContextRolePermission res = null;
		// Returns null when nothing matches, so callers must check before use.
		if(resultList.size() > 0) res = resultList.get(0);
		return res;
	}

	/**
	 * The identity clause also accepts crp.identity.id equal to the client id, so a grant to the
	 * identity carrying the client's id applies to every user of that client; results come newest
	 * id first.
	 */
	public static List<ContextRolePermission> findPermissionsForUser(long clientId, String ctxName, long ctxId, List<String> roles, long userId, boolean archive, EntityManager entityManager) {
		List<ContextRolePermission> resultList = entityManager.createQuery("select crp from "
					+ContextRolePermission.class.getName()+" crp where crp.client.id = :clientId and crp.archive = :archive and crp.contextName = :ctxName and crp.contextId = :ctxId and crp.role in :roles and " +
				"(crp.identity.id = :userId or crp.identity.id = :clientId or crp.identity.id IN ( SELECT membership.parent.id FROM "+Membership.class.getName()+" membership WHERE membership.user.id = :userId)) order by crp.id desc")
				.setParameter("clientId", clientId)
				.setParameter("ctxName", ctxName)
				.setParameter("ctxId", ctxId)
				.setParameter("roles", roles)
				.setParameter("userId", userId)
				.setParameter("archive", archive)
				.getResultList();
		return resultList;
	}

	public static Long countPermissionsForUser(long clientId, String ctxName, long ctxId, List<String> roles, long userId, EntityManager entityManager) {
		Long res = 0l;
		// "owner" permissions count for every process definition with the same name
		List<String> rolesCopy = new ArrayList<>(roles);
		// Example: definitions 5 and 9 share the name "X" in one client and an owner grant exists
		// only on 5; asking about ctxId 9 with role "owner" still counts 1. Unlike the second
		// query, this one has no client-id identity match.
		if(ctxName.equals(ProcessDefinition.class.getSimpleName()) && rolesCopy.contains("owner")) {
			ProcessDefinition pd = entityManager.find(ProcessDefinition.class, ctxId);
			res = (Long) entityManager.createQuery("select count(crp) from "
					+ContextRolePermission.class.getName()+" crp where crp.client.id = :clientId and crp.archive = :archive and crp.contextName = :ctxName and crp.contextId in (select pd.id from "+ProcessDefinition.class.getName()+" pd where pd.name = :pdName and pd.client.id = :clientId) and crp.role = :role and " +
					"(crp.identity.id = :userId or crp.identity.id IN ( SELECT membership.parent.id FROM "+Membership.class.getName()+" membership WHERE membership.user.id = :userId))")
					.setParameter("clientId", clientId)
					.setParameter("ctxName", ctxName)
					.setParameter("role", "owner")
					.setParameter("userId", userId)
					.setParameter("archive", false)
					.setParameter("pdName", pd.getName())
					.getSingleResult();
			// The owner role is removed from the copy, not the caller's list, so the second query
			// cannot count owner grants again.
			rolesCopy.remove("owner");
		}
		// When only "owner" was requested the copy is now empty, the second query is skipped, and
		// the result is just the owner count.
		if(rolesCopy.size() > 0) {
			res += (Long) entityManager.createQuery("select count(crp) from "
					+ContextRolePermission.class.getName()+" crp where crp.client.id = :clientId and crp.archive = :archive and crp.contextName = :ctxName and crp.contextId = :ctxId and crp.role in :roles and " +
					"(crp.identity.id = :userId or crp.identity.id = :clientId or crp.identity.id IN ( SELECT membership.parent.id FROM "+Membership.class.getName()+" membership WHERE membership.user.id = :userId))")
					.setParameter("clientId", clientId)
					.setParameter("ctxName", ctxName)
					.setParameter("ctxId", ctxId)
					.setParameter("roles", rolesCopy)
					.setParameter("userId", userId)
					.setParameter("archive", false)
					.getSingleResult();
		}
		// Both counts always use archive = false, since the method takes no archive argument.
		return res;
	}

	/**
	 * No identity filter: returns every grant of the listed roles on the context, for any grantee,
	 * newest id first.
	 */
	public static List<ContextRolePermission> findPermissionsForContext(long clientId, String ctxName, long ctxId, List<String> roles, boolean archive, EntityManager entityManager) {
		List<ContextRolePermission> resultList = entityManager.createQuery("select crp from "
				+ContextRolePermission.class.getName()+" crp where crp.client.id = :clientId and crp.archive = :archive and crp.contextName = :ctxName and crp.contextId = :ctxId and crp.role in :roles order by crp.id desc")
				.setParameter("clientId", clientId)
				.setParameter("ctxName", ctxName)
				.setParameter("ctxId", ctxId)
				.setParameter("roles", roles)
				.setParameter("archive", archive)
				.getResultList();
		return resultList;
	}
}
