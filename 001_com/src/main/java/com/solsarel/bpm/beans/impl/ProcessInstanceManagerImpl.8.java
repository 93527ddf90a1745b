package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.BPMPropertyInterceptor;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.security.ContextualSubject;
import com.solsarel.security.ContextualSubjectItem;
import com.solsarel.security.PermissionHelper;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.annotations.ContextualAspect;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jms.JMSException;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.dto.ProcessInstanceDto;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.exe.TaskInstance;

@WebService(name = "ProcessInstanceManager", targetNamespace = "http://www.vendor.example/ProcessInstanceManager", portName = "ProcessInstanceManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({ LicenseInterceptor.class, UniqueRequestIdInterceptor.class,
		WSExceptionInterceptor.class, LoomInjection.class })
public class ProcessInstanceManagerImpl implements ProcessInstanceManager {
	// Logger
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * For transactional calls from inside methods we need to call into the EJB
	 * container again. The EJB container can only intercept calls from outside
	 * the bean, because it inserts a proxy in this case. But calls from inside
	 * the bean don't go through the proxy.
	 * 
	 * This injected self bean reference comes from the EJB container, not the
	 * plain java object. So calling methods on this reference will go through
	 * the interceptor and give you the expected proxy behavior.
	 */
	@EJB
	private ProcessInstanceManager self;

	@EJB
	private SectionNodeMappingManager sectionNodeMappingManager;
	@EJB
	private IdentityManager identityManager;
	@EJB
	private LoomEmailManager emailManager;
	@EJB
	private NodeManager nodeManager;
	@EJB
	private ProcessVariableManager processVariableManager;

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	private JbpmContext jbpmContext;

	@ContextualAspect
	private ContextualSubject contextualSubject;
	private boolean findIfUserIsActorOfNodeInstance(String emailFrom,
			NodeInstance nodeInstance, User user, boolean actorFound,
			User actor) {
		Identity pooledActor = null;
		Set<TaskInstance> taskInstances = nodeInstance.getTaskInstances();
		for (TaskInstance taskInstance : taskInstances) {
			actor = taskInstance.getActor();
			if (null == actor) {
				pooledActor = taskInstance.getPooledActor();
			}
		}
		if (actor != null) {
			if (user.equals(actor)) {
				actorFound = true;
			}
		} else if (null != pooledActor) {
			List<WSEntity> groupedActor = identityManager
					.getUsersByGroup(pooledActor.getId());
			for (WSEntity wsEntity : groupedActor) {
				WSEntityProperty eMailProperty = wsEntity
						.getPropertyByName("email");
				String emailFromGroupedUser = eMailProperty.getValue();
				if (emailFromGroupedUser.equalsIgnoreCase(emailFrom)) {
					actorFound = true;
					break;
				}
			}
		}
		return actorFound;
	}

	@WebMethod(exclude=true)
	public User findUserByEmailAndClient(String eMail, String clientName) {
		User user;
		user = null;
		if (StringUtils.isBlank(eMail) || StringUtils.isBlank(clientName)) {
			return null;
		}
		Query query=entityManager
				.createNamedQuery("user.by.email.and.client")
				.setParameter("email", eMail.trim())
				.setParameter("clientName", clientName);
		query.setMaxResults(1);
		try {
			user = (User) query.getSingleResult();
		} catch (NoResultException e) {
			/*ignore*/
		} catch(Exception e2) {
			logger.warn("Fehler beim User finden: " + eMail + e2.getMessage(), e2);
		}
		return user;
	}

