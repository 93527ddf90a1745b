/*
 * Checks that changing a user through IdentityManagerImpl and committing adds exactly one
 * TimRevisionEntity row. That revision's last-modification user must be the changed admin. The
 * rows are counted before and after the commit, and the newest revision is read by descending id.
 */
package com.torvovia.hibernate.audit;

import static org.junit.Assert.assertEquals;

import com.solsarel.CoreTestBase;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.entities.User;
import com.solsarel.util.InjectionHelper;

import org.junit.Test;

/**
 * A change of an audited entity writes a revision with the user and time of the change.
 */
public class TimRevisionTest extends CoreTestBase {

	@Test
	public void aChangedUserGetsARevisionOfTheCaller() throws Exception {
		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
		// Counting before the change lets the assertion check growth by exactly one instead of an
		// absolute number.
		Long before = (Long) InjectionHelper.entityManager.createQuery("select count(r) from TimRevisionEntity r").getSingleResult();
		User admin = identityManager.getUserByNameAndClient("admin", client("super"));
		admin.setNamefirst(unique("Ada"));
		commit();

		bean(IdentityManagerImpl.class);
		// The newest revision is the one with the highest id; only one row is fetched.
		java.util.List<?> revisions = InjectionHelper.entityManager.createQuery("select r from TimRevisionEntity r order by r.id desc")
				.setMaxResults(1).getResultList();
		Long after = (Long) InjectionHelper.entityManager.createQuery("select count(r) from TimRevisionEntity r").getSingleResult();
		assertEquals(before + 1, after.longValue());
		TimRevisionEntity revision = (TimRevisionEntity) revisions.get(0);
		// The revision's user must carry admin's id.
		assertEquals(admin.getId(), revision.getLastModificationUser().getId());
	}
}
