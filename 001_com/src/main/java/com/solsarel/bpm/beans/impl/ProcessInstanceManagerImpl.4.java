package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.bpm.beans.CPMManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.BPMPropertyInterceptor;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.ContextualSubject;
import com.solsarel.security.ContextualSubjectItem;
import com.solsarel.security.PermissionHelper;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.annotations.ContextualAspect;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.tree.TreeNode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.dto.ProcessInstanceDto;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

@Interceptors({LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class, LoomInjection.class})
@WebService(name="ProcessInstanceManager", targetNamespace="http://www.workflow-vendor.example/ProcessInstanceManager", portName="ProcessInstanceManagerSOAP")
@Stateless @SecurityDomain(value="loom")
public class ProcessInstanceManagerImpl implements ProcessInstanceManager {

	private Log logger = LogFactory.getLog(getClass());
	@EJB private CPMManager cpmManager;
	@EJB private IdentityManager identityManager;

	@PersistenceContext(unitName="dooris-portal") private EntityManager entityManager;
	private JbpmContext jbpmContext;
	@ContextualAspect private ContextualSubject contextualSubject;

	/**
	 * Setzt Prozessvariable und signalisiert processInstance per Transition falls vorhanden
	 * weist ausserdem einen User den Taks auf dem Knoten zu
	 * @param processInstanceIDGot
	 * @param strVariableNameGot
	 * @param strDecision
	 * @param strNodeNameGot
	 * @param transitionNameGot
	 * @param userForTaskAssignment
	 * @return
	 */
	@WebMethod(exclude=true)
	public String setProcessVariableAndSignalProcessInstanceByTransitionNameAssignment(Long processInstanceIDGot, String strVariableNameGot, String strDecision, String strNodeNameGot, String transitionNameGot, User userForTaskAssignment){
		String strReturn = "";

		ProcessInstance processInstance = findProcessInstanceByID(processInstanceIDGot);
		if(processInstance == null){
			strReturn = DefaultConfiguration.getPropertyValue("signal-failed-no-pi-response");
			if (strReturn == null) {strReturn = "processinstance with id "+ processInstanceIDGot + " not found - please contact support";} 
			return strReturn;
		}
		if (processInstance.isArchive()) {
			strReturn = DefaultConfiguration.getPropertyValue("signal-failed-pi-ended-response");
			if (strReturn == null) {strReturn = "processinstance with id "+ processInstanceIDGot + " already ended or archived - no signal done";} 
			return strReturn;
		}
		
		Token token = getTokenForNode(processInstance.getRootToken(),strNodeNameGot);		

		logger.warn("setProcessVariableAndSignalProcessInstanceByTransitionName setting " + strVariableNameGot + " to " + strDecision + " on token " + processInstance.getRootToken().getId());
		ContextInstance context = processInstance.getContextInstance();
		context.setVariable(strVariableNameGot, strDecision);
		
		String cleanNodeName = strNodeNameGot.toLowerCase().replaceAll("[^A-Za-z0-9]", "_");
		String cleanDefinitionName = processInstance.getProcessDefinition().getName().toLowerCase().replaceAll("[^A-Za-z0-9]", "-");		
		try {
			if (transitionNameGot != null && !transitionNameGot.equalsIgnoreCase("")) {				
				Query query = entityManager.createQuery("select tr from " + Transition.class.getName() + " as tr where tr.name = :name and tr.from = :fromnode");
				query.setParameter("fromnode", token.getNode());
				query.setParameter("name", transitionNameGot);
				Transition singleTransition =  (Transition) query.getSingleResult();
				TaskManager taskManager = SessionBeanHelper.getManagerBean(jbpmContext.getCurrentSessionBean(), TaskManager.class);
				//Hier bei der Transition aus allen Tasks und Swimlane - Instances die Assignments suchen
				Set<NodeInstance> nodes = singleTransition.getFrom().getNodeInstances();
				logger.info("Setting " + userForTaskAssignment + " on tasks");
				for (NodeInstance node : nodes) {
					List<TaskInstance> tasks = taskManager.findOpenTaskInstancesByNodeInstanceID(node.getId());
					for (TaskInstance task : tasks) {
						taskManager.assigneActorWithoutMail(task, userForTaskAssignment, true);
					SwimlaneInstance swimlaneInstance = task.getSwimlaneInstance();
					if (swimlaneInstance != null) 
						taskManager.assigneActorWithoutMail(swimlaneInstance, userForTaskAssignment, false);					
					}
				}
				
				token.signal(singleTransition, jbpmContext);				
			}
			else {
				logger.debug("Instance will be signalled without transition name");
				token.signal(jbpmContext);
			}
		}
		catch (NullPointerException e) { //in ordnung / bereits beantwortet
						
			Map<String, String> executionVariables = VariablesHelper.fillVariablesMap(processInstance);
						
			logger.debug("Looking for Systemproperty: signal-failed-response-" + cleanDefinitionName + "-" + cleanNodeName);
			strReturn = DefaultConfiguration.getPropertyValue("signal-failed-response-" + cleanDefinitionName + "-" + cleanNodeName);	
			if (strReturn == null) {
				logger.info("Looking for Systemproperty: signal-failed-response-" + cleanDefinitionName);
				strReturn = DefaultConfiguration.getPropertyValue("signal-failed-response-" + cleanDefinitionName);
			}
			
			if (strReturn == null) {
				logger.info("Looking for Systemproperty: signal-failed-response");
				strReturn = DefaultConfiguration.getPropertyValue("signal-failed-response");
			}
			if (strReturn == null) {
				logger.info("not found - using Default");
				strReturn = "Die Anfrage " + processInstance.getName() + " wurde bereits durch Ablauf der Frist oder durch eine Entscheidung beendet.";
			}
			
			strReturn = VariablesHelper.replaceVariablesFromProperties(strReturn, context, executionVariables);
			
			return strReturn;
		}		
		
		Map<String, String> executionVariables = VariablesHelper.fillVariablesMap(processInstance);
		executionVariables.put("${nodeInstance}", cleanNodeName);
		
		strReturn = DefaultConfiguration.getPropertyValueByPath(new String[]{"signal-succeed-response", cleanDefinitionName, cleanNodeName});

		if (strReturn == null) {
			logger.info("not found - using Default");
			strReturn = "Ihre Entscheidung zur Anfrage " + cleanDefinitionName + " / " + processInstance.getName() + " / " + cleanNodeName + " wurde erfolgreich weitergeleitet.";				  
		}
		
		strReturn = VariablesHelper.replaceVariablesFromProperties(strReturn, context, executionVariables);
		
		return strReturn;
	}
	
