/*
 * Stateless session bean that creates, lists and looks up DemoEntity rows through the injected
 * entity manager. It is also declared as a web service in the loom security domain, but each
 * method is excluded from it, so only local callers reach them.
 */
package com.solsarel.demo.beans.impl;

import com.solsarel.demo.beans.DemoManager;
import com.solsarel.demo.entities.DemoEntity;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.query.QueryHelper;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@WebService(name = "DemoManager", targetNamespace = "http://www.company.example/DemoManager",portName="DemoManagerSOAP")
@SecurityDomain("loom")
public class DemoManagerImpl
	implements DemoManager
{
	private Log logger = LogFactory.getLog(getClass());

	@EJB
	private IdentityManager identityManager;

	@Resource
	private WebServiceContext wsContext;

	@Resource
	private SessionContext sessionContext;

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@Override
	@WebMethod(exclude = true)
	public DemoEntity createDemoEntity()
	{
		// EntityHelper fills the basic entity fields using the identity manager; the entity is
		// persisted in the caller's transaction and returned still managed.
		DemoEntity demoEntity = EntityHelper.createBasicEntity(DemoEntity.class, "new DemoEntity", this.identityManager, logger);
		this.entityManager.persist(demoEntity);
		return demoEntity;
	}

	@Override
	@WebMethod(exclude = true)

	public List<DemoEntity> getDemoEntities()
	{
		List<DemoEntity> list = null;
		// Selects every DemoEntity with an empty parameter map; getResultList gives an empty list
		// when there are no rows.
		Query query = QueryHelper.createQuery("select o from " + DemoEntity.class.getName() + " o ", new HashMap(), this);
		list = query.getResultList();
		return list;
	}

	@Override
	@WebMethod(exclude = true)
	public DemoEntity getDemoEntityById(Long idEntityGot)
	{
		// Returns null when no row has that id.
		return entityManager.find(DemoEntity.class, idEntityGot);
	}

}
