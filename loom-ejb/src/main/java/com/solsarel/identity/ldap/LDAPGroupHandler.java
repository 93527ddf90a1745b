/*
 * Synchronizes portal groups with groups read from the directory. handle reads every configured
 * group base through LdapHelper, then merge matches the results to stored groups by name. A match
 * has its readable properties copied onto the stored entity, and any other group is persisted as
 * new under the current client. Stored groups that are missing from the source are left unchanged
 * by this path; remove only archives a group and detaches it from its client.
 */
package com.solsarel.identity.ldap;

import com.solsarel.identity.LdapHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Membership;
import com.solsarel.util.miscs.GenericHelper;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Transient;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class, which performs group synchronization with AD.
 * */
public class LDAPGroupHandler implements LDAPHandler<Group>{

	/**Base Logger*/
	private Log logger = LogFactory.getLog(getClass());


	@Override
	public Group create(Group entityToPersist, EntityManager entityManager, IdentityManager identityManager) {
		// New groups are always active and owned by the client that the identity manager reports
		// as current.
		entityToPersist.setArchive(false);
		entityToPersist.setParent(identityManager.getCurrentClient());
		entityManager.persist(entityToPersist);
		return entityToPersist;
	}

	@Override
	public List<Group> getDataFromSource(EntityManager entityManager,
			IdentityManager identityManager) throws NamingException {

		Set<Group> groups = new HashSet<Group>();

		// Group bases are numbered from 1 (groupbase.1, groupbase.2, ...) and the scan stops at
		// the first missing number, so with no groupbase.1 the result is empty.
		for(int i = 1; LDAPConfiguration.getPropertyValue(LDAPConfiguration.strGROUPBASE_PROPERTY + "." + i) != null; i++)
		{

			// Each base is searched with the one shared group.search filter; the Set drops groups
			// equal to ones already found under another base.
			groups.addAll(
					LdapHelper.
					parseGroups(	
							LdapHelper.
							performSearchQueryOnConnection(
									LDAPConfiguration.getPropertyValue(LDAPConfiguration.strGROUPBASE_PROPERTY + "." + i), 
									LDAPConfiguration.getPropertyValue(LDAPConfiguration.strGROUP_SEARCH_PROPERTY)), identityManager
							));
		}
		return Arrays.asList(groups.toArray(new Group[0]));
	}

	@Override
	public List<Group> handle(EntityManager entityManager, IdentityManager identityManager)	throws NamingException {
		List<Group> groups = getDataFromSource(entityManager, identityManager);
		groups = merge(groups, entityManager, identityManager);
		return groups;
	}

	@Override
	public List<Group> merge(List<Group> groupsFromAD, EntityManager entityManager, IdentityManager identityManager) {
		List<Group> groups = identityManager.getAllGroups();
		boolean hasBeenMerged = false;
		for(Group groupFromAD : groupsFromAD)
		{
			hasBeenMerged = false;
			for(Group group : groups)
			{
				// Names must match exactly, including case; a source group with a null name never
				// matches and is created.
				if(groupFromAD.getName() != null && groupFromAD.getName().equals(group.getName()))
				{
					hasBeenMerged = true;
					merge(groupFromAD, entityManager, identityManager);
					// Taking the matched stored group out of the list stops a second source group
					// with the same name from matching it, so that second group is created
					// instead.
					groups.remove(group);
					break;
				}
			}
			if(!hasBeenMerged)
			{
				create(groupFromAD, entityManager, identityManager);
			}
		}

		// Returns a fresh read from the identity manager, so the list includes the groups created
		// above.
		return identityManager.getAllGroups();
	}

	@Override
	public Group merge(Group groupToMerge, EntityManager entityManager, IdentityManager identityManager) {
		// Source values are copied onto the stored group found by name, so the stored entity keeps
		// its identity.
		Group groupActual = identityManager.getGroupByName(groupToMerge.getName());
		PropertyDescriptor[] propertyDescriptors = PropertyUtils.getPropertyDescriptors(groupActual);

		for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
			try {

				
				if (propertyDescriptor.getReadMethod() == null) {
					continue;
				} else if(propertyDescriptor.getReadMethod().getAnnotation(Transient.class) != null) {
					continue;
				}

				Object newValue = propertyDescriptor.getReadMethod().invoke(groupToMerge);
				
				
				// A null source value never overwrites a stored one, so an attribute absent in the
				// directory keeps its stored value.
				if(newValue == null)
				{
					continue;
				}

				if(propertyDescriptor.getWriteMethod() == null)
				{
					continue;
				}
				else
				{
					
					// Membership collections are not copied over
					if(newValue instanceof Collection)
					{
						if(GenericHelper.getGenericClass((Collection) newValue) != null)
						{
							 if(Membership.class.isAssignableFrom(GenericHelper.getGenericClass((Collection) newValue)))
							{
								 continue;
							}
						}
					}
					
					
					propertyDescriptor.getWriteMethod().invoke(groupActual, newValue);
					
				}	



			}catch (IllegalArgumentException e) {
				logger.error(e);
			} catch (IllegalAccessException e) {
				logger.error(e);
			} catch (InvocationTargetException e) {
				logger.error(e);
			}
		}
		// These run after the copy, so a copied value cannot leave the group archived or under
		// another parent.
		groupActual.setArchive(false);
		groupActual.setParent(identityManager.getCurrentClient());
		
		entityManager.merge(groupActual);

		return groupActual;
	}

	@Override
	public Group remove(Group entityToRemove, EntityManager entityManager, IdentityManager identityManager) {
		// Only marks the entity archived and clears its client; nothing is sent to the
		// EntityManager here.
		entityToRemove.setArchive(true);
		entityToRemove.setParent(null);
		return entityToRemove;
	}




}
