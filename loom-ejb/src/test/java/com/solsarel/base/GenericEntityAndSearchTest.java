/*
 * Tests generic entity access through GenericEntityManagerImpl and QueryHelper, entity equality,
 * the saved-search round trip, cloning with EntityHelper and date parsing from many threads at
 * once. Most tests follow one order: get a bean, persist through InjectionHelper.entityManager,
 * commit(), then get a fresh bean before reading, so each read sees what the earlier commit
 * stored. The withHeaders helper puts a sortfields request header into the bean's
 * WebServiceContext, and performQuery and QueryHelper.createQuery then sort by it. The admin of a
 * second client, made with SystemManagerImpl, is refused the super client's tag.
 */
package com.solsarel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solsarel.CoreTestBase;
import com.solsarel.base.beans.impl.GenericEntityManagerImpl;
import com.solsarel.base.beans.impl.SearchManagerImpl;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.base.entities.Folder;
import com.solsarel.base.entities.SavedSearch;
import com.solsarel.base.entities.Tag;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.formating.FormatHelper;
import com.solsarel.util.query.QueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

/**
 * Generic entity access and archive, and saved searches.
 */
public class GenericEntityAndSearchTest extends CoreTestBase {

	@Test
	public void anEntityIsFoundByClassNameArchivedAndRestored() throws Exception {
		// The bean is fetched before the persist and fetched again after the commit, so the lookup
		// at 58 runs on a bean that comes after the stored tag.
		GenericEntityManagerImpl genericEntityManager = bean(GenericEntityManagerImpl.class);
		Tag tag = EntityHelper.createBasicEntity(Tag.class, unique("tag"), client("super"), caller, null);
		InjectionHelper.entityManager.persist(tag);
		commit();

		genericEntityManager = bean(GenericEntityManagerImpl.class);
		// findEntityById takes the class by its fully qualified name rather than the Class object,
		// as archive and unArchive do.
		assertEquals(tag.getName(), genericEntityManager.findEntityById(Tag.class.getName(), tag.getId()).getName());
		genericEntityManager.archive(Tag.class.getName(), tag.getId());
		commit();
		// Archiving is a flag on the entity: the row is still found by id after the commit, only
		// with isArchive true.
		assertTrue(bean(GenericEntityManagerImpl.class).findEntityById(Tag.class.getName(), tag.getId()).isArchive());
		// This commit closes the read before unArchive gets its own bean, so archive and unArchive
		// each end in their own commit.
		commit();

		bean(GenericEntityManagerImpl.class).unArchive(Tag.class.getName(), tag.getId());
		commit();
		assertFalse(bean(GenericEntityManagerImpl.class).findEntityById(Tag.class.getName(), tag.getId()).isArchive());
	}

	@Test
	public void aSortedQueryWithTwoConditionsLeavesOutTheArchivedEntity() throws Exception {
		GenericEntityManagerImpl genericEntityManager = bean(GenericEntityManagerImpl.class);
		String prefix = unique("sorted");
		Tag kept = EntityHelper.createBasicEntity(Tag.class, prefix + "1", client("super"), caller, null);
		Tag archived = EntityHelper.createBasicEntity(Tag.class, prefix + "2", client("super"), caller, null);
		// The second tag is stored already archived, so only the query's own filtering can leave
		// it out at 84.
		archived.setArchive(true);
		InjectionHelper.entityManager.persist(kept);
		InjectionHelper.entityManager.persist(archived);
		commit();

		genericEntityManager = bean(GenericEntityManagerImpl.class);
		// the archive, deleted and client conditions go before the ORDER BY of the last AND condition
		List<Tag> found = QueryHelper.createQuery("select t from " + Tag.class.getName() + " t where t.name like :prefix and t.id > 0 order by t.name desc",
				Collections.<String, Object>singletonMap("prefix", prefix + "%"), genericEntityManager).getResultList();
		// Both names match the prefix and both ids are above 0, so the single result shows that
		// the archived tag was filtered out, not missed by the conditions.
		assertEquals(1, found.size());
		assertEquals(kept.getId(), found.get(0).getId());
	}