	@Override
	@WebMethod(exclude=true)
	public String signalProcessInstanceByProcessVariable(String strVariableNameGot, String strVariableValueGot) {
		Query query = entityManager.createQuery("SELECT token FROM " + VariableInstance.class.getName() + " o WHERE o.name = :name AND STRINGVALUE_ = :strVal");
		query.setParameter("name", strVariableNameGot);
		query.setParameter("strVal", strVariableValueGot);
		Token token = (Token) query.getSingleResult();

		ProcessInstance processInstance = token.getProcessInstance();
		if (processInstance.isArchive()) {
			String strReturn = DefaultConfiguration.getPropertyValue("signal-failed-pi-ended-response");
			if (strReturn == null) {strReturn = "processinstance with id "+ processInstance.getId() + " already ended or archived - no signal done";} 
			return strReturn;
		}
		token.signal(jbpmContext);
		return "Processinstance signalled to " + token.getNodeInstance().getName();
	}
	
	/**
	 * Signalisiert Prozessinstant per Transition und liefert Node zurueck 
	 * @param processInstanceIDGot
	 * @param transitionNameGot
	 * @return
	 */
	@Override
	public Node signalProcessInstanceByIdAndTransitionName(Long processInstanceIDGot, String transitionNameGot){
		ProcessInstance processInstance = findProcessInstanceByID(processInstanceIDGot);
		signalProcessInstanceByTransitionName(processInstanceIDGot, processInstance.getRootToken().getNode().getName(), transitionNameGot);

		return processInstance.getRootToken().getNode();
	}
 
