/*
 * Links tags to users, documents, process instances and editorial entities by creating and
 * querying tag allocation rows through JPA. Callers usually first turn a separator-delimited
 * string into Tag entities with findOrCreateTags, then pass them to one of the addTagsTo methods,
 * which skip tags the entity already carries. The add methods and
 * removeTagAllocationsThatAreNotInTheGivenList together let a caller make an entity's tags match a
 * given set. Each method gets its entity manager and identity manager from the session bean object
 * it is given, so it runs in that bean's persistence context.
 */
package com.solsarel.util;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.entities.Tag;
import com.solsarel.base.entities.TagAllocation;
import com.solsarel.bpm.entities.BPMTagAllocation;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.query.QueryParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;

public class TaggingHelper {

	
	/**
	 * Scans the whole list and keeps overwriting the result, so if several allocations share the
	 * tag, the last one wins; returns null when none match or the list is empty.
	 */
	public static final TagAllocation getTagAllocationByTag(
			List<TagAllocation> tagAllocationsGot, Tag tagGot) {
		TagAllocation tagAllocation = null;
		
		for (TagAllocation tagAllocationTemp : tagAllocationsGot) {
			
			if (tagGot.equals(tagAllocationTemp.getTag())) {
				
				tagAllocation = tagAllocationTemp;
			}
		}
		
		return tagAllocation;
	}
	
	
	/**
	 * Binds the user id as a named parameter and returns every allocation row of that user, one
	 * per tag.
	 */
	public static final List<TagAllocation> getTagAllocationsForUser(
			EntityManager entityManagerGot, Long idUserGot) {
		
		List<TagAllocation> list = QueryHelper.performeSimpleQuery(
				"select o from "+TagAllocation.class.getName()
						+" o where o.user.id = :userGot", 
				new QueryParameter[]{new QueryParameter("userGot", idUserGot)},
				entityManagerGot
		);
		
		return list;
	}
	
	
	/**
	 * For each given tag, either creates a new allocation with count 1 or increments the count of
	 * the existing one, so tagging a user twice with "java" leaves one row with count 2. Returns
	 * the collection it was given unchanged.
	 */
	public static final Collection<Tag> addTagsToUser(
			Long idEntityGot, Collection<Tag> tagsGot, Object sessionBeanGot) {
		
		EntityManager entityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, EntityManager.class);
		
