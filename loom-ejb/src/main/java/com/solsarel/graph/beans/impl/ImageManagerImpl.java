package com.solsarel.graph.beans.impl;

import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.graph.beans.GraphManager;
import com.solsarel.graph.beans.ImageManager;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * This class represents Implementation level of ImageManager.
 * 
 * @see ImageManager
 */
@Stateless
@SecurityDomain("loom")
public class ImageManagerImpl implements ImageManager {

	/** The logger. */
	private Log logger = LogFactory.getLog(getClass());

	/** The graph manager. */
	@EJB
	GraphManager graphManager;

	/**
	 * Injected by the container alongside the graph manager; nothing in this bean reads it yet, so
	 * removing it changes only the deployment dependencies.
	 */
	@EJB
	private NodeManager nodeManager;

	/** The session context. */
	@Resource
	private SessionContext sessionContext;

	/** The entity manager. */
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

}