	@Test
	public void entitiesOfOneNameAreEqualOnlyWithTheSameId() throws Exception {
		// The bean is not used; it is fetched only so the setup it does comes before the persists
		// that follow.
		bean(GenericEntityManagerImpl.class);
		String name = unique("tag");
		Tag first = EntityHelper.createBasicEntity(Tag.class, name, client("super"), caller, null);
		Tag second = EntityHelper.createBasicEntity(Tag.class, name, client("super"), caller, null);
		InjectionHelper.entityManager.persist(first);
		InjectionHelper.entityManager.persist(second);
		commit();

		// Both tags have the same name but get different ids on persist, and equals tells them
		// apart.
		assertFalse(first.equals(second));
		// A HashSet keeps both, so hashCode agrees with equals in keeping them apart.
		assertEquals(2, new HashSet<Tag>(Arrays.asList(first, second)).size());
		bean(GenericEntityManagerImpl.class);
		// A fresh find of the first tag's id gives an equal entity, so equality follows the id and
		// not object identity.
		assertEquals(first, InjectionHelper.entityManager.find(Tag.class, first.getId()));
		// Two unsaved tags have no id, and even then they are not equal.
		assertFalse(new Tag().equals(new Tag()));
	}

	@Test
	public void aSavedSearchRunsAgainUntilItIsDeleted() throws Exception {
		String text = unique("needle");
		// saveSearch returns the id of the stored SavedSearch, which the rest of the test uses to
		// read, run and delete it.
		long id = bean(SearchManagerImpl.class).saveSearch(text);
		commit();

		SearchManagerImpl searchManager = bean(SearchManagerImpl.class);
		assertEquals(text, InjectionHelper.entityManager.find(SavedSearch.class, id).getSearch());
		// Running the saved search must give as many hits as a direct search with the same text,
		// since the stored search is run again.
		assertEquals(searchManager.searchForProcessInstanceVariables(text).size(), searchManager.executeSavedSearch(id).size());
		searchManager.deleteSavedSearch(id);
		commit();

		bean(SearchManagerImpl.class);
		// After deleteSavedSearch and a commit, a find by the old id gives null, so the row is
		// gone rather than archived.
		assertNull(InjectionHelper.entityManager.find(SavedSearch.class, id));
	}

	@Test
	public void aQueryLeavesOutASortHeaderOtherThanFieldsAndShowsNoOtherClientsEntity() throws Exception {
		String other = unique("query");
		// A second client is created only so that its admin can try to read the super client's tag
		// at 133.
		bean(SystemManagerImpl.class).createClient(other);
		Tag tag = EntityHelper.createBasicEntity(Tag.class, unique("tag"), client("super"), caller, null);
		InjectionHelper.entityManager.persist(tag);
		commit();
		// The unique name in a string literal matches exactly one tag, so 1 is the expected count.
		String query = "select t from " + Tag.class.getName() + " t where t.name = '" + tag.getName() + "'";

		// a semicolon between the fields, as other queries take their sortfields header, is not HQL
		assertEquals(1, withHeaders(bean(GenericEntityManagerImpl.class), "t.name desc;t.id").performQuery(query).size());
		try {
			// With no sort fields the header list is empty; the bean acts as the admin of the
			// other client.
			withHeaders(bean(GenericEntityManagerImpl.class, other + "/admin")).performQuery(query);
			fail("the tag of the super client is shown to the admin of " + other);
		} catch (GenericException e) {
			// The other client's admin gets a GenericException with this message key rather than
			// an empty list.
			assertEquals("msgInsufficentRights", e.getMessage());
		}
	}

	@Test
	public void aQueryLeavesOutASortFieldThatIsNoFieldAndSortsByTheOthers() throws Exception {
		bean(GenericEntityManagerImpl.class);
		String prefix = unique("sortfield");
		for (String name : Arrays.asList(prefix + "1", prefix + "2")) {
			InjectionHelper.entityManager.persist(EntityHelper.createBasicEntity(Tag.class, name, client("super"), caller, null));
		}
		commit();
		String query = "select t from " + Tag.class.getName() + " t where t.name like :prefix";

		// "name up" has no direction that the query takes, so only "name desc" sorts
		List<Tag> found = QueryHelper.createQuery(query, Collections.<String, Object>singletonMap("prefix", prefix + "%"),
				withHeaders(bean(GenericEntityManagerImpl.class), "name up;name desc")).getResultList();
		// "name up" is left out and "name desc" sorts, so the tag ending in 2 comes before the one
		// ending in 1.
		assertEquals(Arrays.asList(prefix + "2", prefix + "1"), Arrays.asList(found.get(0).getName(), found.get(1).getName()));
	}