	private String findMailtextForVariable(String variableName,
			ContextInstance contextInstance, Map<String, String> variablesMap,
			String defaultText) {
		String mailText = null;
		if (null != variableName) {
			if (null != contextInstance) {
				mailText = (String) contextInstance.getVariable(variableName);
			}
			if (StringUtils.isBlank(mailText)) {
				mailText = DefaultConfiguration.getPropertyValue(variableName);
			}
			if (StringUtils.isBlank(mailText)) {
				mailText = defaultText;
			}
			if (StringUtils.isNotBlank(mailText)){
				if (null != variablesMap && variablesMap.size() > 0 && null != contextInstance) {
					mailText = VariablesHelper.replaceVariablesFromProperties(
							mailText, contextInstance, variablesMap);
				} else if (contextInstance == null){
					mailText=mailText.replace("${emailFrom}", variablesMap.get("${emailFrom}"));
				}
			}
			if (mailText.contains("<body>")){
				mailText=mailText.replace("\\n", "</w:t><w:br/><w:t xml:space=\"preserve\">");
			} else{
				mailText=mailText.replace("\\n", System.getProperty("line.separator"));
			}
		}
		return mailText;
	}

	private String findTransition(String leavingTransitions, String reply) {
		if (StringUtils.isBlank(leavingTransitions) || StringUtils.isBlank(reply)) {
			return "";
		} else {
			reply = reply.trim();
			String[] transitions = StringUtils.split(leavingTransitions, ";");
			for (String transition : transitions) {
				String[] split = StringUtils.split(transition, ":");
				String[] possibleReplyValues = StringUtils.split(split[1], "-");
				for (String replys : possibleReplyValues) {
					if (reply.equalsIgnoreCase(replys)) {
						return split[0];
					}
				}
			}
		}
		return "";
	}

	private String trimEmail(String emailFrom) {
		String trimmedEmail = emailFrom;
		if (emailFrom.contains("<")) {
			trimmedEmail = emailFrom.split("<")[1];
			trimmedEmail = trimmedEmail.split(">")[0];
			trimmedEmail = trimmedEmail.trim();
		}
		return trimmedEmail;
	}

	private boolean isTrue(String boolString) {
		if ((null != boolString) && "true".equalsIgnoreCase(boolString)) {
			return true;
		}
		return false;
	}

	private void sendMailReply(String subject, String text,
			IdentityManager identityManager, String[] addressTo,
			String mailFrom, ProcessInstance pi) throws NamingException,
			JMSException {
		EMailMessageDto emailMessageDto = new EMailMessageDto(pi);
		emailMessageDto.setFrom(mailFrom);
		emailMessageDto.addContactTo(addressTo);
		emailMessageDto.setSubject(subject);
		emailMessageDto.setContent(text);
		emailManager.sendEMail(emailMessageDto);
	}

	@Override
	@WebMethod
	public List<NodeInstance> setDefaultTransitionByIDAndSetTaskInstanceToDone(String cache,Long taskInstanceId){
		TaskManager tm = jbpmContext.getTaskManager();
		List<NodeInstance> nodeInstanceL=null;
		Long from=null,to=null;
		for(String idPair : cache.split(",")){
			String [] splitIdPair=idPair.split(":");
			from=Long.valueOf(splitIdPair[0]);
			to=Long.valueOf(splitIdPair[1]);
			nodeInstanceL= nodeManager.setDefaultTransitionByID(from, to);
		}
		tm.setTaskInstanceToDone(taskInstanceId);
		return nodeInstanceL;
	}
	
	@Override
	@WebMethod(exclude=true)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<NodeInstance> setDefaultTransitionByIDAndSetTaskInstanceToDoneTransactional(String cache,Long taskInstanceId){
		return self.setDefaultTransitionByIDAndSetTaskInstanceToDone(cache, taskInstanceId);
	}
	
	/**
	 * @param processInstanceId
	 *            of process that is supposed to be signaled
	 * @return status of sginalOperation
	 */
	@WebMethod
	@Override
	public String signalStuckedProcessInstanceWaitingForSoftlinks(long processInstanceId, long nodeInstanceId) {
		ProcessInstance processInstance = findProcessInstanceByID(processInstanceId);
		NodeInstance nodeInstance = nodeManager.findNodeInstanceByID(nodeInstanceId);
		return signalStuckedProcessInstanceWaitingForSoftlinks(processInstance, nodeInstance);
	}

