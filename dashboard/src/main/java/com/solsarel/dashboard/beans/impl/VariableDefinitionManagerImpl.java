/*
 * Exposes a SOAP web service, open only to the "duser" role, that saves, deletes, lists and
 * bulk-synchronises variable definitions belonging to the client that IdentityManager reports as
 * current. Each method reaches the database through the container-injected EntityManager.
 * Ownership is checked by comparing the current client with the entity's client. Two private
 * helpers copy fields between entity and DTO in each direction. The bulk update matches incoming
 * DTOs to stored definitions by name, then removes stored definitions that found no match,
 * flushes, and finally creates the remaining DTOs through saveVariableDefinition.
 */
package com.solsarel.dashboard.beans.impl;

import com.solsarel.dashboard.beans.VariableDefinitionManager;
import com.solsarel.dashboard.dto.VariableDefinitionDTO;
import com.solsarel.dashboard.entities.VariableDefinition;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.EntityHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * Manages the variable definitions of the current client.
 */
@DeclareRoles({ "duser" })
@RolesAllowed({ "duser" })
@WebService(name = "VariableDefinitionManager", targetNamespace = "http://www.vendor.example/VariableDefinitionManager", portName = "VariableDefinitionManagerSOAP")
@Stateless
@SecurityDomain("loom")
public class VariableDefinitionManagerImpl implements VariableDefinitionManager {
	
	private Log logger = LogFactory.getLog(getClass());
	@PersistenceContext(unitName="../loom-ejb.jar#dooris-portal")
	private EntityManager entityManager;
	@EJB
	private IdentityManager identityManager;
	
	/**
	 * Saves a variable definition 
	 * Creates a new one or updates it
	 */
	@Override
	public long saveVariableDefinition(VariableDefinitionDTO dto) {
		// The DTO id decides between create and update: if no row has that id, find returns null
		// and a new entity is built.
		VariableDefinition variableDefinition = entityManager.find(VariableDefinition.class, dto.getId());
		// Ownership is checked before anything changes, so an id belonging to another client
		// raises SecurityException instead of being treated as new.
		if (variableDefinition != null && !isOwnedByCurrentClient(variableDefinition)) {
			throw new SecurityException("VariableDefinition not accessible");
		}
		if (variableDefinition == null) {
			logger.info("Create a new VariableDefinition");
			variableDefinition = EntityHelper.createBasicEntity(VariableDefinition.class, 
					dto.getName(), identityManager, logger);
		} else {
			logger.info("Update existing VariableDefinition");
			// Only the update path refreshes the modification timestamp.
			variableDefinition.setLastModificationTimeStamp(Calendar.getInstance());
		}
		// Both paths copy the same four fields from the DTO; the DTO id is never written, so the
		// returned id is the entity's own.
		this.updateVariableDefinition(variableDefinition, dto);
		entityManager.persist(variableDefinition);
		return variableDefinition.getId();
	}
	
	/**
	 * Deletes a variable definition 
	 */
	@Override
	public void deleteVariableDefinition(long id) {
		// A missing definition and one owned by another client are handled alike: nothing is
		// removed, no exception is thrown, and both log "not found".
		VariableDefinition variableDefinition = entityManager.find(VariableDefinition.class, id);
		if (variableDefinition != null && isOwnedByCurrentClient(variableDefinition)) {
			entityManager.remove(variableDefinition);
			logger.info("VariableDefinition deleted");
		} else {
			logger.info("VariableDefinition not found");
		}
	}

	/**
	 * Gets all variable definitions
	 */
	@Override
	public List<VariableDefinitionDTO> getAllVariableDefinitions() {
		// The named query is bound to the current client, so only that client's definitions are
		// converted, each into a fresh DTO.
		List<VariableDefinition> variableDefinitions = (List<VariableDefinition>)entityManager.createNamedQuery("vardef.all")
				.setParameter("client", identityManager.getCurrentClient()).getResultList();
		List<VariableDefinitionDTO> result = new ArrayList<VariableDefinitionDTO>();
		for (VariableDefinition one : variableDefinitions) {
			VariableDefinitionDTO dto = new VariableDefinitionDTO();
			this.updateVariableDefinitionDTO(one, dto);
			result.add(dto);
		}
		logger.info("Got " + result.size() + " VariableDefinition instances");
		return result;
	}