	/**
	 * Signalisiert den Prozessinstance an einer bestimmten Transition
	 * @param processInstanceIDGot
	 * @param strNodeNameGot
	 * @param transitionNameGot
	 */
	@Override
	@WebMethod
	public TreeNode signalProcessInstanceByTransitionName(Long processInstanceIDGot, String strNodeNameGot, String transitionNameGot){
		TreeNode pathOfExecution = null;
		ProcessInstance processInstance = findProcessInstanceByID(processInstanceIDGot);
		if (processInstance == null) {
			String strReturn = DefaultConfiguration.getPropertyValue("signal-failed-no-pi-response");
			if (strReturn == null) {strReturn = "processinstance with id "+ processInstanceIDGot + " not found - please contact support";} 
			throw new LoomException(strReturn); 
		}

		if (processInstance.isArchive() || processInstance.hasEnded()) {		
			String strReturn = DefaultConfiguration.getPropertyValue("signal-failed-pi-ended-response");
			if (strReturn == null) {strReturn = "processinstance with id "+ processInstanceIDGot + " already ended or archived - no signal done";} 
			throw new LoomException(strReturn); 
		}

		Token token = getTokenForNode(processInstance.getRootToken(),strNodeNameGot);		
		
		if (transitionNameGot != null && !transitionNameGot.equalsIgnoreCase("")) {
			Query query = entityManager.createQuery("select tr from " + Transition.class.getName() + " as tr where tr.name = :name and tr.from = :fromnode");
			query.setParameter("fromnode", token.getNode());
			query.setParameter("name", transitionNameGot);
			Transition singleTransition =  (Transition) query.getSingleResult();
			token.signal(singleTransition, jbpmContext);
			
		}else{
			token.signal(jbpmContext);	
		}
		
		pathOfExecution = getTokenRekursive(processInstance.getRootToken());
		return pathOfExecution;	
	}
	
