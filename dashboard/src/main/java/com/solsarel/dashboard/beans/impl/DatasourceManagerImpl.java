/*
 * Manages the current client's datasource definitions through a stateless bean restricted to the
 * duser role and also published as a SOAP web service. Listing loads every definition for the
 * current client and puts the "T!M" and "Common DS" entries first, creating and persisting either
 * one when it is missing. Updating modifies existing definitions owned by the caller or creates
 * new ones, with fields copied through fromDTO. Removal also checks ownership. Passwords are
 * encoded on write and decoded on read.
 */
package com.solsarel.dashboard.beans.impl;

import com.solsarel.dashboard.beans.DatasourceManager;
import com.solsarel.dashboard.dto.DatasourceDefinitionDTO;
import com.solsarel.dashboard.entities.DatasourceDefinition;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.security.EncryptionHelper;
import com.solsarel.util.EntityHelper;

import java.util.ArrayList;
import java.util.Calendar;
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
import org.picketbox.datasource.security.TimSecureIdentityLoginModule;

@SecurityDomain("loom")
@DeclareRoles("duser")
@RolesAllowed({"duser"})
@Stateless
@WebService(name = "DatasourceManager",
	targetNamespace = "http://www.vendor.example/DatasourceManager",
	portName = "DatasourceManagerSOAP")
public class DatasourceManagerImpl implements DatasourceManager {

	private Log logger = LogFactory.getLog(getClass());

	@PersistenceContext(unitName = "../loom-ejb.jar#dooris-portal")
	private EntityManager entityManager;

	@EJB
	private IdentityManager identityManager;
	
	@Override
	public List<DatasourceDefinitionDTO> getDatasources() {

		List<DatasourceDefinition> dsList = entityManager.createNamedQuery("ds.get.all")
				.setParameter("client", identityManager.getCurrentClient())
				.getResultList();
		
		List<DatasourceDefinitionDTO> res = new ArrayList<DatasourceDefinitionDTO>();
		
		DatasourceDefinition commonDS = null;
		DatasourceDefinition timDS = null;
		
		// Names are compared case-insensitively. If several rows match a reserved name, only the
		// last one is kept and the earlier ones are left out of the result.
		for(DatasourceDefinition one: dsList) {
			
			// We should have Common DS on top of list
			if(one.getName().equalsIgnoreCase("Common DS")) {
				commonDS = one;
			}
			
			// We should have T!M on top of list
			else if(one.getName().equalsIgnoreCase("T!M")) {
				timDS = one;
			}
			
			else {
				res.add(toDTO(one));
			}
		}
		
		// Creating the missing reserved entry here means a read call can write to the database.
		if(commonDS == null) {
			commonDS = EntityHelper.createBasicEntity(DatasourceDefinition.class, "Common DS", identityManager, logger);
			entityManager.persist(commonDS);
		}
		
		res.add(0, toDTO(commonDS));

		if(timDS == null) {
			timDS = EntityHelper.createBasicEntity(DatasourceDefinition.class, "T!M", identityManager, logger);
			entityManager.persist(timDS);
		}
		
		// Inserting at index 0 twice leaves "T!M" first and "Common DS" second, followed by the
		// other definitions in query order.
		res.add(0, toDTO(timDS));
		
		// The count is the number of rows the query returned, so it excludes any reserved entries
		// created above.
		logger.debug("Found " + dsList.size() + " datasources");
		
		return res;
	}

	@Override
	public void updateDatasources(List<DatasourceDefinitionDTO> dtos) {
		for(DatasourceDefinitionDTO one: dtos) {
			
			// An id above zero means an existing row; zero or a negative id creates a new
			// definition.
			if(one.getId() > 0) {
				
				DatasourceDefinition ds = entityManager.find(DatasourceDefinition.class, one.getId());
				
				// A missing id and a row belonging to another client are handled alike: logged as
				// not found and skipped without any error reaching the caller.
				if(!isOwnedByCurrentClient(ds)) {
					logger.info("Datasource not found, id =" + one.getId());
					continue;
				}
				
				// The entity returned by find is managed, so these changes are written through the
				// persistence context without an explicit merge.
				fromDTO(ds, one);
			}
			else {
				
				// fromDTO then sets the name and all other fields before the entity is persisted.
				DatasourceDefinition ds = EntityHelper.createBasicEntity(DatasourceDefinition.class, "", identityManager, logger);

				fromDTO(ds, one);
			
				entityManager.persist(ds);
			}
		}
		
		logger.debug("Datasources updated");
	}

	private boolean isOwnedByCurrentClient(DatasourceDefinition ds) {
		return ds != null && identityManager.getCurrentClient().equals(ds.getClient());
	}

	private void fromDTO(DatasourceDefinition ds, DatasourceDefinitionDTO dto) {
		ds.setName(dto.getName());
		ds.setConnectionUrl(dto.getConnectionUrl());
		ds.setUsername(dto.getUsername());
		// The password is written through TimSecureIdentityLoginModule.encodeString and read back
		// through EncryptionHelper.decode in toDTO, so the two encodings must stay compatible.
		ds.setPassword(TimSecureIdentityLoginModule.encodeString( dto.getPassword()));
		// Every create and update stamps the current time and user.
		ds.setLastModificationTimeStamp(Calendar.getInstance());
		ds.setLastModificationUser(identityManager.getCurrentUser());
	}

	private DatasourceDefinitionDTO toDTO(DatasourceDefinition ds) {
		DatasourceDefinitionDTO dto = new DatasourceDefinitionDTO();
		dto.setId(ds.getId());
		dto.setName(ds.getName());
		dto.setConnectionUrl(ds.getConnectionUrl());
		
		dto.setPassword(EncryptionHelper.decode(ds.getPassword()));
		
		dto.setUsername(ds.getUsername());
		return dto;
	}

	@Override
	public void removeDatasource(long id) {
		DatasourceDefinition ds = entityManager.find(DatasourceDefinition.class, id);
		
		// The null check inside isOwnedByCurrentClient is what makes the name lookup in the log
		// line below safe to run.
		if(isOwnedByCurrentClient(ds)) {
			entityManager.remove(ds);
			logger.info("Datasource '" + ds.getName() + "' was removed");
		}
		else {
			logger.info("Datasource not found, id =" + id);
		}
	}
}