	@Test
	public void aClonedTagKeepsItsValuesAndChildrenAndAClonedFolderItsMissingArchiveTime() throws Exception {
		bean(GenericEntityManagerImpl.class);
		Tag tag = EntityHelper.createBasicEntity(Tag.class, unique("tag"), client("super"), caller, null);
		// Language and allocation count are set to values other than the defaults so that the
		// clone at 173 shows they are copied.
		tag.setLanguage("de");
		tag.setAllocationCount(3L);
		Tag child = EntityHelper.createBasicEntity(Tag.class, unique("tag"), client("super"), caller, null);
		// The child points at the tag as its parent, and the clone then lists it among the tag's
		// children at 178.
		child.setParent(tag);
		Folder folder = EntityHelper.createBasicEntity(Folder.class, unique("folder"), client("super"), caller, null);
		InjectionHelper.entityManager.persist(tag);
		InjectionHelper.entityManager.persist(child);
		InjectionHelper.entityManager.persist(folder);
		commit();

		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
		Log log = LogFactory.getLog(getClass());
		// one level deep: the tag has no parent to clone
		Tag copy = EntityHelper.cloneWithCurrentUser(InjectionHelper.entityManager.find(Tag.class, tag.getId()), 1, false,
				InjectionHelper.entityManager, identityManager, log);
		assertEquals("de", copy.getLanguage());
		assertEquals(Long.valueOf(3), copy.getAllocationCount());
		assertNull(copy.getParent());
		// At depth 1 the children come along in the copy, and the clone's child has the same name
		// as the stored child.
		assertEquals(child.getName(), copy.getChilds().get(0).getName());
		// a folder that is not archived has no archive time
		assertNull(EntityHelper.cloneWithCurrentUser(InjectionHelper.entityManager.find(Folder.class, folder.getId()), 0, false,
				InjectionHelper.entityManager, identityManager, log).getArchivationTimeStamp());
	}

	@Test
	public void aTagClonedOneLevelDeepKeepsTheChildOfItsChildThoughTheyLinkInACircle() throws Exception {
		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
		Tag tag = EntityHelper.createBasicEntity(Tag.class, unique("tag"), client("super"), caller, null);
		Tag child = EntityHelper.createBasicEntity(Tag.class, unique("tag"), client("super"), caller, null);
		// The two tags list each other as children, so a clone that followed every child would
		// never end; nothing is persisted here.
		tag.setChilds(Arrays.asList(child));
		child.setChilds(Arrays.asList(tag));

		Tag copy = EntityHelper.cloneWithCurrentUser(tag, 1, false, InjectionHelper.entityManager, identityManager, LogFactory.getLog(getClass()));
		assertEquals(child.getName(), copy.getChilds().get(0).getName());
		// Below the depth the clone keeps the original reference: the copy's child's child is the
		// original tag itself, not a copy of it.
		assertSame(tag, copy.getChilds().get(0).getChilds().get(0));
	}

	@Test
	public void datesParsedAtOnceByManyThreadsKeepTheirValues() throws Exception {
		List<Callable<Boolean>> parsers = new ArrayList<Callable<Boolean>>();
		// There are eight parsers, one per thread of the pool at 211, each with its own date: for
		// i = 3 the text is "2020-03-13".
		for (int i = 1; i <= 8; i++) {
			String date = "2020-0" + i + "-1" + i;
			parsers.add(() -> {
				for (int j = 0; j < 500; j++) {
					// Each round trip parses the text and writes it back with the shared
					// EntityHelper.simpleDateFormatDateOnly. It holds only if that format writes
					// yyyy-MM-dd and no other thread's date leaks in, and 500 rounds per thread
					// give the threads time to overlap.
					if (!date.equals(EntityHelper.simpleDateFormatDateOnly.format(FormatHelper.detectDateFormatAndConvert(date)))) {
						return false;
					}
				}
				return true;
			});
		}
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// invokeAll waits until all eight tasks are done, and get() would rethrow any exception a
		// task threw.
		for (Future<Boolean> result : pool.invokeAll(parsers)) {
			assertTrue(result.get());
		}
		pool.shutdown();
	}

	/** the bean, whose web service request carries the sortfields header */
	private static GenericEntityManagerImpl withHeaders(GenericEntityManagerImpl beanGot, String... sortFieldsGot) {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("sortfields", Arrays.asList(sortFieldsGot));
		// The headers replace whatever HTTP_REQUEST_HEADERS the bean's message context held, so
		// only these sort fields apply to the next query.
		SessionBeanHelper.getManagerBean(beanGot, WebServiceContext.class).getMessageContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);
		return beanGot;
	}
}