		IdentityManager identityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, IdentityManager.class);
		
		Log logger = 
			LogFactory.getLog(TaggingHelper.class.getName());
		
		List<Tag> existingTags = getTagsByUser(idEntityGot, sessionBeanGot);
		
		User user = entityManagerGot.find(User.class, idEntityGot);
		
		for (Tag tag : tagsGot) {
			
			if (!existingTags.contains(tag)) {
				// The allocation is persisted before its fields are set; this works because the
				// entity is managed once persisted, and the later setter calls are written when
				// the context flushes.
				TagAllocation tagAllocation = 
					EntityHelper.createBasicEntity(
							TagAllocation.class, 
							tag.getName(), 
							identityManagerGot, 
							logger
					);
				entityManagerGot.persist(tagAllocation);
				
				tagAllocation.setTag(tag);
				tagAllocation.setUser(user);
				tagAllocation.setTagCount(1L);
				
			} else {
				// tag already allocated to the user: count the additional use
				TagAllocation tagAllocation = getTagAllocation(
						User.class, idEntityGot, tag.getId(), sessionBeanGot);
				if (tagAllocation != null) {
					tagAllocation.incrementTagCount();
				}
			}
		}
		
		return tagsGot;
	}


	/**
	 * Finds the single allocation of a tag on one entity, picking the foreign key column from the
	 * entity class; the editorial classes are loaded by name so this compiles without them.
	 */
	public static final TagAllocation getTagAllocation(Class classGot,
			Long idEntityGot, Long idTagGot, Object sessionBeanGot) {
		
		EntityManager entityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, EntityManager.class);
		
		IdentityManager identityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, IdentityManager.class);
		
		TagAllocation tagAllocation = null;
		
		String strWhere = "";
		
		// The id is appended as a number literal, not bound, so idEntityGot must not be null or
		// longValue throws.
		if (User.class.isAssignableFrom(classGot)) {
			strWhere = " and o.user = "+idEntityGot.longValue();
		} else if (Document.class.isAssignableFrom(classGot)) {
			strWhere = " and o.document = "+idEntityGot.longValue();
		} else if (ProcessInstance.class.isAssignableFrom(classGot)) {
			strWhere = " and o.processInstance = "+idEntityGot.longValue();
		} else {
			try {
				if (Class.forName("com.solsarel.miki.entities.editorial.Slide").isAssignableFrom(classGot)) {
					strWhere = " and o.slide = "+idEntityGot.longValue();
				} else if (Class.forName("com.solsarel.miki.entities.editorial.Story").isAssignableFrom(classGot)) {
					strWhere = " and o.story = "+idEntityGot.longValue();
				}
			} catch (ClassNotFoundException e) {
				
			}
		}
		
		String strQuery = "select o from "+TagAllocation.class.getName()+" o where o.tag.id = :tagId "+strWhere;
		
		Query query = entityManagerGot.createQuery(strQuery);
		
		query.setParameter("tagId", idTagGot);
		
		try {
		
			// getSingleResult throws when there is no row or more than one; the fallback below
			// then returns the first row only if several exist, and null when there are none.
			tagAllocation = (TagAllocation) query.getSingleResult();
			
		} catch (Exception e) {
			Log logger = LogFactory.getLog(TaggingHelper.class);
			logger.warn("TagAllocation not unique for query: "+strQuery);
			
			List<TagAllocation> tagAllocations = query.getResultList();
			if (tagAllocations.size() > 1) {
				tagAllocation = tagAllocations.get(0);
			}
		}
		
		return tagAllocation;
	}
	
	
	/**
	 * Distinct tags of a user, from the allocation rows; unlike getTagsByDocument it does not
	 * filter by client.
	 */
	@SuppressWarnings("unchecked")
	public static final List<Tag> getTagsByUser(
			Long idEntityGot, Object sessionBeanGot) {

		Map<String, Object> queryParameter = new HashMap<String, Object>();
		queryParameter.put("entityGot", idEntityGot);
		
		Query query = QueryHelper.createQuery(
				"select distinct o.tag from "+TagAllocation.class.getName()
					+" o where o.user.id = :entityGot" 
				, queryParameter, sessionBeanGot);
		
		return query.getResultList();
	}
	
	
	/**
	 * Builds the where clause from the runtime class of the entity; Document, User and
	 * ProcessInstance are matched by type, the editorial types only by simple class name,
	 * case-insensitively.
	 */
	public static final List<TagAllocation> getAllTagAllocationsForEntity(
			BasicEntity entityGot, Object sessionBeanGot) {

		List<TagAllocation> tagAllocations = null;
		
		Class<?> entitiesClassGot = entityGot.getClass();
		Long entitiesIdGot =  entityGot.getId();
		
		String strQuery = "select o from "+TagAllocation.class.getName()+" o where ";
		
		if (Document.class.isAssignableFrom(entitiesClassGot)) {
			
			strQuery += " o.document.id = "+entitiesIdGot;
			
		} else if (User.class.isAssignableFrom(entitiesClassGot)) {
			
			strQuery += " o.user.id = "+entitiesIdGot;
			
		} else if (ProcessInstance.class.isAssignableFrom(entitiesClassGot)) {
			
			strQuery += " o.processInstance.id = "+entitiesIdGot;
			
		// the editorial entities are matched by their simple class name
		} else if ("Slide".equalsIgnoreCase(entitiesClassGot.getSimpleName())) {
			
			strQuery += " o.slide.id = "+entitiesIdGot;
			
		} else if ("Story".equalsIgnoreCase(entitiesClassGot.getSimpleName())) {
			
			strQuery += " o.story.id = "+entitiesIdGot;
			
		} else if ("Magazin".equalsIgnoreCase(entitiesClassGot.getSimpleName())) {
			
			strQuery += " o.magazin.id = "+entitiesIdGot;
			
		}
		
		Query query = QueryHelper.createQuery(strQuery, sessionBeanGot);
		
		tagAllocations = query.getResultList();
		
		return tagAllocations;
	}
	
	
	/**
	 * Removes the tag allocations of the given entity whose tag is not
	 * part of the given collection.
	 * @param tagsGot the tags to keep
	 */
	public static final void removeTagAllocationsThatAreNotInTheGivenList(
			BasicEntity entityGot, Collection<Tag> tagsGot, Object sessionBeanGot) {
	
		EntityManager entityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, EntityManager.class);
		
		// Allocations are loaded through the query helper, then removed through the bean's entity
		// manager, so both must belong to the same persistence context for remove to accept them.
		List<TagAllocation> tagAllocations = 
			getAllTagAllocationsForEntity(entityGot, sessionBeanGot);
		
		for (TagAllocation tagAllocation : tagAllocations) {
			
			Tag tag = tagAllocation.getTag();
			
			// Membership uses the collection's contains and thus Tag's equals; an empty collection
			// removes every allocation of the entity.
			if (!tagsGot.contains(tag)) {
				entityManagerGot.remove(tagAllocation);
			}
		}
	}
	
	
	/**
	 * Same flow as addTagsToUser, but a tag already on the document is skipped and its count is
	 * not incremented.
	 */
	public static final Collection<Tag> addTagsToDocument(
			Long idEntityGot, Collection<Tag> tagsGot, Object sessionBeanGot) {
		
		EntityManager entityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, EntityManager.class);
		
		IdentityManager identityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, IdentityManager.class);
		
		Log loggerGot = 
			LogFactory.getLog(TaggingHelper.class.getName());
		
		// Looked up before the loop so every new allocation points at the same managed Document.
		Document document = entityManagerGot.find(Document.class, idEntityGot);
		
		List<Tag> existingTags = getTagsByDocument(idEntityGot, sessionBeanGot);
		
		for (Tag tag : tagsGot) {
			
			if (!existingTags.contains(tag)) {
				
				TagAllocation tagAllocation = 
					EntityHelper.createBasicEntity(
							TagAllocation.class, 
							tag.getName(), 
							identityManagerGot, 
							loggerGot
					);
				entityManagerGot.persist(tagAllocation);
				
				tagAllocation.setTag(tag);
				tagAllocation.setDocument(document);
				tagAllocation.setTagCount(1L);
			}
		}
		
		return tagsGot;
	}
	
	
	/**
	 * Creates BPMTagAllocation rows, skipping tags already allocated to the process instance
	 * with the given id.
	 */
	public static final Collection<Tag> addTagsToProcessInstance(
			Long idEntityGot, Collection<Tag> tagsGot, Object sessionBeanGot) {
		
		EntityManager entityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, EntityManager.class);
		
		IdentityManager identityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, IdentityManager.class);
		
		Log loggerGot = 
			LogFactory.getLog(TaggingHelper.class.getName());
		
		ProcessInstance processInstance = entityManagerGot
				.find(ProcessInstance.class, idEntityGot);
		
		// existing tags are looked up by process instance id
		Map<String, Object> queryParameter = new HashMap<String, Object>();
		queryParameter.put("entityGot", idEntityGot);
		// Existing tags are read from TagAllocation, while new rows are created as
		// BPMTagAllocation.
		List<Tag> existingTags = QueryHelper.createQuery(
				"select distinct o.tag from "+TagAllocation.class.getName()
					+" o where o.processInstance.id = :entityGot"
				, queryParameter, sessionBeanGot).getResultList();
		
		for (Tag tag : tagsGot) {
			
			if (!existingTags.contains(tag)) {
				
				BPMTagAllocation tagAllocation = 
					EntityHelper.createBasicEntity(
							BPMTagAllocation.class, 
							tag.getName(), 
							identityManagerGot, 
							loggerGot
					);
				entityManagerGot.persist(tagAllocation);
				
				tagAllocation.setTag(tag);
				tagAllocation.setProcessInstance(processInstance);
				tagAllocation.setTagCount(1L);
			}
		}
		
		return tagsGot;
	}
	
	
	@SuppressWarnings("unchecked")
	public static final List<Tag> getTagsByDocument(
			Long idEntityGot, Object sessionBeanGot) {

		// The entity manager and web service context go to the query helper; the identity manager
		// supplies the current client used as a filter.
		EntityManager entityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, EntityManager.class);
		IdentityManager identityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, IdentityManager.class);
		WebServiceContext wsContextGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, WebServiceContext.class);
		
		Client client = identityManagerGot.getCurrentClient();
		
		Query query = QueryHelper.createQuery(
				"select distinct o.tag from "+
				TagAllocation.class.getName()+
				" o where o.document.id = :entityGot and o.client = :clientGot", 
				wsContextGot, entityManagerGot
		);
		
		// Only allocations of the current client count, so the same document can show different
		// tags to different clients.
		query.setParameter("clientGot", client);
		query.setParameter("entityGot", idEntityGot);
		
		return query.getResultList();
	}
	
	
	/**
	 * This method checks whether the tags in the given string are already
	 * existing or otherwise need to be created.
	 * 
	 * The separator characters are ';|,| |%20|%20C|%3B' those are 
	 * semicolon, comma, space and the translations for space or semicolon 
	 * from URL to characters
	 * 
	 * @param strTagGot The string to be checked for tags.
	 * @return The found or newly created tags
	 */
	public static final Set<Tag> findOrCreateTags(
			String strTagGot, Object sessionBeanGot) {
		
		EntityManager entityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, EntityManager.class);
		
		IdentityManager identityManagerGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, IdentityManager.class);
		
		WebServiceContext wsContextGot = 
			SessionBeanHelper.getManagerBean(
					sessionBeanGot, WebServiceContext.class);
		
		Log loggerGot = 
			LogFactory.getLog(TaggingHelper.class.getName());
		
		// A set, so a tag found by several spellings of the same name is returned only once, as
		// far as Tag's equals allows.
		Set<Tag> tagsAllReturn = 
					new HashSet();
		
		List<Tag> tagsExisting = null;
		List<String> tagStringsTempGot = null;
		List<String> tagStringsGot = 
			new ArrayList();
		if ((strTagGot != null) && (!strTagGot.equalsIgnoreCase(""))) {
			// separators are a semicolon, comma, space and the translations for
			// space or semicolon from URL to characters
			tagStringsTempGot = 
					new ArrayList(Arrays.asList(strTagGot.split(";|,| |%20|%20C|%3B")));
			
			// remove empty strings and "null" values
			for (String strTagTemp : tagStringsTempGot) {
				if (!strTagTemp.equalsIgnoreCase("")
						&& !strTagTemp.equalsIgnoreCase(" ")
						&& !strTagTemp.equalsIgnoreCase("null")) {
					tagStringsGot.add(strTagTemp);
				}
			}
			
			// The in-clause query needs at least one name, so input that yields only empty tokens
			// skips all queries and returns an empty set.
			if (tagStringsGot.size() > 0) {
				Query query = QueryHelper.createQuery("select distinct o from "
						+ Tag.class.getName() + " o where o.name in (:namesGot)",
						wsContextGot, entityManagerGot);
				
				query.setParameter("namesGot", tagStringsGot);
				
				tagsExisting = query.getResultList();
				
				// Each stored tag whose exact name was given removes one matching string from the
				// list, so only unmatched strings remain for the second pass; with "a,a" and a
				// stored "a", one "a" stays and is found again below.
				for (Tag tag : tagsExisting) {
					if (tagStringsGot.contains(tag.getName())) {
						int i = tagStringsGot.indexOf(tag.getName());
						tagStringsGot.remove(i);
						tagsAllReturn.add(tag);
					}
				}
				
				for (String strTag : tagStringsGot) {
					// check if the tag is there at least once
					Map<String, Object> tagParameter = new HashMap<String, Object>();
					// The second pass compares the lower-cased, trimmed name, so "Java" finds a
					// stored "java" that the exact-name query above missed.
					tagParameter.put("nameGot", strTag.toLowerCase().trim());
					Query query2 = QueryHelper.createQuery("select o from "
							+ Tag.class.getName() + " o where o.name = :nameGot",
							tagParameter, sessionBeanGot);
					
					List<Tag> doesTagExist = query2.getResultList();
					
					// When a name is stored more than once, the first row is used and a warning is
					// logged instead of failing.
					if (doesTagExist.size() > 1) {
						tagsAllReturn.add(doesTagExist.get(0));
						loggerGot.warn("not unique tag '"+strTag+"' exists "+
								doesTagExist.size()+" times.");
					}
					else if (doesTagExist.size() == 1) {
						tagsAllReturn.add(doesTagExist.get(0));
					}
					else {
						// New tags are stored lower-cased and trimmed, the same form the single
						// name lookup above uses, so "Foo" given again finds the stored "foo".
						Tag tag = EntityHelper.createBasicEntity(Tag.class,
								strTag.toLowerCase().trim(), identityManagerGot,
								loggerGot);
						
						// New tags are persisted and returned in the same call; they are written
						// when the persistence context flushes.
						entityManagerGot.persist(tag);
						tagsAllReturn.add(tag);
					}
				}
			}
		}
		
		return tagsAllReturn;
	}
}