	/**
	 * Returned Aktive Prozessinstanzen
	 * @param strProcessDefinitionNameGot
	 * @return
	 */
	@Override
	@Interceptors(BPMPropertyInterceptor.class)
	@WebMethod
	@SuppressWarnings("unchecked")
	public List<ProcessInstance> findActiveProcessInstancesByProcessDefinitionName(String strProcessDefinitionNameGot){
		Client client = identityManager.getCurrentClient();	
		Map<String, Object> queryParameters = new HashMap<String, Object>();
		queryParameters.put("pdName", strProcessDefinitionNameGot);
		queryParameters.put("clientGot", client);
		Query query = QueryHelper.createQuery("select o from " + ProcessInstance.class.getName() + " o where o.end is null AND o.processDefinition.name = :pdName and o.client = :clientGot", queryParameters, this);
		List <ProcessInstance>lPIReturn = (List<ProcessInstance>)query.getResultList();
		return lPIReturn;
	}
	/**
	 * Returned Aktive Prozessinstanzen, welche jedoch nicht bereits abgelegt sind
	 * @param strProcessDefinitionNameGot
	 * @return
	 */
	@Interceptors(BPMPropertyInterceptor.class)	
	@WebMethod(exclude=true)
	@SuppressWarnings("unchecked")
	public List<ProcessInstance> findActiveNotArchivedProcessInstancesByProcessDefinitionName(String strProcessDefinitionNameGot){
		Client client = identityManager.getCurrentClient();	
		Map<String, Object> queryParameters = new HashMap<String, Object>();
		queryParameters.put("pdName", strProcessDefinitionNameGot);
		queryParameters.put("clientGot", client);
		Query query = QueryHelper.createQuery("select o from " + ProcessInstance.class.getName() + " o where o.end is null AND o.archive = false AND o.processDefinition.name = :pdName and o.client = :clientGot", queryParameters, this);		
		List <ProcessInstance>lPIReturn = (List<ProcessInstance>)query.getResultList();
		return lPIReturn;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	@WebMethod
	public List<Node> getPredecessorsByNodeID(Long loomNodeIDGot) {
		ArrayList<Node> predecessors = new ArrayList<Node>();
		Node node = (Node)entityManager.find(Node.class, loomNodeIDGot);
		if(node != null) {
			Iterator arrivingTransitions = node.getArrivingTransitions().iterator();

			while(arrivingTransitions.hasNext()) {
				Node nextNode = ((Transition)arrivingTransitions.next()).getFrom();
				Fork fork = null;
				Join join = null;
				try {
					fork = (Fork)entityManager.find(Fork.class, nextNode.getId());
				} catch(EntityNotFoundException e) {
					logger.warn("kein fork-node");
				}

				try {
					join = (Join)entityManager.find(Join.class, nextNode.getId());
				} catch(EntityNotFoundException e) {
					logger.warn("kein join-node");
				}

				// Fork- und Join-Knoten werden uebersprungen, deren Vorgaenger zaehlen
				if(fork == null && join == null) {
					predecessors.add(nextNode);
				} else {
					predecessors.addAll(getPredecessorsByNodeID(nextNode.getId()));
				}
			}
		}

		return predecessors;
	}

	@Override
	@SuppressWarnings("unchecked")
	@WebMethod
	public List<Node> getSuccessorsByNodeID(Long loomNodeIDGot) {
		ArrayList<Node> successors = new ArrayList<Node>();
		Node node = (Node)entityManager.find(Node.class, loomNodeIDGot);
		if(node != null) {
			Iterator leavingTransitions = node.getLeavingTransitions().iterator();

			while(leavingTransitions.hasNext()) {
				Node nextNode = ((Transition)leavingTransitions.next()).getTo();
				Fork fork = null;
				Join join = null;
				try {
					fork = (Fork)entityManager.find(Fork.class, nextNode.getId());
				} catch(EntityNotFoundException e) {
					logger.warn("kein fork-node");
				}

				try {
					join = (Join)entityManager.find(Join.class, nextNode.getId());
				} catch(EntityNotFoundException e) {
					logger.warn("kein join-node");
				}

				// Fork- und Join-Knoten werden uebersprungen, deren Nachfolger zaehlen
				if(fork == null && join == null) {
					successors.add(nextNode);
				} else {
					successors.addAll(getSuccessorsByNodeID(nextNode.getId()));
				}
			}
		}

		return successors;
	}

	/**
	 * Erzeuge Permissions für ctxRole = 'participant' und 'starter'
	 * @param processDefinitionGot
	 * @param processInstanceGot
	 */
	private void createContextRolePermissions(ProcessDefinition processDefinitionGot, ProcessInstance processInstanceGot) {
		List<Identity> starterCRPIdentities = new ArrayList<Identity>();
		
		Map<Long, Identity> iMap = new HashMap<Long, Identity>();
		if(processInstanceGot.getCreationUser() != null) { //Processinstance User als Participant
			iMap.put(processInstanceGot.getCreationUser().getId(), processInstanceGot.getCreationUser());
			
			starterCRPIdentities.add(processInstanceGot.getCreationUser());
		} else {
			logger.info("Creation User is not set to Process");
		}
		
		if(processInstanceGot.getCreationGroup() != null) { //Processinstance Group als Participant
			iMap.put(processInstanceGot.getCreationGroup().getId(), processInstanceGot.getCreationGroup());
			
			starterCRPIdentities.add(processInstanceGot.getCreationGroup());
		} else {
			logger.info("Creation Group is not set to Process");
		}
		// participants
		List<ContextRolePermission> existingCrps = getExistingCRPsForRoleAndContext("participant", ProcessInstance.class.getSimpleName(), processInstanceGot.getId());
		for (ContextRolePermission one : existingCrps) {
			iMap.put(one.getIdentity().getId(), null);
		}
		for (Identity identity : iMap.values()) {
			if (identity!= null && !(identity instanceof Client)) {
				ContextRolePermission crp = PermissionHelper.createContextRolePermission("participant",
						ProcessInstance.class.getSimpleName(), processInstanceGot.getId(), identity,
						identityManager.getCurrentUser(),
						identityManager.getCurrentClient(), logger);
				entityManager.persist(crp);
			}
			
		}
		
		// starters
		Client client = identityManager.getCurrentClient();
		for (Identity starterIdentity : starterCRPIdentities) {
			ContextRolePermission starterCrp = PermissionHelper.createContextRolePermission("starter",
					ProcessInstance.class.getSimpleName(), processInstanceGot.getId(), starterIdentity,
					identityManager.getCurrentUser(),
					client, logger);
			entityManager.persist(starterCrp);
		}
	}
	
	/**
	 * Holt die Teilnhemer einer Prozessinstanz
	 * @param idProcessInstanceGot
	 * @return
	 */
	@Override
	@WebMethod
	@SuppressWarnings("unchecked")
	public List<User> getProcessParticipants(Long idProcessInstanceGot) {
		Set<User> participants = new HashSet<User>();
		
		// get original actors
		Query query = QueryHelper.createQuery("select o.actor from " 
				+ TaskInstance.class.getName() 
				+ " o where o.processInstance.id = "+idProcessInstanceGot , new HashMap<String, Object>(), this);
 
		participants.addAll(query.getResultList());
		
		// get new actors
		query = QueryHelper.createQuery("select m.user from " + Membership.class.getName() + " m , " 
				+ TaskInstance.class.getName() 
				+ " ti where m.parent = ti.pooledActor and  ti.processInstance.id="+idProcessInstanceGot , new HashMap<String, Object>(), this);
		
		participants.addAll(query.getResultList());
		
		//get original swimlane-actors

		query = QueryHelper.createQuery("select o.actor from " 
				+ SwimlaneInstance.class.getName() 
				+ " o where o.processInstance.id = "+idProcessInstanceGot , new HashMap<String, Object>(), this);
 
		participants.addAll(query.getResultList());
		
		// get new swimlane-actors
		query = QueryHelper.createQuery("select m.user from " + Membership.class.getName() + " m , " 
				+ SwimlaneInstance.class.getName() 
				+ " si where m.parent = si.pooledActor and  si.processInstance.id="+idProcessInstanceGot , new HashMap<String, Object>(), this);
		
		participants.addAll(query.getResultList());
		

		
		return new ArrayList<User>(participants);
	}
	
	@Override
	@WebMethod
	public void resetProcessParticipantPermissions(Long idProcessInstanceGot){
	}
	

	@Override
	@WebMethod
	public Calendar calculateCPM(Long idProcessInstanceGot) {
		cpmManager.calculateCPM(idProcessInstanceGot);
		return null;
	}
	
	/**	
	 * Es wird der aktuell schlechteste Status dieser ProcessInstance errechnet
	 * Die Methode sollte Transactional ausgefuehrt werden
	 * @param processInstanceIDGot
	 * @return
	 */
	@Override
	@WebMethod
	public ProcessInstance recalculateEscalationStatus(Long processInstanceIDGot) {
		ProcessInstance processInstanceGot = (ProcessInstance) entityManager.find(ProcessInstance.class, processInstanceIDGot);
		
		//ist die pi beendet?
		if (processInstanceGot.hasEnded()) {
			processInstanceGot.setEscalationStatus(0);
		}
		else {
			//SEZ ueberschritten
			Query query = entityManager.createQuery("select count(node) from " + NodeInstance.class.getName() + " node join node.processInstance pi where node.calSEZ < current_timestamp() and node.realEnd = null and pi.id = :pigot");
			query.setParameter("pigot", processInstanceGot.getId());
			Long count = (Long) query.getSingleResult();
			
			if (count != null) {
				if (count.intValue() > 0) {
					processInstanceGot.setEscalationStatus(3);
				}
				else { //es wurden keine SEZ ueberschritten, jetzt auch noch die SAZ abfragen
					query = entityManager.createQuery("select count(node) from " + NodeInstance.class.getName() + " node join node.processInstance pi where node.calSAZ < current_timestamp() and node.realEnd = null and pi.id = :pigot");
					query.setParameter("pigot", processInstanceGot.getId());
				
					count = (Long) query.getSingleResult();
					if (count != null) {
						if (count.intValue() > 0) {
							processInstanceGot.setEscalationStatus(2);
						}
						else {
							//Ok
							processInstanceGot.setEscalationStatus(1);
						}
					}
				}
			}
		}
		
		//Jetzt LastdateUpdate noch.
		processInstanceGot.setLastEscalationStatusUpdate(Calendar.getInstance());
		
		return processInstanceGot;
	}

	@Override
	@WebMethod
	public void saveEscalationTimeForProcessInstance(String strCalendar, Long processInstanceId) {
		ProcessInstance processInstance = (ProcessInstance)entityManager.find(ProcessInstance.class, processInstanceId);
		
		Calendar calStart = Calendar.getInstance();
		try {
			calStart.setTime(EntityHelper.simpleDateFormat.parse(strCalendar));
		} catch (ParseException e) {
			logger.error(e);
		}
		processInstance.setNextEscalationTime(calStart);
		
		entityManager.merge(processInstance);
		
	}
	
	/**
	 * Returned das Archiv als Exportable ProcessInstanzen
	 */
	@Override
	public List<ProcessInstanceDto> getMyArchivedInstancesExport() {
		StringBuilder strQuery = new StringBuilder(
				"select new org.jbpm.graph.dto.ProcessInstanceDto(pi.name, pi.processDefinition.name,pi.start,pi.end,pi.scheduledEnd,pi.creationUser.name,pi.creationUser.namefirst,pi.creationUser.namelast, pi.archivationUser.name,pi.archivationUser.namefirst,pi.archivationUser.namelast, pi.processVariableIndex.value1, pi.processVariableIndex.value2, pi.processVariableIndex.value3, pi.processVariableIndex.value4, pi.processVariableIndex.value5, pi.processVariableIndex.value6, pi.processVariableIndex.value7, pi.processVariableIndex.value8, pi.processVariableIndex.value9, pi.processVariableIndex.value10, pi.countBlogEntries, pi.countDocuments) from ")
				.append(ProcessInstance.class.getName())
				.append(" pi WHERE pi.client = :cli  AND pi.archive = true  AND pi.deleted = false");
		
		contextualSubject = new ContextualSubject(identityManager.getCurrentUser());
		contextualSubject.add(new ContextualSubjectItem(ProcessInstance.class, "pi", Arrays.asList(new String[] {"participant", "team-manager", "starter", "viewer"})));

        contextualSubject.add(new ContextualSubjectItem(ProcessDefinition.class, "pi.processDefinition", Arrays.asList(new String[] {"owner"})));
               
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("cli", identityManager.getCurrentClient());
        Query q = QueryHelper.createQuery(strQuery.toString(), queryParameter, this, false, false, false, false, false, false, false, null, "pi");
        
        contextualSubject = null;
        List<ProcessInstanceDto> res = q.getResultList();
        
        return res;
	}

	
}
