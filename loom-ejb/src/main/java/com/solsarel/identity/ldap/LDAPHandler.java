package com.solsarel.identity.ldap;

import com.solsarel.base.BasicEntity;
import com.solsarel.identity.beans.IdentityManager;

import java.util.List;

import javax.naming.NamingException;
import javax.persistence.EntityManager;

/**
 * An interface, which specifies
 * the contract between different
 * exchanger modules.
 * TIM uses such exchangers in order
 * to get data from different external sources.
 * */
public interface LDAPHandler<T extends BasicEntity> {

	/**
	 * Gets data from source and after merges it with the existing.
	 * */
	public List<T> handle(EntityManager entityManager, IdentityManager identityManager) throws NamingException;
	
	/**
	 * Gets data from source without further merging.
	 * */
	public List<T> getDataFromSource(EntityManager entityManager, IdentityManager identityManager) throws NamingException;
	
	/**
	 * Merges objects in database with the objects in list.
	 * */
	public List<T> merge(List<T> listToMerge, EntityManager entityManager, IdentityManager identityManager) throws NamingException;
	
	/**
	 * Removes object from database.
	 * */
	public T remove(T entityToRemove, EntityManager entityManager, IdentityManager identityManager);
	
	/**
	 * Creates a new entity in database.
	 * */
	public T create(T entityToPersist, EntityManager entityManager, IdentityManager identityManager);
	
	/**
	 * Merges a specific entity with object in ddb.
	 * */
	public T merge(T entityToMerge, EntityManager entityManager, IdentityManager identityManager);
	
	
}