	/**
	 * @param processInstance
	 *            of process that is supposed to be signaled
	 * @param nodeInstance
	 *            on which the signaling option appears
	 * @return status of sginalOperation
	 */
	private String signalStuckedProcessInstanceWaitingForSoftlinks(
			ProcessInstance processInstance, NodeInstance nodeInstance) {
		if (processInstance.getRootToken().getNodeInstance().getId().intValue() == nodeInstance
				.getId().intValue()
				&& nodeInstance.getTaskInstances().size() <= 0) {
			logger.debug("user "
					+ identityManager.getCurrentUser().getName()
					+ " tries to signal process "
					+ processInstance.getId()
					+ " on node "
					+ processInstance.getRootToken().getNode().getName()
					+ " manually");

			// refuse while any soft-linked subprocess is still running
			List<ProcessInstance> subInstances = getSoftLinkedSubprocesses(processInstance
					.getId());
			for (ProcessInstance subInstance : subInstances) {
				if (subInstance.getEnd() == null
						&& !subInstance.isArchive()) {
					throw new GenericException(
							"Still waiting for one or more subprocesses");
				}
			}
			processInstance.getRootToken().signal(jbpmContext);
			return "manual signal of processinstance "
					+ processInstance.getId()
					+ " by "
					+ nodeInstance.getName()
					+ " succeeded";
		} else {
			throw new GenericException("msgsignalnotallowed");
		}
	}

	@Override
	@WebMethod
	public ProcessInstance startNewSubProcessInstanceWithSoftLink(String strProcessDefinitionNameToStart, Boolean passdownVariables, 
			Long mainProcessInstanceId, String instanceName) {
		WSEntity processInstanceWSEntity = new WSEntity(); 
		processInstanceWSEntity.addPropertie("name", instanceName);

		WSEntity processVariables = null;
		if (passdownVariables == null || passdownVariables == false){
			// reset variables
			processVariables = new WSEntity();
		}
		else{
			processVariables = processVariableManager
						.getProcessVariablesByProcessInstance(mainProcessInstanceId);
			processVariables.removeProperty("processInstanceId");
		}
		
		// add internal variable for SoftLink
		processVariables.addPropertie("INTERNAL_SOFT_LINK",
				mainProcessInstanceId.toString());

		return createProcessInstanceByPDName(strProcessDefinitionNameToStart,
				processInstanceWSEntity, processVariables);

	}

	@Override
	@WebMethod
	public ProcessInstance startNewSubProcessInstanceWithSoftLinkAndVariables(String strProcessDefinitionNameToStart,
			WSEntity pv, Long mainProcessInstanceId, String instanceName) {
		WSEntity processInstanceWSEntity = new WSEntity(); 
		processInstanceWSEntity.addPropertie("name", instanceName);

		if (pv != null && pv.getPropertyByName("processInstanceId") != null){
			pv.removeProperty("processInstanceId");
		}
		pv.addPropertie("INTERNAL_SOFT_LINK",mainProcessInstanceId.toString());

		return createProcessInstanceByPDName(strProcessDefinitionNameToStart, processInstanceWSEntity, pv);
	}


