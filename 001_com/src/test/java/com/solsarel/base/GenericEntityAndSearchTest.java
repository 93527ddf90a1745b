package com.solsarel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.base.beans.impl.GenericEntityManagerImpl;
import com.solsarel.base.beans.impl.SearchManagerImpl;
import com.solsarel.base.entities.SavedSearch;
import com.solsarel.base.entities.Tag;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;

import org.junit.Test;

/**
 * Job 8 (generic entity access and archive) and job 9 (saved searches).
 */
public class GenericEntityAndSearchTest extends CoreTestBase {

	@Test
	public void anEntityIsFoundByClassNameArchivedAndRestored() throws Exception {
		GenericEntityManagerImpl genericEntityManager = bean(GenericEntityManagerImpl.class);
		Tag tag = EntityHelper.createBasicEntity(Tag.class, unique("tag"), client("super"), caller, null);
		InjectionHelper.entityManager.persist(tag);
		commit();

		genericEntityManager = bean(GenericEntityManagerImpl.class);
		assertEquals(tag.getName(), genericEntityManager.findEntityById(Tag.class.getName(), tag.getId()).getName());
		genericEntityManager.archive(Tag.class.getName(), tag.getId());
		commit();
		assertTrue(bean(GenericEntityManagerImpl.class).findEntityById(Tag.class.getName(), tag.getId()).isArchive());
		commit();

		bean(GenericEntityManagerImpl.class).unArchive(Tag.class.getName(), tag.getId());
		commit();
		assertFalse(bean(GenericEntityManagerImpl.class).findEntityById(Tag.class.getName(), tag.getId()).isArchive());
	}

	@Test
	public void aSavedSearchRunsAgainUntilItIsDeleted() throws Exception {
		String text = unique("needle");
		long id = bean(SearchManagerImpl.class).saveSearch(text);
		commit();

		SearchManagerImpl searchManager = bean(SearchManagerImpl.class);
		assertEquals(text, InjectionHelper.entityManager.find(SavedSearch.class, id).getSearch());
		assertEquals(searchManager.searchForProcessInstanceVariables(text).size(), searchManager.executeSavedSearch(id).size());
		searchManager.deleteSavedSearch(id);
		commit();

		bean(SearchManagerImpl.class);
		assertNull(InjectionHelper.entityManager.find(SavedSearch.class, id));
	}
}