	private boolean isOwnedByCurrentClient(VariableDefinition vd) {
		return identityManager.getCurrentClient().equals(vd.getClient());
	}

	// Copies name, query, result type and single-result flag; the id and client of the entity stay
	// unchanged.
	private void updateVariableDefinition(VariableDefinition vd, VariableDefinitionDTO dto) {
		vd.setName(dto.getName());
		vd.setQuery(dto.getQuery());
		vd.setResultType(dto.getResultType());
		vd.setSingleResult(dto.isSingleResult());
	}
	
	// Unlike the reverse copy, this one includes the id, so a client can send the DTO back to
	// saveVariableDefinition to update that row.
	private void updateVariableDefinitionDTO(VariableDefinition vd, VariableDefinitionDTO dto) {
		dto.setName(vd.getName());
		dto.setId(vd.getId());
		dto.setQuery(vd.getQuery());
		dto.setResultType(vd.getResultType());
		dto.setSingleResult(vd.getSingleResult());
	}

	@Override
	public void update(List<VariableDefinitionDTO> varDefs) {
		// Shallow copy of the caller's list, so matched DTOs can be removed without touching the
		// input; whatever is left afterwards gets created.
		List<VariableDefinitionDTO> copyList = new ArrayList<VariableDefinitionDTO>();
		for (VariableDefinitionDTO one : varDefs) {
			copyList.add(one);
		}
		List<VariableDefinition> variableDefinitions = (List<VariableDefinition>)entityManager.createNamedQuery("vardef.all")
				.setParameter("client", identityManager.getCurrentClient()).getResultList();
		// Starts out holding every stored definition; matched ones are removed, leaving exactly
		// those to delete.
		List<VariableDefinition> copyVariableDefinitions = new ArrayList<VariableDefinition>();
		for (VariableDefinition one : variableDefinitions) {
			copyVariableDefinitions.add(one);
		}
		Collections.copy(copyVariableDefinitions, variableDefinitions);
		// update existing var defs and delete the others
		for (VariableDefinition one : variableDefinitions) {
			// The first remaining DTO whose name equals the stored definition's name wins.
			// Example: stored {A, B} and input {B, C} update B, delete A and create C.
			VariableDefinitionDTO vd = null;
			Iterator<VariableDefinitionDTO> iter = copyList.iterator();
			while (vd == null && iter.hasNext()) {
				VariableDefinitionDTO inner = iter.next();
				if (inner.getName().equals(one.getName()))
					vd = inner;
			}
			if (vd != null) {
				// The name is not copied because it already matches; the id stays the stored one.
				one.setQuery(vd.getQuery());
				one.setResultType(vd.getResultType());
				one.setSingleResult(vd.isSingleResult());
				// Removing the matched DTO keeps it out of the creation loop, and a second DTO
				// with the same name can still match another stored definition of that name.
				copyList.remove(vd);
				logger.info("Removed from copylist: " + vd.getName());
				logger.info("Copylist size: " + copyList.size());
				copyVariableDefinitions.remove(one);
			}				
		}
		logger.info("copyVariableDefinitions size: " + copyVariableDefinitions.size());
		for (VariableDefinition one : copyVariableDefinitions) {
			entityManager.remove(one);
		}
		// Writes the removals and updates to the database before any new definitions are saved.
		entityManager.flush();
		// create the rest
		int createdCount = 0;
		logger.info("Copylist size XXX: " + copyList.size());
		for (VariableDefinitionDTO one : copyList) {
			// Each leftover goes through the id lookup in saveVariableDefinition, so a DTO
			// carrying the id of an existing definition updates that row instead of creating one,
			// and an id owned by another client raises SecurityException.
			this.saveVariableDefinition(one);
			createdCount++;
			logger.info("Created: " + one.getName());
		}
		logger.info("Created " + createdCount + " var defs");
	}
	
}
