/*
 * Checks that context role permissions restrict queries on Tag. One user gets a viewer permission
 * on a single tag. In the first test, a query rewritten by
 * QueryHelper.applyContextRolePermissionsToLocalQuery lists only that tag for that user and none
 * for a user without permissions. In the second, QueryHelper.createQuery receives a holder object
 * whose @ContextualAspect field carries the subject, and it restricts even a query with no where
 * clause. Tag names share a unique prefix, so tags from other runs do not count.
 */
package com.solsarel.security;

import static org.junit.Assert.assertEquals;

import com.solsarel.CoreTestBase;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.base.entities.Tag;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.entities.User;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.annotations.ContextualAspect;
import com.solsarel.util.query.QueryHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.junit.Test;

/**
 * Contextual permissions; a query restricted by a ContextualSubject lists only what a context role
 * permission (SystemManager.createContextRolePermission) gives the user.
 */
public class ContextualPermissionTest extends CoreTestBase {

	@Test
	public void onlyThePermittedEntityIsListed() throws Exception {
		String prefix = unique("ctx");
		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
		User alice = identityManager.createUser(prefix + "a", prefix + "a@super.clients.example", "pw", Locale.GERMAN);
		User bob = identityManager.createUser(prefix + "b", prefix + "b@super.clients.example", "pw", Locale.GERMAN);
		Tag permitted = EntityHelper.createBasicEntity(Tag.class, prefix + "1", client("super"), caller, null);
		Tag other = EntityHelper.createBasicEntity(Tag.class, prefix + "2", client("super"), caller, null);
		InjectionHelper.entityManager.persist(permitted);
		InjectionHelper.entityManager.persist(other);
		commit();

		// The permission is created for the user, and the setters then name the tag class, the tag
		// id and the role.
		ContextRolePermission permission = bean(SystemManagerImpl.class).createContextRolePermission(alice.getId());
		permission.setContextName(Tag.class.getSimpleName());
		permission.setContextId(permitted.getId());
		permission.setRole("viewer");
		// This commit stores the setter changes; no separate save is called.
		commit();

		bean(IdentityManagerImpl.class);
		// Users are reloaded with find, so the subject holds an entity of the current persistence
		// context.
		assertEquals(Arrays.asList(permitted.getId()), tagsVisibleTo(InjectionHelper.entityManager.find(User.class, alice.getId()), prefix));
		// The second user has no permission, so the same query returns an empty list.
		assertEquals(Arrays.asList(), tagsVisibleTo(InjectionHelper.entityManager.find(User.class, bob.getId()), prefix));
	}

	@Test
	public void aQueryWithoutWhereListsOnlyThePermittedEntity() throws Exception {
		String prefix = unique("ctxall");
		User carol = bean(IdentityManagerImpl.class).createUser(prefix + "c", prefix + "c@super.clients.example", "pw", Locale.GERMAN);
		Tag permitted = EntityHelper.createBasicEntity(Tag.class, prefix + "1", client("super"), caller, null);
		InjectionHelper.entityManager.persist(permitted);
		InjectionHelper.entityManager.persist(EntityHelper.createBasicEntity(Tag.class, prefix + "2", client("super"), caller, null));
		commit();
		ContextRolePermission permission = bean(SystemManagerImpl.class).createContextRolePermission(carol.getId());
		permission.setContextName(Tag.class.getSimpleName());
		permission.setContextId(permitted.getId());
		permission.setRole("viewer");
		commit();

		// a bean with a contextual subject, as ProcessInstanceManagerImpl has one
		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
		TagLister lister = new TagLister();
		lister.identityManager = identityManager;
		lister.subject = new ContextualSubject(InjectionHelper.entityManager.find(User.class, carol.getId()));
		// The alias t must equal the alias in the query. Only permissions with role viewer give
		// access.
		lister.subject.add(new ContextualSubjectItem(Tag.class, "t", Arrays.asList("viewer")));
		// The query has no where clause, so the permission restriction must be added as a fresh
		// condition.
		List<Tag> listed = QueryHelper.createQuery("select t from Tag t", new HashMap<String, Object>(), lister,
				true, false, false, false, false, false, false).getResultList();
		assertEquals(1, listed.size());
		assertEquals(permitted.getId(), listed.get(0).getId());
	}

	private static class TagLister {
		EntityManager entityManager = InjectionHelper.entityManager;
		IdentityManager identityManager;
		@ContextualAspect
		ContextualSubject subject;
	}

	private static List<Long> tagsVisibleTo(User userGot, String prefixGot) {
		ContextualSubject subject = new ContextualSubject(userGot);
		subject.add(new ContextualSubjectItem(Tag.class, "t", Arrays.asList("viewer")));
		Map<String, Object> params = new HashMap<String, Object>();
		// The rewrite returns the new query text and puts into params the parameters it added.
		// Each of these is bound at 557, next to the test's own prefix.
		String query = QueryHelper.applyContextRolePermissionsToLocalQuery("select t.id from Tag t where t.name like :prefix", subject, params);
		Query q = InjectionHelper.entityManager.createQuery(query).setParameter("prefix", prefixGot + "%");
		for (Map.Entry<String, Object> param : params.entrySet()) {
			q.setParameter(param.getKey(), param.getValue());
		}
		return q.getResultList();
	}
}
