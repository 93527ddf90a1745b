package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.CPMManager;
import com.solsarel.bpm.beans.CPMManagerAsync;

import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * Serves as asynchronous precursor for {@link CPMManager}, so that the caller
 * returns immediately while the CPM calculation runs.
 * 
 */
@Stateless
@Local
@SecurityDomain("loom")
public class CPMManagerAsyncImpl implements CPMManagerAsync {

	private Log logger = LogFactory.getLog(getClass());
	
	@Resource private EJBContext ejbContext;

	@EJB
	private CPMManager cpmManager;

	/**
	 * Runs CPMManager.calculateCPM() with the given parameter as an async call
	 * to prevent a synch block.
	 * 
	 * @param piId
	 *            : process instance for which the CPM is needed
	 */
	@Override
	@Asynchronous
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void calculateCPM(Long piId) {
		logger.info("Calling async CPMManager in async way");
		cpmManager.calculateCPM(piId);
		logger.info("Async CPM has been finished");
	}

}
