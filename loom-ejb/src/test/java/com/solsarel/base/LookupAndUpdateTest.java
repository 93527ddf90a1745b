/*
 * Tests lookups, schema update by UpdateManagerImpl and the list of online users. The update tests
 * control the revision that update() reads from the super client's "revision"
 * SystemConfigurationProperty: storeRevision replaces it before the run, and storedRevision reads
 * it after. An existing tag's allocation count shows whether the update steps ran: 0 after they
 * ran, null when they were left out. The third update test raises the deployed revision in
 * DefaultConfiguration and puts it back in a finally block.
 */
package com.solsarel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solsarel.CoreTestBase;
import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.impl.LookupManagerImpl;
import com.solsarel.base.beans.impl.SystemStateManagerImpl;
import com.solsarel.base.beans.impl.UpdateManagerImpl;
import com.solsarel.base.entities.Lookup;
import com.solsarel.base.entities.LookupGroup;
import com.solsarel.base.entities.Tag;
import com.solsarel.identity.entities.SystemConfigurationProperty;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;

import java.util.Arrays;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Lookups, and schema update with the shipped update.xml and online users.
 */
public class LookupAndUpdateTest extends CoreTestBase {

	@Test
	public void lookupsBelongToTheirGroup() throws Exception {
		LookupManagerImpl lookupManager = bean(LookupManagerImpl.class);
		LookupGroup group = lookupManager.createLookupGroup();
		group.setName(unique("colours"));
		// The group is persisted first because createLookupForLookupGroup is given the group's id.
		InjectionHelper.entityManager.persist(group);
		Lookup red = lookupManager.createLookupForLookupGroup(group.getId());
		// The name is set after the lookup is made and still reaches the database by the commit,
		// as the read at 266 shows.
		red.setName("red");
		commit();

		LookupManagerImpl reader = bean(LookupManagerImpl.class);
		assertEquals("red", reader.getLookupsByLookupGroup(group.getId()).get(0).getName());
	}

	@Test
	public void updateRunsTheStepsOfUpdateXmlUpToTheRevisionOfTheSettings() throws Exception {
		UpdateManagerImpl updateManager = bean(UpdateManagerImpl.class);
		EntityManager em = InjectionHelper.entityManager;
		// With no stored revision, update() has no revision of its own to start from.
		storeRevision(null);
		Tag tag = EntityHelper.createBasicEntity(Tag.class, unique("tag"), client("super"), caller, null);
		em.persist(tag);
		commit();

		bean(UpdateManagerImpl.class).update();
		commit();

		bean(UpdateManagerImpl.class);
		em = InjectionHelper.entityManager;
		// The tag was stored with no allocation count; an update step has set it to 0.
		assertEquals(Long.valueOf(0), em.find(Tag.class, tag.getId()).getAllocationCount());
		// After the run, the stored revision is the deployed one, "1".
		assertEquals("1", storedRevision());
	}

	@Test
	public void updateRunsAfterAnUpdateThatStoredTheRevisionNull() throws Exception {
		bean(UpdateManagerImpl.class);
		// This is the text "null", not a missing value: an earlier update may have stored it, and
		// update() must still run.
		storeRevision("null");
		commit();

		bean(UpdateManagerImpl.class).update();
		commit();

		bean(UpdateManagerImpl.class);
		assertEquals("1", storedRevision());
	}

	@Test
	public void updateLeavesTheStepsOfTheStoredRevisionWhenANewerOneIsDeployed() throws Exception {
		bean(UpdateManagerImpl.class);
		EntityManager em = InjectionHelper.entityManager;
		storeRevision("1");
		Tag tag = EntityHelper.createBasicEntity(Tag.class, unique("tag"), client("super"), caller, null);
		em.persist(tag);
		commit();

		String deployRevision = DefaultConfiguration.getPropertyValue("revision");
		// The deployed revision becomes "2" while the stored one stays "1", so the steps up to 1
		// count as done.
		DefaultConfiguration.properties.setProperty("revision", "2");
		try {
			bean(UpdateManagerImpl.class).update();
			commit();
		} finally {
			// Putting the revision back in finally keeps the value of "2" out of the tests that
			// follow, even if update() fails.
			DefaultConfiguration.properties.setProperty("revision", deployRevision);
		}

		bean(UpdateManagerImpl.class);
		em = InjectionHelper.entityManager;
		// The allocation count stays null: the steps of the stored revision were not run again.
		assertNull(em.find(Tag.class, tag.getId()).getAllocationCount());
		assertEquals("2", storedRevision());
	}

	@Test
	public void loggedOnUsersAreOnlineUntilTheyLogOff() throws Exception {
		SystemStateManagerImpl systemStateManager = bean(SystemStateManagerImpl.class);
		systemStateManager.logon(caller);
		// logon adds the caller to the online list, and logOff at 329 empties it again.
		assertEquals(Arrays.asList(caller), systemStateManager.getCurrentUsers());
		systemStateManager.logOff(caller);
		assertEquals(Arrays.asList(), systemStateManager.getCurrentUsers());
	}

	/** Takes out the super client's stored revision and, unless valueGot is null, stores one with valueGot. */
	private static void storeRevision(String valueGot) {
		EntityManager em = InjectionHelper.entityManager;
		// The bulk delete removes every "revision" row of the super client first, so the single
		// result at 349 never finds two.
		em.createQuery("delete from SystemConfigurationProperty p where p.name = 'revision' and p.client = :c").setParameter("c", client("super"))
				.executeUpdate();
		if (valueGot != null) {
			SystemConfigurationProperty revision = new SystemConfigurationProperty();
			revision.setClient(client("super"));
			revision.setName("revision");
			revision.setValue(valueGot);
			// The new property is tied to the super client's profile as well as to the client
			// itself.
			revision.setSystemConfiguration(client("super").getClientProfile());
			em.persist(revision);
		}
	}

	private static Object storedRevision() {
		// getSingleResult throws when there is no revision row, so the update tests can only read
		// it after update() has stored one.
		return InjectionHelper.entityManager.createQuery("select p.value from SystemConfigurationProperty p where p.name = 'revision' and p.client = :c")
				.setParameter("c", client("super")).getSingleResult();
	}
}
