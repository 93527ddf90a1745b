package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.TimeHelper;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

@Stateless
@WebService(portName="ProcessInstanceManagerSOAP", targetNamespace= "http://www.vendor.example/ProcessInstanceManager", name="ProcessInstanceManager")
@Interceptors({LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class,LoomInjection.class})
@SecurityDomain("loom")
public class ProcessInstanceManagerImpl implements ProcessInstanceManager {

	private Log logger = LogFactory.getLog(this.getClass());

	int defaultLimit = Integer.parseInt(DefaultConfiguration.getPropertyValue("default-instance-handle-limit", "5"));

	@EJB
	private ProcessInstanceManager self;

	@EJB
	private IdentityManager identityManager;

	@PersistenceContext(unitName="dooris-portal")
	private EntityManager entityManager;
	
	private JbpmContext jbpmContext;
	
	@WebMethod(exclude=true)
	@Override
	public void signalAllWaitStateByTimeFromVariable(String pdName, String variableIdentifier, String nodeIdentifier) {
		signalAllWaitStateByTimeFromVariableWithLimit(pdName, variableIdentifier, nodeIdentifier, defaultLimit);
	}

	@WebMethod(exclude=true)
	@Override
	public void signalAllWaitStateByTimeFromVariableWithLimit(String pdName, String variableIdentifier, String nodeIdentifier, int limit) {
		List<ProcessInstance> processInstances = findActiveNotArchivedProcessInstancesByProcessDefinitionName(pdName);
		int count = 0;
		for (ProcessInstance instance : processInstances) {
			if(count == limit){
				logger.info("reached limit for instances - skipping the rest - limit was: " + limit);
				break;
			}
			List<NodeInstance> nodeInstances = getActiveNodeInstancesByIdentifier(nodeIdentifier, instance);
			for (NodeInstance nodeInst : nodeInstances) {

				String currentNode = nodeInst.getNode().getName();
				String waitStateCount = currentNode.replace(nodeIdentifier,"");

				JbpmContext jbpmcontext = SessionBeanHelper.getManagerBean(this, JbpmContext.class);
				String mandantAndUser = jbpmcontext.getCurrentClient().getName() + "/" + jbpmcontext.getUser().getName();
				String pass = jbpmcontext.getUser().getPassword();
				ProcessInstanceManager newProcessInstanceManager = null;
				try {
					newProcessInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, JNDIHelper.getJNDIContext(mandantAndUser, pass));
				} catch (NamingException e) {
					logger.info("Fehler beim Signal (ProcessInstanceManager konnte nicht erstellt werden.", e);
				}

				if(newProcessInstanceManager.signalWaitStateByVariableWithoutTransition(instance, variableIdentifier + waitStateCount, currentNode, nodeInst)){
					count++;
				}else
				// if the numbered variable does not apply, check the more generic variable
				if(newProcessInstanceManager.signalWaitStateByVariableWithoutTransition(instance, variableIdentifier, currentNode, nodeInst)){
					count++;
				}
			}
		}
	}

	@WebMethod(exclude=true)
	@Override
	public boolean signalWaitStateByVariableWithoutTransition(ProcessInstance instance, String durationOrVariableName, String waitStateName, NodeInstance nodeInst){

		boolean success = false;

		if(shouldBeSignaled(instance, durationOrVariableName, waitStateName, nodeInst)){
			try {
				ProcessInstanceManager newProcessInstanceManager = getProcessInstanceManagerTransactional();
				newProcessInstanceManager.signalProcessInstance(instance.getId(), waitStateName, null);
				nodeInst.setRealEnd(Calendar.getInstance());
				success = true;
			} catch (NamingException e) {
				logger.warn(e);
			}
		}
		return success;
	}

	private boolean signalWaitStateByVariableWithoutTransitionTransactional(ProcessInstance instance, String durationOrVariableName, String waitStateName, NodeInstance nodeInst, String varName, String varValue){

		boolean success = false;

		if(shouldBeSignaled(instance, durationOrVariableName, waitStateName, nodeInst)){
			try {
				ProcessInstanceManager newProcessInstanceManager = getProcessInstanceManagerTransactional();
				newProcessInstanceManager.signalProcessInstanceAndSetVariableTransactional(instance.getId(), waitStateName, null, varName, varValue);
				nodeInst.setRealEnd(Calendar.getInstance());
				success = true;
			} catch (NamingException e) {
				logger.warn(e);
			}
		}
		return success;
	}

	private boolean signalWaitStateByVariableWithoutTransitionTransactionalAndSetVariable(ProcessInstance instance, String durationOrVariableName, String waitStateName, NodeInstance nodeInst, String varName, String varValue){

		boolean success = false;

		if(shouldBeSignaled(instance, durationOrVariableName, waitStateName, nodeInst)){
			try {
				ProcessInstanceManager newProcessInstanceManager = getProcessInstanceManagerTransactional();
				newProcessInstanceManager.setVariableAndSignalProcessInstance(instance.getId(), waitStateName, null, varName, varValue);
				nodeInst.setRealEnd(Calendar.getInstance());
				success = true;
			} catch (NamingException e) {
				logger.warn(e);
			}
		}
		return success;
	}

	@WebMethod(exclude=true)
	@Override
	public void signalNodesFromProcessVariablesWithLimit(String strProcessDefinitionNameConfig, String cycleEnabledVariableName, String cycleDeletedVariableName, String dueDate, String fieldTimeAdd, String fieldTimeSubtract, String strNodeNameGot, String limitGot) {

		int alreadySignaled = 0;
		int limit = Integer.parseInt(limitGot);

		List<ProcessInstance> liConfigInstances = findActiveProcessInstancesByProcessDefinitionName(strProcessDefinitionNameConfig);
		logger.debug("Starting instances from Timer. Found " + liConfigInstances.size() +" of "+ strProcessDefinitionNameConfig);

		for(ProcessInstance processInstanceConfig : liConfigInstances){

			Boolean cycleEnabled = Boolean.parseBoolean(processInstanceConfig.getContextInstance().getVariable(cycleEnabledVariableName).toString());
			Boolean cycleDeleted = Boolean.parseBoolean(processInstanceConfig.getContextInstance().getVariable(cycleDeletedVariableName).toString());

			if(!cycleEnabled || cycleDeleted){
				continue;
			}

			if(alreadySignaled >= limit){
				logger.info("Signaled already "+limit+" waitstates - timer run limit reached - trying in next call.");
				return;
			}

			try{
				Date dateDue= null;
				String startTime=  processInstanceConfig.getContextInstance().getVariable(dueDate).toString();
				try {
					// simple date format yyyy-MM-dd'T'HH:mm:ssZ
					dateDue = EntityHelper.simpleDateFormat.parse(startTime);
				} catch (ParseException e) {
					logger.error(processInstanceConfig.getName() + "'s date can't be parsed with simple date format yyyy-MM-dd'T'HH:mm:ssZ" + " - no signal done! - value used: " + startTime );
					return;
				}

				Calendar calendarDue = Calendar.getInstance();
				calendarDue.setTime(dateDue);

				String strTimeSubtractWeeks=  processInstanceConfig.getContextInstance().getVariable(fieldTimeSubtract).toString();
				logger.debug("Subtract "+strTimeSubtractWeeks+" weeks from "+dueDate+" field");
				calendarDue.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(strTimeSubtractWeeks) * (-1) );

				if (calendarDue!=null && calendarDue.before(Calendar.getInstance())){

					// calc next run
					Calendar calendarNextDue = Calendar.getInstance();
					calendarNextDue.setTime(dateDue);

					String strTimeAddWeeks=  processInstanceConfig.getContextInstance().getVariable(fieldTimeAdd).toString();
					logger.debug("Adding "+strTimeAddWeeks+" to "+fieldTimeAdd+" field");
					calendarNextDue.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(strTimeAddWeeks));

					String nextRun = EntityHelper.simpleDateFormat.format(calendarNextDue.getTime());
					processInstanceConfig.getContextInstance().setVariable(dueDate, nextRun);
					logger.debug("New "+dueDate+" date is: "+nextRun);

					long piId = processInstanceConfig.getId();
					setProcessVariableAndSignalProcessInstanceByTransitionName(piId, strNodeNameGot +".signaled", "true", strNodeNameGot, null);
					alreadySignaled++;

				}
			} catch (RuntimeException e){
				logger.error("Unexpected Error, skipping: " + processInstanceConfig.getName());
				logger.error("Cause: " + e.getMessage(), e);
			}
		}
	}

	private ProcessInstanceManager getProcessInstanceManagerTransactional() throws NamingException {
		JbpmContext jbpmcontext = SessionBeanHelper.getManagerBean(this, JbpmContext.class);
		String mandantAndUser = jbpmcontext.getCurrentClient().getName() + "/" + jbpmcontext.getUser().getName();
		String pass = jbpmcontext.getUser().getPassword();
		ProcessInstanceManager newProcessInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, JNDIHelper.getJNDIContext(mandantAndUser, pass));
		return newProcessInstanceManager;
	}

	@WebMethod(exclude=true)
	@Override
	public void signalProcessInstanceByNodeName(String pdName, String nodeIdentifier, int limit) {
		signalProcessInstanceByNodeNameAndTime(pdName, nodeIdentifier, null, limit);
	}

	@WebMethod(exclude=true)
	@Override
	public void signalProcessInstanceByNodeNameAndTime(String pdName, String nodeIdentifier, String durationOrVariableName,  int limit) {

		if(durationOrVariableName != null && durationOrVariableName.startsWith("${"))
			durationOrVariableName = durationOrVariableName.replaceAll("\\$|\\{|\\}", "");

		Query query = entityManager.createQuery("SELECT ni FROM "+NodeInstance.class.getName()+" ni " + " WHERE ni.node.processDefinition.name like :pdName "
				+ " AND ni.processInstance.end is null "
				+ " AND ni.processInstance.archive = false "
				+ " AND ni.client = :client "
				+ " AND ni.name like :identifier||'%' "
				+ " AND ni.realStart IS NOT null " // just the active nodes - neglect the ended nodes
				+ " AND ni.realEnd IS null"
				+ " order by ni.realStart asc");

		query.setMaxResults(limit*2); // because it may be that it returns instances, which do not reach the time condition restruction (see shouldBeSignaled), we have to get limit*2 results to get maximum of *limit* instances back

		query.setParameter("pdName", pdName);
		query.setParameter("identifier", nodeIdentifier);
		query.setParameter("client", identityManager.getCurrentClient());

		List<?> nodeInstances = query.getResultList();
		int nodeInstanceCount = 0;
		for (Object nodeInst : nodeInstances) {
			NodeInstance nodeInstance = (NodeInstance) nodeInst;
			if (durationOrVariableName != null && !shouldBeSignaled(nodeInstance.getProcessInstance(), durationOrVariableName,nodeInstance.getName(), nodeInstance)) continue;
			logger.info("signalling "+nodeInstance.getName() + " id: "+nodeInstance.getId());
			try {
				boolean signaled = self.signalTokenByNodeInstance(nodeInstance.getId());
				if(signaled) nodeInstanceCount++;
			} catch (Exception e) {
				logger.error(e);
			}
			if(nodeInstanceCount == limit){
				logger.info("limit reached: " + limit);
				return;
			}
		}
	}

	@WebMethod(exclude=true)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public boolean signalTokenByNodeInstance(Long nodeInstanceId) throws GenericException {

		NodeInstance nodeInstance = entityManager.find(NodeInstance.class, nodeInstanceId);

		Token nodeInstanceToken = nodeInstance.getToken();

		if(nodeInstanceToken == null){
			logger.warn("signal not done - found active node without a token - nodeinstance: " + nodeInstance.getId());
			return false;
		}else if(nodeInstanceToken.getNodeInstance() == null){
			logger.warn("signal not done - tokens nodeinstance is not set - token: " + nodeInstanceToken.getId());
			return false;
		}
		else if(nodeInstance.getId().intValue() != nodeInstanceToken.getNodeInstance().getId().intValue()){
			logger.warn("signal not done - tokens nodeinstance does not match the triggered nodeinstance: " + nodeInstance.getId() + " wrong: " + nodeInstanceToken.getNodeInstance().getId());
			return false;
		}

		nodeInstanceToken.signal(jbpmContext);

		nodeInstance.setRealEnd(Calendar.getInstance());
		return true;
	}

	private boolean shouldBeSignaled(ProcessInstance instance, String durationOrVariableName, String waitStateName, NodeInstance nodeInst){

		try {
			String strDateVariable = (String) instance.getContextInstance().getVariable(durationOrVariableName);
			// support 2 cases: 1: we get dates here - 2. we get durations

			String[] splitDate = null;
			Date dateTime = TimeHelper.checkAndParseDateTimeString(strDateVariable != null ? strDateVariable : durationOrVariableName);

			if(dateTime != null){ // 1. simple date
				if(new Date().after(dateTime))
					return true;
				else
					return false;
			}else {
			
				// case2
				if(nodeInst.getDescription() != null && !nodeInst.getDescription().isEmpty() && strDateVariable == null){
					splitDate = nodeInst.getDescription().replaceAll("\\-|\\.|\\s|\\/|\\\\", ";").split(";");
				}else if(nodeInst.getDescription() != null && nodeInst.getDescription().isEmpty() && strDateVariable != null){
					splitDate = strDateVariable.replaceAll("\\-|\\.|\\s|\\/|\\\\", ";").split(";");
				}else if(StringUtils.isBlank(nodeInst.getDescription()) && strDateVariable == null){
					splitDate = durationOrVariableName.replaceAll("\\-|\\.|\\s|\\/|\\\\", ";").split(";");
				}else if(StringUtils.isBlank(nodeInst.getDescription()) && strDateVariable != null){
					splitDate = strDateVariable.replaceAll("\\-|\\.|\\s|\\/|\\\\", ";").split(";");
				}
		
				Calendar waitStateEnter = Calendar.getInstance();
				waitStateEnter.setTime(nodeInst.getToken().getNodeEnter());
				Calendar modWaitStateEnter = Calendar.getInstance();
				modWaitStateEnter.setTime(waitStateEnter.getTime());
				Calendar rightNow = Calendar.getInstance();
			
				try{
					if(splitDate!=null && splitDate.length != 0)
						for(String var : splitDate){
							if(var.contains("min")) modWaitStateEnter.add(Calendar.MINUTE, Integer.parseInt(var.replace("min", "")));
							else if(var.contains("s")) modWaitStateEnter.add(Calendar.SECOND, Integer.parseInt(var.replace("s", "")));
							else if(var.contains("y")) modWaitStateEnter.add(Calendar.YEAR, Integer.parseInt(var.replace("y", "")));
							else if(var.contains("m")) modWaitStateEnter.add(Calendar.MONTH, Integer.parseInt(var.replace("m", "")));
							else if(var.contains("d")) modWaitStateEnter.add(Calendar.DAY_OF_MONTH, Integer.parseInt(var.replace("d","")));
							else if(var.contains("h")) modWaitStateEnter.add(Calendar.HOUR_OF_DAY, Integer.parseInt(var.replace("h","")));
							else if(var.contains("in")) modWaitStateEnter.add(Calendar.MINUTE, Integer.parseInt(var.replace("in","")));
						}
				}catch(NumberFormatException e){
					return false;
				}
		
				if(modWaitStateEnter.equals(waitStateEnter) && splitDate.length == 3){ // case of date dd.mm.yyyy
					waitStateEnter.setTime(new Date((rightNow.getTime().getTime())-1));
					waitStateEnter.set(Integer.parseInt(splitDate[2]), Integer.parseInt(splitDate[1])-1, Integer.parseInt(splitDate[0]));
		
					if(rightNow.after(waitStateEnter))
						return true;
					else 
						return false;
				}else{
					if(rightNow.after(modWaitStateEnter) && !modWaitStateEnter.equals(waitStateEnter)) return true;
					else return false;
				}
			}
			
		} catch(NullPointerException e){
			logger.warn(e);
			return false;
		}
	}

	@WebMethod(exclude=true)
	@Override
	public void signalProcessInstanceInWaitStateAndSetProcessVariable(String pdName, String nodeIdentifier, String durationOrVariableName,String variableToSet,  String value, int limit) {

		List<ProcessInstance> processInstances = findActiveNotArchivedProcessInstancesByProcessDefinitionName(pdName);

		int nodeInstanceCount = 0;

		for (ProcessInstance instance : processInstances) {

			List<NodeInstance> nodeInstances = getActiveNodeInstancesByIdentifier(nodeIdentifier, instance);

			if(durationOrVariableName.startsWith("${"))
				durationOrVariableName = durationOrVariableName.replaceAll("\\$|\\{|\\}", "");

			for (NodeInstance nodeInst : nodeInstances) {
				try{
					boolean nodeIsOverdue = signalWaitStateByVariableWithoutTransitionTransactional(instance, durationOrVariableName, nodeInst.getName(), nodeInst, variableToSet,value);
					if(nodeIsOverdue){
						nodeInst.setRealEnd(Calendar.getInstance());
						nodeInstanceCount++;
					}
				}
				catch (Exception e){logger.warn(e);}

				if(nodeInstanceCount == limit){
					return;
				}
			}
		}
	}
	
	@WebMethod(exclude=true)
	@Override
	public void signalProcessInstanceInWaitStateOnSpecificDateAndSetProcessVariable(String pdName, String nodeIdentifier, String dates, String variableToSet, String value, int limit) {

		List<ProcessInstance> processInstances = findActiveNotArchivedProcessInstancesByProcessDefinitionName(pdName);
		int nodeInstanceCount = 0;

		for (ProcessInstance instance : processInstances) {

			List<NodeInstance> nodeInstances = getActiveNodeInstancesByIdentifier(nodeIdentifier, instance);
			
			for (NodeInstance nodeInst : nodeInstances) {
				try{
					String[] dateList = dates.split("-");
					Date now = Calendar.getInstance().getTime();
					new SimpleDateFormat("dd.MM.yyyy");
					String year = Integer.toString(now.getYear() + 1900);
					for (int i = 0; i < dateList.length; i++){
						
						List<String> dateParts = Arrays.asList(dateList[i].split("\\."));
						
						String day = (Integer.toString(now.getDate())).length() == 1
						             ? "0" +   Integer.toString(now.getDate())
								     : Integer.toString(now.getDate());
						
						String month = (Integer.toString(now.getMonth() + 1)).length() == 1
						               ? "0" + Integer.toString(now.getMonth() + 1)
									   : Integer.toString(now.getMonth() + 1); 
						
						String yearGot = dateParts.size() == 2 
						                  ? year
								          : dateParts.get(2);
						
						if(StringUtils.equals(day, dateParts.get(0)) && 
						   StringUtils.equals(month, dateParts.get(1)) &&
						   StringUtils.equals(year, yearGot)){
							
							String durationOrVariableName = dateParts.get(0) +"." + dateParts.get(1) + "." + yearGot;
							boolean nodeIsOverdue = signalWaitStateByVariableWithoutTransitionTransactional(instance, durationOrVariableName, nodeInst.getName(), nodeInst, variableToSet,value);
							if(nodeIsOverdue){
								nodeInstanceCount++;
								i = dateList.length;
							}		
						}	
					}
				}
				catch (Exception e){logger.warn(e);}

				if(nodeInstanceCount == limit){
					return;
				}
			}
		}
	}

	@WebMethod(exclude=true)
	@Override
	public void setProcessVariableAndSignalProcessInstanceInWaitState(String pdName, String nodeIdentifier, String durationOrVariableName,String variableToSet,  String value, int limit) {

		List<ProcessInstance> processInstances = findActiveNotArchivedProcessInstancesByProcessDefinitionName(pdName);

		int nodeInstanceCount = 0;

		for (ProcessInstance instance : processInstances) {

			List<NodeInstance> nodeInstances = getActiveNodeInstancesByIdentifier(nodeIdentifier, instance);

			if(durationOrVariableName.startsWith("${"))
				durationOrVariableName = durationOrVariableName.replaceAll("\\$|\\{|\\}", "");

			for (NodeInstance nodeInst : nodeInstances) {
				try{
					boolean nodeIsOverdue = signalWaitStateByVariableWithoutTransitionTransactionalAndSetVariable(instance, durationOrVariableName, nodeInst.getName(), nodeInst, variableToSet,value);
					if(nodeIsOverdue){
						nodeInstanceCount++;
					}
				}
				catch (Exception e){logger.warn(e);}

				if(nodeInstanceCount == limit){
					return;
				}
			}
		}
	}

	private List<NodeInstance> getActiveNodeInstancesByIdentifier(String nodeIdentifier, ProcessInstance instance) {
		Query query = entityManager.createQuery("SELECT ni FROM "+NodeInstance.class.getName()+" ni" + " WHERE ni.processInstance.id = :id"
				+ " AND ni.realStart IS NOT null "
				+ " AND ni.realEnd IS null"
				+ " AND ni.name like :identifier||'%'");
		query.setParameter("id", instance.getId());
		query.setParameter("identifier", nodeIdentifier);
		List<NodeInstance> nodeInstances = query.getResultList();
		return nodeInstances;
	}
}
