/*
 * Manages the current client's external views, each a named query with an update interval and a
 * datasource, through a stateless bean restricted to the duser role and published as a SOAP web
 * service. Listing first calls DatasourceManager.getDatasources, which creates the reserved
 * datasource entries if they are absent, then maps every view of the client to a DTO. Updates and
 * removals go through findOwnView, so a view that belongs to another client is treated as not
 * found.
 */
package com.solsarel.dashboard.beans.impl;

import com.solsarel.dashboard.beans.DatasourceManager;
import com.solsarel.dashboard.beans.ExternalViewManager;
import com.solsarel.dashboard.dto.DatasourceDefinitionDTO;
import com.solsarel.dashboard.dto.ExternalViewDTO;
import com.solsarel.dashboard.entities.DatasourceDefinition;
import com.solsarel.dashboard.entities.ExternalView;
import com.solsarel.identity.beans.IdentityManager;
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

@SecurityDomain("loom")
@DeclareRoles("duser")
@RolesAllowed({"duser"})
@Stateless
@WebService(name = "ExternalViewManager",
	targetNamespace = "http://www.vendor.example/ExternalViewManager",
	portName = "ExternalViewManagerSOAP")
public class ExternalViewManagerImpl implements ExternalViewManager {

	private Log logger = LogFactory.getLog(getClass());

	@PersistenceContext(unitName = "../loom-ejb.jar#dooris-portal")
	private EntityManager entityManager;

	@EJB
	private IdentityManager identityManager;
	
	@EJB
	private DatasourceManager datasourceManager;
	
	@Override
	public List<ExternalViewDTO> getExternalViews() {

		// This call persists the reserved datasources when they are missing, so they exist before
		// any view is listed.
		List<DatasourceDefinitionDTO> dsList = datasourceManager.getDatasources();
		dsList.size();
		
		List<ExternalView> evList = entityManager.createNamedQuery("ev.get.all")
				.setParameter("client", identityManager.getCurrentClient())
				.getResultList();
		
		List<ExternalViewDTO> res = new ArrayList<ExternalViewDTO>();
		
		for(ExternalView one: evList) {
			
			res.add(toDTO(one));
		}
		
		logger.debug("Found " + evList.size() + " external views");
		
		return res;
	}

	@Override
	public void updateExternalViews(List<ExternalViewDTO> dtos) {
		for(ExternalViewDTO one: dtos) {
			
			// A positive id updates an existing view; any other id creates a new one.
			if(one.getId() > 0) {
				
				ExternalView ev = findOwnView(one.getId());
				
				// Missing views and views of other clients are logged and skipped, not reported to
				// the caller.
				if(ev == null) {
					logger.info("External view not found, id =" + one.getId());
					continue;
				}
				
				fromDTO(ev, one);
			}
			else {
				
				ExternalView ev = EntityHelper.createBasicEntity(ExternalView.class, "", identityManager, logger);

				fromDTO(ev, one);
			
				entityManager.persist(ev);
			}
		}
		
		logger.debug("External views updated");
	}

	private ExternalView findOwnView(long id) {
		ExternalView ev = entityManager.find(ExternalView.class, id);
		// Returns null both when no row exists and when the row belongs to another client, so
		// callers only need one check.
		return ev != null && identityManager.getCurrentClient().equals(ev.getClient()) ? ev : null;
	}

	private void fromDTO(ExternalView ev, ExternalViewDTO dto) {
		ev.setName(dto.getName());
		ev.setQuery(dto.getQuery());
		ev.setUpdateInterval(dto.getUpdateInterval());
		
		// If no row has this id, find returns null and the view is stored without a datasource.
		DatasourceDefinition ds = entityManager.find(DatasourceDefinition.class, dto.getDsId());
		
		ev.setDatasource(ds);
		ev.setLastModificationTimeStamp(Calendar.getInstance());
		ev.setLastModificationUser(identityManager.getCurrentUser());
	}

	private ExternalViewDTO toDTO(ExternalView ev) {
		ExternalViewDTO dto = new ExternalViewDTO();
		dto.setId(ev.getId());
		dto.setName(ev.getName());
		dto.setQuery(ev.getQuery());
		dto.setUpdateInterval(ev.getUpdateInterval());
		
		if(ev.getDatasource() != null) {
			dto.setDsId(ev.getDatasource().getId());
		}
		else {
			// -1 is the DTO value for a view that has no datasource.
			dto.setDsId(-1L);
		}
		
		return dto;
	}

	@Override
	public void removeExternalView(long id) {
		ExternalView ev = findOwnView(id);
		
		// A null here covers both a missing id and another client's view, as decided in
		// findOwnView.
		if(ev != null) {
			entityManager.remove(ev);
			logger.info("External view '" + ev.getName() + "' was removed");
		}
		else {
			logger.info("External view not found, id =" + id);
		}
	}
}
