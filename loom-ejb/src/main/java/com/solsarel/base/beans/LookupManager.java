package com.solsarel.base.beans;

import com.solsarel.base.entities.Lookup;
import com.solsarel.base.entities.LookupGroup;
import com.solsarel.util.tree.TreeNode;

import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local EJB view for lookups and lookup groups.
 */
@Local
public interface LookupManager {

	/**
	 * Creates a lookup for the given lookup group.
	 * 
	 * @param lookupGroupId
	 *            The lookup group it belongs to.
	 * @return Lookup
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */

	public abstract Lookup createLookupForLookupGroup(Long lookupGroupId);

	/**
	 * Removes an Lookup from the database.
	 * 
	 * @param lookupId
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract void removeLookup(Long lookupId);

	/**
	 * Creates a new lookup group with given properties.
	 * 
	 * @param propertyDescriptor
	 * @return Result
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract LookupGroup createLookupGroup(
			PropertyDescriptor propertyDescriptor);

	/**
	 * Creates a lookup group without a property descriptor.
	 */
	public abstract LookupGroup createLookupGroup();

	/**
	 * Retrives a Lookup with a certain id.
	 * 
	 * @param lookupId
	 * @return Lookup
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract Lookup getLookupById(Long lookupId);

	/**
	 * Retrives a LookupGroup with a certain id.
	 * 
	 * @param lookupGroupId
	 * @return LookupGroup
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract LookupGroup getLookupGroupById(Long lookupGroupId);

	/**
	 * @param lookupGroupId
	 * @return List<Lookup>
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract List<Lookup> getLookupsByLookupGroup(Long lookupGroupId);

	/**
	 * Retrieve all lookupgroups.
	 * 
	 * @return List<LookupGroup>
	 * 
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract List<LookupGroup> getLookupGroups();

	/**
	 * Retrieve all lookupgroups that belong to an entity.
	 * 
	 * @return List<LookupGroup>
	 * 
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract List<LookupGroup> getLookupGroupsByEntity(
			Class entityClass);

	/**
	 * @param lookupGroupId
	 * @return TreeNode
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract TreeNode getLookupTreeByLookupGroup(Long lookupGroupId);

	/**
	 * @param className
	 * @param id
	 * @return TreeNode
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract TreeNode getLookupTree(String className, Long id);

	/**
	 * @param className
	 * @param propertyName
	 * @return List<Lookup>
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract List<Lookup> getLookupsForEntityAndProperty(
			String className, String propertyName);

	/**
	 * @param className
	 * @param propertyName
	 * @return LookupGroup
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract LookupGroup getLookupGroupForEntityAndProperty(
			String className, String propertyName);

	/**
	 * @return Set<PropertyDescriptor>
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */
	public abstract Set<PropertyDescriptor> getAllManagedLookupProperties();

	/**
	 * Creates the lookup groups for the named client and returns them.
	 */
	public abstract List<LookupGroup> createLookupGroupsForClient(
			String clientName);

}