	/**
	 * Iterates over the {@link ProcessInstance}s of the process definition
	 * {@code pdNameGot} and inspects their process variables. Instances already
	 * marked as all done are skipped. Every variable ending with
	 * {@code dateVariablesSuffixGot} whose date lies in the past and which is not
	 * yet marked done (key + "_done") is passed down, together with the variables
	 * ending with {@code mainDataSuffixGot} and the variables starting with its
	 * key and ending with {@code associatedSuffixGot}, and is then marked done.
	 * If at least one date was used, a softlink of {@code slNameGot} is started
	 * with the inspected PI as main PI. When all dates are done, the PI is marked
	 * as all done.
	 * 
	 * @param pdNameGot
	 * @param slNameGot
	 * @param dateVariablesSuffixGot
	 * @param associatedSuffixGot
	 * @param mainDataSuffixGot
	 * @param datePattern
	 *            pattern of expected date-format, e.g. yyyy-MM-dd
	 */
	@WebMethod(exclude = true)
	@Override
	public void startSoftlinksByTimesFromVariables(String pdNameGot,
			String slNameGot, String dateVariablesSuffixGot, String associatedSuffixGot,
			String mainDataSuffixGot, String datePattern) {
		String allDone="startSoftlinksByTimesFromVariables_allDone";
		String doneSuffix="_done";
		String doneValue = "true";
		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
		for (ProcessInstance pi : findProcessInstancesByProcessDefinitionName(pdNameGot)) {
			Map<String, Object> vm = pi.getContextInstance().getVariables();
			Set<String> vmKeySet = vm.keySet();

			if (vm.containsKey(allDone) && String.valueOf(vm.get(allDone)).trim().equals(doneValue)){
				continue;
			}
			
			Map<String, Object> mainData = new HashMap<String, Object>();
			Map<String, Object> dateVariables = new HashMap<String, Object>();
			int allDatesCount=0,usedDatesCount=0,doneDates=0;
			for (String key : vmKeySet) {
				if (key.endsWith(dateVariablesSuffixGot)) {
					if (vm.containsKey(key+doneSuffix) && String.valueOf(vm.get(key+doneSuffix)).trim().equals(doneValue)){
						allDatesCount++;doneDates++;
						continue;
					}
					allDatesCount++;
					dateVariables.put(key, vm.get(key));
				} else if (key.endsWith(mainDataSuffixGot)){
					mainData.put(key, vm.get(key));
				}
			}
			WSEntity entity;
			entity = new WSEntity();
			entity.addPropertie("INTERNAL_SOFT_LINK",
					pi.getId());
			for (String key : dateVariables.keySet()) {
				try {
					Date dateGot = sdf.parse(dateVariables.get(key)
							.toString());
					Date now = new Date();
					if (now.after(dateGot)) {
						doneDates++;usedDatesCount++;
						//add transfering variables
						entity.addPropertie(key,dateVariables.get(key));
						Map<String, Object> associatedVariablesMap=new HashMap<String, Object>();
						for (String vmKey : vmKeySet) {
							if (vmKey.startsWith(key) && vmKey.endsWith(associatedSuffixGot)) {
								associatedVariablesMap.put(vmKey, vm.get(vmKey));
							}
						}
						for(String mainKey : mainData.keySet()){
							entity.addPropertie(mainKey,mainData.get(mainKey));
						}
						for(String datakey : associatedVariablesMap.keySet()){
							entity.addPropertie(datakey,associatedVariablesMap.get(datakey));
						}
						pi.getContextInstance().setVariable(key + doneSuffix, doneValue);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// add amount of used variables in given PV-entity
			entity.addPropertie("startSoftlinksByTimesFromVariables_variableCount", new Integer(usedDatesCount));
			//start softlink if needed (only once)
			if (usedDatesCount>0){
				createProcessInstanceByPDName(slNameGot, new WSEntity(), entity);
			}
			if (doneDates==allDatesCount){
				//we are done with this processInstance
				pi.getContextInstance().setVariable(allDone, doneValue);
			}
		}
	}

	/**
	 * Changes the urgentLevel of the given ProcessInstance. <br/>
	 * Affected {@link NodeInstance}s will reset {@link NodeInstance#timesUpdateTS}
	 * and use a new duration value, calculated from the {@link Node} of the
	 * NodeInstance. <br/>
	 * In case of urgentLevel=0, {@link Node#getDuration} is used.
	 * In case of urgentLevel&gt;0, {@link Node#getDurationUrgent} is used, with
	 * the property {@code default-duration-urgent} as fallback.
	 * 
	 * @param piId
	 *            ProcessInstance#ID
	 * @param newValue
	 *            desired urgentLevel (0:normal, 1:urgent, ...)
	 */
	@WebMethod
	@Override
	public void changeUrgentLevel(Long piId, int newValue) {
		ProcessInstance pi = entityManager.find(ProcessInstance.class, piId);
		if (pi != null) {
			if (pi.getUrgentLevel() != newValue) {
				if (newValue > 0) {
					Integer duFallback = null;
					String strDu = DefaultConfiguration
							.getPropertyValue("default-duration-urgent");
					try {
						duFallback = Integer.parseInt(strDu);
					} catch (NumberFormatException nfe) {
						logger.warn(nfe);
					}
					if (duFallback != null) {
						for (NodeInstance one : pi.getNodeInstances()) {
							if (!one.isCompleted()
									&& one.getNode().getClassName()
											.equals(TaskNode.class.getSimpleName())) {
								Integer du = one.getNode().getDurationUrgent();
								if (du == null) {
									du = duFallback;
								}
								one.setDuration(du);
								one.setTimesUpdateTS(null);
								one.calculateTimesForThis();
							}
						}
					} else {
						logger
								.warn("Fallback for property 'default-duration-urgent' not set");
					}
					pi.setUrgentLevel(newValue);
				} else {
					for (NodeInstance one : pi.getNodeInstances()) {
						if (!one.isCompleted()
								&& one.getNode().getClassName()
										.equals(TaskNode.class.getSimpleName())) {
							one.setDuration(one.getNode().getDuration());
							one.setTimesUpdateTS(null);
							one.calculateTimesForThis();
						}
					}
					pi.setUrgentLevel(0);
				}
			} else {
				logger.info("ProcessInstance(" + piId
						+ ") already has this urgentLevel");
			}
		} else {
			logger.warn("ProcessInstance(" + piId + ") not found");
		}
	}
	
	/**
	 * Creates and persists a temp folder.
	 * 
	 * @return the new temp folder
	 */
	@WebMethod
	@Override
	public Folder createTmpFolder(){
		Folder folder = EntityHelper.createBasicEntity(Folder.class, "tmp", identityManager, logger);
		entityManager.persist(folder);
		return folder;
	}

	/**
	 * Deletes a temp folder created by the current user if it is not used
	 * by a {@link ProcessInstance}.
	 * 
	 * @param folderId
	 */
	@WebMethod
	@Override
	public void removeTmpFolder(long folderId) {
		User user = identityManager.getCurrentUser();
		Folder folder = entityManager.find(Folder.class, folderId);
		if (folder != null && user != null && folder.getCreationUser().equals(user)) {
			try {
				Query q = entityManager.createQuery("select pi from " + ProcessInstance.class.getName() + 
							" pi where pi.parentFolder = :folder");
				q.setParameter("folder", folder);
				q.getSingleResult();
			} catch (NoResultException e) {
				entityManager.remove(folder);
			}
		}
	}
	
	@Override
	public ProcessInstance findProcessInstanceInParticipatingByID(Long piid){
		ProcessInstance res = entityManager.find(ProcessInstance.class, piid);
		Long cnt = PermissionHelper.countPermissionsForUser(
				identityManager.getCurrentClient().getId(), 
				ProcessInstance.class.getSimpleName(), piid, 
				Arrays.asList(new String[] { "participant" }),
				identityManager.getCurrentUser().getId(),
				entityManager);
		if (res != null && cnt == 0) {
			cnt = PermissionHelper.countPermissionsForUser(identityManager
					.getCurrentClient().getId(), ProcessDefinition.class
					.getSimpleName(), res.getProcessDefinition().getId(),
					Arrays.asList(new String[] { "owner" }), identityManager
							.getCurrentUser().getId(), entityManager);
		}
		if (cnt == 0) {
			res = null;
		}
		return res;
	}
	@Override
	@WebMethod
	@Interceptors(CommonContextualRoleInterceptor.class)
	@ContextualRolesAllowed(@ContextualRole(name = "owner", target = ProcessDefinition.class))
	public ProcessInstance checkPDOwnerPermission(
			@ContextParameter(Class = ProcessInstance.class) Long piId) {
		ProcessInstance res = null;
		if (piId != null) {
			res = entityManager.find(ProcessInstance.class, piId);
		}
		return res;
	}
	
	/**
	 * Merges the given entity if it is a ProcessVariable.
	 * 
	 * @param piId
	 *            PK of ProcessInstance
	 * @param wsEntity
	 *            entity to be merged
	 */
	@Override
	@WebMethod
	@Interceptors(CommonContextualRoleInterceptor.class)
	@ContextualRolesAllowed({ @ContextualRole(name = "starter", target = ProcessInstance.class),
			@ContextualRole(name = "owner", target = ProcessDefinition.class) })
	public void mergePredefinedDecisions(
			@ContextParameter(Class = ProcessInstance.class) Long piId,
			WSEntity wsEntity) {
			String strClassName = wsEntity.getClassName();
			if ("ProcessVariable".equalsIgnoreCase(strClassName)) {
				EntityHelper.mergeProcessVariable(wsEntity,
						sectionNodeMappingManager, entityManager,
						identityManager.getCurrentUser());
			}
	}
	@Override
	@Interceptors({ SortingInterceptor.class, BPMPropertyInterceptor.class })
	@WebMethod(exclude=true)
	public List<ProcessInstance> findProcessInstances() {
		List<ProcessInstance> processInstances = null;
		String strQuery = "select o from " + ProcessInstance.class.getName()
				+ " o";
		Map<String, Object> queryParameter = new HashMap<String, Object>();

		contextualSubject = new ContextualSubject(identityManager
				.getCurrentUser());
		contextualSubject.add(new ContextualSubjectItem(ProcessInstance.class,
				"pi", Arrays.asList(new String[] { "participant",
						"team-manager", "starter", "viewer" })));
		contextualSubject.add(new ContextualSubjectItem(ProcessDefinition.class,
				"pi.processDefinition", Arrays.asList(new String[] { "owner" })));

		Query query = QueryHelper.createQuery(strQuery, queryParameter, this,
				true, false, true, false, !identityManager
						.isCurrentSuperClient(), true, false);

		processInstances = query.getResultList();

		return processInstances;
	}


	@Override
	public List<ProcessInstanceDto> findProcessInstancesByProcessDefinitionIDExport(
			Long processDefinitionIDGot) {
		StringBuilder strQuery = new StringBuilder(
				"select new org.jbpm.graph.dto.ProcessInstanceDto(pi.name, pi.processDefinition.name,pi.start,pi.end,pi.scheduledEnd,pi.creationUser.name,pi.creationUser.namefirst,pi.creationUser.namelast," +
				" pi.processVariableIndex.value1, pi.processVariableIndex.value2, pi.processVariableIndex.value3, pi.processVariableIndex.value4, pi.processVariableIndex.value5," +
				" pi.processVariableIndex.value6, pi.processVariableIndex.value7, pi.processVariableIndex.value8, pi.processVariableIndex.value9, pi.processVariableIndex.value10, " +
				"pi.countBlogEntries) from "
						+ ProcessInstance.class.getName()
						+ " pi WHERE pi.client = :cli AND pi.archive = false AND pi.deleted = false AND pi.processDefinition.id = :pdId");
		Query q = entityManager.createQuery(strQuery.toString()).setParameter("pdId", processDefinitionIDGot).setParameter("cli", identityManager.getCurrentClient());
		List<ProcessInstanceDto> res = q.getResultList();
		return res;
	}

}
