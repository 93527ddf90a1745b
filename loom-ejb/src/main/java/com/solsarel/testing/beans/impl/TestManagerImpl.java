package com.solsarel.testing.beans.impl;

import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.NoTransitionSelectedException;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.testing.beans.TestManager;
import com.solsarel.testing.util.TestUtil;
import com.solsarel.util.webservice.WSEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * testing class for calling different test methods and s o on
 */
@Provider
@Stateless
@Path("/TestManager")
@Interceptors({LicenseInterceptor.class, LoomInjection.class})
@Produces(MediaType.APPLICATION_JSON)
@TransactionManagement(TransactionManagementType.BEAN)
public class TestManagerImpl implements TestManager {

	// JEE objects, injections and fields

	/** database connection context */
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	// Bean-managed transactions let signalInstances commit after each signalled node, so every
	// step is saved separately.
	@Resource
	private UserTransaction userTransaction;

	/** process instance manager bean injection */
	@EJB
	private ProcessInstanceManager processInstanceManager;

	/** node instance manager bean injection */
	@EJB
	private NodeManager nodeManager;

	/** task instance manager bean injection */
	@EJB
	private TaskManager taskManager;

	// EJB business methods

	/**
	 * create as given instances by calling the processinstance manager
	 */
	@GET
	@Path("/create/{pdId}/{amount}")
	@RolesAllowed({"administrator"})
	@Override
	public void createInstances(@PathParam("pdId") long pdId,
			@PathParam("amount") long amount) {
		// The counter is an int while amount is a long, so an amount above the int range never
		// ends this loop.
		for (int i = 0; i < amount; i++)
			processInstanceManager.createProcessInstance(pdId, new WSEntity(), new WSEntity());
	}

	/**
	 * 
	 * signal the given process instances of given definition to go the way as described.
	 * for example:
	 * 	
	 *   	create_order,create_invoice,send_invoice
	 *  
	 * @param random true if instances and path steps should be chosen at random
	 * @param pdName name of pd with instances to signal
	 * @param path comma separated node names
	 * @throws SystemException 
	 * @throws SecurityException 
	 * @throws IllegalStateException 
	 * @throws NotSupportedException 
	 * @throws HeuristicRollbackException 
	 * @throws HeuristicMixedException 
	 */
	@GET
	@Path("/signal/{random}/{pdName}/{path}")
	@RolesAllowed({"administrator"})
	@Override
	public void signalInstances(@PathParam("random") boolean random, 
			@PathParam("pdName") String pdName,	
			@PathParam("path") String path) throws IllegalStateException, SecurityException, SystemException, HeuristicMixedException, HeuristicRollbackException, NotSupportedException {

		// Commits any open transaction and starts a fresh one before querying.
		handleUserTransaction(true);

		// For example "a,b,c" gives three steps, signalled in order; an empty path gives one empty
		// name that matches no node.
		List<String> nodeNames = Arrays.asList(path.split(","));

		List<Long> nodesToSignal = entityManager.createQuery(
				"select pi.id from " + ProcessInstance.class.getName() 
				+ " pi where pi.processDefinition.name = :pdName")
		.setParameter("pdName", pdName).getResultList();

		// With random set, each instance is skipped with probability depending on TestUtil.
		for (Object pi : nodesToSignal) {

			if(random){
				if(!TestUtil.getRandomBoolean()){
					continue;
				}	
			}

			// Each id comes from the query, so find is expected to return an existing instance.
			ProcessInstance processInstance = entityManager.find(ProcessInstance.class, pi);

			//signal process instances for the given path

			if(processInstance.getEnd() != null){
				//crop further signalling

				continue;
			}

			for (int n = 0; n < nodeNames.size(); n++) {
				Map<String, NodeInstance> nodeInstances = new HashMap<String, NodeInstance>();

				// Reloaded on every step, since the previous commit may have changed the node
				// instances.
				processInstance = entityManager.find(ProcessInstance.class,	pi);
				for (NodeInstance ni : processInstance.getNodeInstances()) {	   
					// Only unfinished node instances with the current step's name are taken; with
					// several matches the last one wins.
					if(ni.getRealEnd() == null && ni.getNode().getName().equals(nodeNames.get(n))){
						nodeInstances.put(ni.getNode().getName(), ni);
					}
				}

				NodeInstance nodeInstance = nodeInstances.get(nodeNames.get(n));
				if(nodeInstance!=null){
					for (TaskInstance taskInstance : nodeInstance.getTaskInstances()) {
						if(taskInstance.isOpen()){
							// Each open task starts with an empty transition cache, so the plain
							// done signal is tried first.
							signalRecursive(n, "",taskInstance.getId(),nodeNames);							
						}	
					}

					//commit before next transaction
					handleUserTransaction(true);
				}

				// With random set, the path may be cut off after any step.
				if(random&&TestUtil.getRandomBoolean())
					break;
			}
		}

		// Final commit without opening a new transaction.
		handleUserTransaction(false);

	}

	/**
	 * signal a taskinstance; if a decision node asks for a transition, the one
	 * leading to the next node name is chosen and collected in the cache
	 *
	 * @param i the i
	 * @param cache the cache
	 * @param taskId the task id
	 * @param nodeNames the node names
	 */
	private void signalRecursive(int i, String cache, long taskId, List<String> nodeNames){
		// A NoTransitionSelectedException wrapped as cause means a decision node needs a
		// transition; all other errors are dropped.
		try {
			if(cache.isEmpty()) {
				// signal task to finish and wait for
				taskManager.setTaskInstanceToDone(taskId);
			}else{
				// signal task to finish
				processInstanceManager
				.setDefaultTransitionByIDAndSetTaskInstanceToDoneTransactional(
						cache, taskId);
			}

		} catch (Exception e) {
			// The exception parameter "nodeInstance-id" names the decision node instance; it must
			// parse as a long.
			if (e.getCause() instanceof NoTransitionSelectedException) {
				long xorId = Long.valueOf(((NoTransitionSelectedException) e
						.getCause()).parameter.get("nodeInstance-id"));
				if (i + 1 >= nodeNames.size()) {
					return;
				}

				for (WSEntity successor : nodeManager
						.getSuccessorTransitionsOrNodeInstancesByNodeInstance(xorId)) {
					// Needs a next node name; at the last path step no transition is chosen.
					if (successor.getPropertyStringValue("name").equals(
							nodeNames.get(i + 1))) {
						// The cache collects "decisionId:transitionId," pairs, for example
						// "12:34,", and is retried with every chosen transition so far.
						signalRecursive(i + 1, cache + xorId + ":"
								+ successor.getPropertyStringValue("id") + ",", taskId, nodeNames);
						break;
					}
				}
			}
		}
	}

	private void handleUserTransaction(boolean createNew) throws IllegalStateException, SecurityException, SystemException, HeuristicMixedException, HeuristicRollbackException, NotSupportedException {

		// Any other status, such as committing or rolled back, is left alone.
		switch (userTransaction.getStatus()) {
		case Status.STATUS_ACTIVE:
			try {
				userTransaction.commit();
				// Re-check after commit: the status should now be no transaction, so a new one is
				// begun if requested.
				handleUserTransaction(createNew);
			} catch (RollbackException e) {
				// can be ignored just leads to a new transaction handling
				handleUserTransaction(createNew);
			}
			break;
		case Status.STATUS_MARKED_ROLLBACK:
			userTransaction.rollback();
			// falls through to begin a new transaction
		case Status.STATUS_NO_TRANSACTION:
			if(createNew)
				userTransaction.begin();
			break;
		}
	}
}
