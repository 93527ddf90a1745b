/*
 * Stateless EJB, also published as a SOAP web service, that serves model operations through JPA.
 * Creation persists an entity built by EntityHelper, and lookups go through the injected
 * EntityManager or through queries built by QueryHelper. Each business call passes through the two
 * listed interceptors in their declared order, under the named security domain.
 */
package com.solsarel.modeller.beans.impl;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.modeller.beans.ModellerManager;
import com.solsarel.modeller.entities.Model;
import com.solsarel.modeller.entities.ModelElement;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.query.QueryHelper;

import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@WebService(name = "ModellerManager", targetNamespace = "http://www.vendor.example/ModellerManager", portName = "ModellerManagerSOAP")
@Stateless()
@SecurityDomain("loom")
@Interceptors(
{ UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class })
public class ModellerManagerImpl implements ModellerManager
{

	// Logger keyed to the runtime class; it is also handed to EntityHelper when a new model is
	// built.
	private Log logger = LogFactory.getLog(getClass());
	@EJB
	private IdentityManager identityManager;
	@Resource
	private WebServiceContext wsContext;
	@Resource
	private SessionContext sessionContext;
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	/**
	 * @see com.solsarel.modeller.beans.ModellerManager#createModel()
	 */
	@SuppressWarnings("unchecked")
	@WebMethod
	public Model createModel()
	{
		// The helper gets the entity class, a literal label, the identity manager and the logger;
		// persist then makes the returned instance managed, so it is written when the container
		// transaction commits.
		Model model = EntityHelper.createBasicEntity(Model.class, "new model", identityManager, logger);
		entityManager.persist(model);
		return model;
	}

	@SuppressWarnings("unchecked")
	@WebMethod
	public List<ModelElement> getModelElements(final Long idModelGot)
	{
		// Selects every element whose model reference has the given id; an id that no element
		// points to yields an empty list.
		Query query = QueryHelper.createQuery("select o from " + ModelElement.class.getName() + " o where o.model.id = "
				+ idModelGot, this);
		return query.getResultList();
	}

	@SuppressWarnings("unchecked")
	@WebMethod
	public List<Model> getAllModels()
	{
		Query query = QueryHelper.createQuery("select o from " + Model.class.getName() + " o", this);
		return query.getResultList();
	}

	@WebMethod
	public Model getModel(final Long idModelGot)
	{
		// find returns null when no model has this id.
		return entityManager.find(Model.class, idModelGot);
	}

}
