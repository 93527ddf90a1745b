package com.solsarel.bpm.beans.impl;

import com.solsarel.base.LoomException;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.CPMManager;
import com.solsarel.bpm.beans.CPMManagerAsync;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.DocumentLog;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.BPMPropertyInterceptor;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.EDatabaseType;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.xml.FormXMLHelper;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.MilestoneNode;
import org.jbpm.graph.node.StartState;
import org.jbpm.jpdl.exe.MilestoneInstance;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

@WebService(name = "ProcessInstanceManager", portName="ProcessInstanceManagerSOAP", 
targetNamespace="http://www.loom-gmbh.de/ProcessInstanceManager")
@Stateless
@SecurityDomain("loom")
@Interceptors(value = { LicenseInterceptor.class, UniqueRequestIdInterceptor.class,
        WSExceptionInterceptor.class, LoomInjection.class })
public class ProcessInstanceManagerImpl implements ProcessInstanceManager
{
    private Log logger = LogFactory.getLog(getClass());

    @EJB
    private ProcessInstanceManager self;
    
    @EJB
    private CPMManager cpmManager;

    @EJB
    private CPMManagerAsync cpmManagerAsync;

    @EJB
    private SectionNodeMappingManager sectionNodeMappingManager;

    @EJB
    private IdentityManager identityManager;
    
    @EJB
    private DocumentManager documentManager;

    @EJB
    private ProcessDefinitionManager processDefinitionManager;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;
        
    private JbpmContext jbpmContext;
    
    @Override
    @ContextualRolesAllowed(@ContextualRole(name = "starter", target = ProcessDefinition.class))
    @Interceptors(value = { BPMPropertyInterceptor.class, CommonContextualRoleInterceptor.class })
    @WebMethod
    public ProcessInstance createSimpleProcessInstanceWithoutCPM(
            @ContextParameter(Class=ProcessDefinition.class) Long processDefinitionIDGot, Calendar calProcessStartTimeGot,
            Calendar calProcessEndTimeGot, String strNameGot, String strParameterGot)
    {
        ProcessInstance processInstance = null;
        processInstance = createNewProcessInstance(processDefinitionIDGot, calProcessStartTimeGot, calProcessEndTimeGot,
                strNameGot, strParameterGot, -1);
        
        return processInstance;
    }
    
    @ContextualRolesAllowed(@ContextualRole(name = "starter", target = ProcessDefinition.class))
    private ProcessInstance createNewProcessInstance(@ContextParameter(Class=ProcessDefinition.class) Long processDefinitionIDGot,
            Calendar calProcessStartTimeGot, Calendar calProcessEndTimeGot, String strNameGot, String strParameterGot,
            int calculateCPM)
    {
        User user = jbpmContext.getUser();
        if (user == null)
            user = identityManager.getCurrentUser();
        Client client = user.getClient();
        Calendar calNow = Calendar.getInstance();

        if (client == null)
        {
            throw new LoomException("the current user: " + user.getName() + " has no client!");
        }

        jbpmContext.setActorId(user.getEmail());

        ProcessDefinition pd = entityManager.find(ProcessDefinition.class, processDefinitionIDGot);

        logger.info("user: " + user.getName() + " starts instance of def: " + pd.getName() + ", version: " + pd.getVersion()
                + ", deployed by: " + pd.getCreationUser().getName() + " on: "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(pd.getCreationTimeStamp().getTime()));

        ProcessInstance processInstance = new ProcessInstance(pd, jbpmContext);
        EntityHelper.createFolderForBasicEntity(processInstance, entityManager, logger);

        Node n = pd.getStartState();
        processInstance.getRootToken().setNode(n);


        processInstance.setName(((processInstance.getId() != null ? processInstance.getId() + " - " : "") + "Instance of "
                + pd.getName()));

        processInstance.setCalendarProfil(client.getCalendarProfil());
        processInstance.setCreationUser(user);
        processInstance.setClient(client);
        
        processInstance.setCreationTimeStamp(calNow);
        processInstance.setCreationUser(user);
        processInstance.setLastModificationTimeStamp(calNow);
        processInstance.setLastModificationUser(user);
        processInstance.setLoop(pd.isLoop());
        processInstance.setEscalationHandler(pd.getEscalationHandler());

        processInstance.setScheduledStart(calProcessStartTimeGot);
        processInstance.setScheduledEnd(calProcessEndTimeGot);

        if (strNameGot != null && !"".equalsIgnoreCase(strNameGot))
            processInstance.setName(strNameGot);

        if (strParameterGot != null)
            processInstance.setParameter(strParameterGot);

        jbpmContext.save(processInstance);

        // create node instances
        Set<NodeInstance> nodeInstances = new TreeSet<NodeInstance>();
        List<Node> nodes = entityManager.createNamedQuery("node.list.by.processdefinition").setParameter("pdId", pd.getId())
        		.getResultList();
        
        for (Node node : nodes)
        {
            NodeInstance nodeInstance = null;
            if (node instanceof MilestoneNode)
                nodeInstance = EntityHelper.createBasicEntity(MilestoneInstance.class, node.getName(), client, user, logger);
            else
                nodeInstance = EntityHelper.createBasicEntity(NodeInstance.class, node.getName(), client, user, logger);
            
            nodeInstance.setProcessInstance(processInstance);
            nodeInstance.setNode(node);
            nodeInstance.setDuration(node.getDuration());
            nodeInstance.setCritical(node.isCritical());
            nodeInstance.setDescription(node.getDescription());
            entityManager.persist(nodeInstance);
            if (StartState.class.equals(node.getClass()))
            {
                processInstance.setStartNode(nodeInstance);
                nodeInstance.setRealStart(calNow);

            }
            nodeInstances.add(nodeInstance);
        }

        processInstance.setNodeInstances(nodeInstances);
        createSwimlaneInstances(processInstance, user);
        // 0 = asynchronous, 1 = synchronous, anything else = no CPM calculation
        switch (calculateCPM)
        {
            case 0:
                cpmManagerAsync.calculateCPM(processInstance.getId());
                break;
            case 1:
                cpmManager.calculateCPM(processInstance.getId());
                break;
        }        
        
        processInstance.getContextInstance().setVariable("processInstanceId", processInstance.getId().toString());
        createContextRolePermissions(processInstance.getProcessDefinition(), processInstance);
        
        // create and merge process variables defined in smart forms
        FormXMLHelper.createProcessVariables(processInstance, user, client, entityManager);

        return processInstance;
    }

    @ContextualRolesAllowed(@ContextualRole(name = "starter", target = ProcessDefinition.class))
    @Interceptors(value = CommonContextualRoleInterceptor.class)
    private ProcessInstance createProcessInstanceTransactional(
            @ContextParameter(Class=ProcessDefinition.class) Long processDefinitionIDGot, WSEntity wsEntityProcessInstanceGot,
            WSEntity wsEntitySmartFormGot)
    {
        ProcessInstance processInstance = null;
        String strNameGot = wsEntityProcessInstanceGot.getPropertyStringValue("name");
        String strParameterGot = wsEntityProcessInstanceGot.getPropertyStringValue("parameter");
        wsEntityProcessInstanceGot.getPropertyStringValue("description");
        wsEntityProcessInstanceGot.getPropertyStringValue("tags");
        String strStartGot = wsEntityProcessInstanceGot.getPropertyStringValue("scheduledStart");
        String strEndGot = wsEntityProcessInstanceGot.getPropertyStringValue("scheduledEnd");
        String strFolderGot = wsEntityProcessInstanceGot.getPropertyStringValue("tmp_pi_folder");
        Calendar calStartTimeGot = null;
        Calendar calEndTimeGot = null;
        String strPropertyName = "";
        SimpleDateFormat sdf = EntityHelper.simpleDateFormat;
        try
        {
            if (strStartGot != null && !"".equalsIgnoreCase(strStartGot))
            {
                strPropertyName = "process start time";
                calStartTimeGot = Calendar.getInstance();
                try
                {
                    calStartTimeGot.setTime(sdf.parse(strStartGot));
                }
                catch (ParseException e)
                {
                    // the time may also arrive URL-encoded as UTF-8
                    try
                    {
                        calStartTimeGot.setTime(sdf.parse(URLDecoder.decode(strStartGot, "UTF-8")));
                    }
                    catch (UnsupportedEncodingException e1)
                    {
                        throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE="
                                + "INVALID_FORMAT" + "]");
                    }
                }
            }

            if (strEndGot != null && !"".equalsIgnoreCase(strEndGot))
            {
                strPropertyName = "process end time";
                calEndTimeGot = Calendar.getInstance();
                try
                {
                    calEndTimeGot.setTime(sdf.parse(strEndGot));
                }
                catch (ParseException e)
                {
                    // the time may also arrive URL-encoded as UTF-8
                    try
                    {
                        calEndTimeGot.setTime(sdf.parse(URLDecoder.decode(strEndGot, "UTF-8")));
                    }
                    catch (UnsupportedEncodingException e1)
                    {
                        throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE="
                                + "INVALID_FORMAT" + "]");
                    }
                }
            }
            

            processInstance = createSimpleProcessInstance(processDefinitionIDGot, calStartTimeGot, calEndTimeGot, strNameGot,
                    strParameterGot);
            // merge also the other values of process instance
            EntityHelper.mergeEntity(processInstance, wsEntityProcessInstanceGot);
           
            User user = jbpmContext.getUser();
            if (user == null)
                user = identityManager.getCurrentUser();
            Client client = user.getClient();

            // create and merge process variables defined in smart forms
            FormXMLHelper.createProcessVariables(processInstance, user, client, entityManager);

            // merge the values from XHTML form to the created variables
            wsEntitySmartFormGot.setClassName("ProcessVariable");
            if (processInstance.getStartNode() == null) {
                throw new IllegalStateException("There is no start node for the selected process definition - " +
                		"process instance can't be created");
            }
            wsEntitySmartFormGot.setId(processInstance.getStartNode().getId());
            wsEntitySmartFormGot.addPropertie("processInstanceId", processInstance.getId() + "");
            EntityHelper.mergeProcessVariable(wsEntitySmartFormGot, sectionNodeMappingManager, entityManager, user);
            
    		ExecutionContext executionContext = new ExecutionContext(processInstance.getRootToken(), jbpmContext);
    		TaskMgmtInstance taskMgmtInstance = processInstance.getTaskMgmtInstance();
    		if (taskMgmtInstance.getSwimlaneInstances() != null) {
				Iterator<?> slIter = taskMgmtInstance.getSwimlaneInstances().values().iterator();
				while (slIter.hasNext()) {
					SwimlaneInstance swimlane = (SwimlaneInstance) slIter.next();
					taskMgmtInstance.performAssignment(swimlane.getSwimlane()
							.getAssignmentDelegation(), "", "", swimlane,
							executionContext, user);
				}
			}
            
            
            if(StringUtils.isNotBlank(strFolderGot)){
            	Folder tmpFolder = entityManager.find(Folder.class, Long.valueOf(strFolderGot));
            	if(tmpFolder != null){
            		// copy the temporary folder into the process instance and use the copy as its parent folder
            		tmpFolder = documentManager.copyFolder(tmpFolder.getId(), processInstance.getId(), true);
            		Folder originalfolder = processInstance.getParentFolder();
            		tmpFolder.setName(originalfolder.getName());
            		processInstance.setParentFolder(tmpFolder);
            		
            		
            		 // the documentLogs are linked to the tmp folder, they should be linked to the process token
                    String queryStr = "select d from " + DocumentLog.class.getName() + " d where d.token.name = :nm"; 
                    Query query = entityManager.createQuery(queryStr);
                    query.setParameter("nm", tmpFolder.getId() + "");
                    List<DocumentLog> dlList = query.getResultList();
                    for (DocumentLog dl : dlList){
                    	dl.setToken(processInstance.getRootToken());
                    }
            	}
            }    
            //check if there is an INTERNAL_SOFT_LINK in the wsEntity:
            String softlinkStr = wsEntitySmartFormGot.getPropertyStringValue("INTERNAL_SOFT_LINK");
            if (StringUtils.isNotBlank(softlinkStr))
            	processInstance.setSuperProcessInstance(findProcessInstanceByID(Long.valueOf(softlinkStr)));            
            entityManager.flush();
            
 
    		Token rootToken = processInstance.getRootToken();
    		rootToken.signal(jbpmContext);

            return processInstance;
        }
        catch (ParseException e)
        {
            throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE="
                    + "INVALID_FORMAT" + "]");
        }
        catch (NumberFormatException e)
        {
            throw new LoomException(e.getMessage() + "' [EXCEPTION_TYPE=" + "INVALID_FORMAT" + "]");
        }
        catch (NoSuchMethodException e)
        {
            throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE="
                    + "INVALID_FORMAT" + "]");
        }
        catch (InvocationTargetException e)
        {
            throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE="
                    + "INVALID_FORMAT" + "]");
        }
        catch (IllegalAccessException e)
        {
            throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE="
                    + "INVALID_FORMAT" + "]");
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Interceptors(value = BPMPropertyInterceptor.class)
    @WebMethod
    public ProcessInstance createProcessInstance(Long processDefinitionIDGot, WSEntity wsEntityProcessInstanceGot,
            WSEntity wsEntitySmartFormGot)
    {
    	ProcessDefinition pd = entityManager.find(ProcessDefinition.class, processDefinitionIDGot);
    	HibernateHelper.initProxy(pd.getEvents());
    	ProcessInstance processInstance = createProcessInstanceByPDName(pd.getName(), wsEntityProcessInstanceGot, wsEntitySmartFormGot);
        return processInstance;
    }

    /*
     * Calls through the bean proxy so that createProcessInstance runs in its own new transaction.
     */
    @Override
    public ProcessInstance createProcessInstanceInChildTransaction(Long processDefinitionIDGot, WSEntity wsEntityProcessInstanceGot,
            WSEntity wsEntitySmartFormGot)
    {
        return self.createProcessInstance(processDefinitionIDGot, wsEntityProcessInstanceGot, wsEntitySmartFormGot);    
    }	

    /* (non-Javadoc)
	 * @see com.solsarel.bpm.beans.ProcessInstanceManager#createSoftLinkProcessInstance(java.lang.Long, java.lang.String, com.solsarel.util.webservice.WSEntity, com.solsarel.util.webservice.WSEntity, java.lang.Boolean)
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@WebMethod(exclude = true)
	public ProcessInstance createSoftLinkProcessInstance(Long mainProcessInstanceId,
			String softLinkProcessDefinitionName, WSEntity processInstanceEntity, WSEntity processVariableEntity,
			Boolean archiveWithMainInstance) {
		return createSoftLinkProcessInstance(mainProcessInstanceId, softLinkProcessDefinitionName, processInstanceEntity,
				processVariableEntity, archiveWithMainInstance, null);
	}

    /* (non-Javadoc)
     * @see com.solsarel.bpm.beans.ProcessInstanceManager#createSoftLinkProcessInstance(java.lang.Long, java.lang.String, com.solsarel.util.webservice.WSEntity, com.solsarel.util.webservice.WSEntity)
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @WebMethod(exclude = true)
    public ProcessInstance createSoftLinkProcessInstance(Long mainProcessInstanceId, String softLinkProcessDefinitionName,
            WSEntity processInstanceEntity, WSEntity processVariableEntity)
    {
    	return createSoftLinkProcessInstance(mainProcessInstanceId, softLinkProcessDefinitionName, processInstanceEntity,
				processVariableEntity, null, null);
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @WebMethod(exclude = true)
    public ProcessInstance createSoftLinkProcessInstance(Long mainProcessInstanceId, String softLinkProcessDefinitionName,
			WSEntity processInstanceEntity, WSEntity processVariableEntity, Boolean archiveWithMainInstance,
			Set<Long> documentIdsToClone){
    	ProcessInstance originalProcessInstance = entityManager.find(ProcessInstance.class, mainProcessInstanceId);
    	if (originalProcessInstance == null)
    		throw new GenericException("Main ProcessInstance not found! id: " + mainProcessInstanceId);
    	
    	if (processInstanceEntity == null)
    		processInstanceEntity = new WSEntity();

    	processVariableEntity.removeProperty("processInstanceId");
    	processVariableEntity.removeProperty("INTERNAL_SOFT_LINK");
    	processVariableEntity.removeProperty("INTERNAL_SOFT_LINK_ARCHIVATION");
    	
        processVariableEntity.addPropertie("INTERNAL_SOFT_LINK", mainProcessInstanceId.toString());
        if (archiveWithMainInstance != null)
            processVariableEntity.addPropertie("INTERNAL_SOFT_LINK_ARCHIVATION", archiveWithMainInstance.toString());
        ProcessInstance softLinkProcessInstance = createProcessInstanceByPDName(softLinkProcessDefinitionName, 
        		processInstanceEntity, processVariableEntity);
        if (documentIdsToClone != null) {
        	for (Long documentId : documentIdsToClone) {
        		Document originalDocument = documentManager.getDocument(documentId);
        		if (originalDocument.getParentFolder() == null || 
        				!originalProcessInstance.getParentFolder().getId().equals(originalDocument.getParentFolder().getId())) {
            		throw new GenericException("Forbidden: Document with ID " + documentId + 
        					" is not a document of parent Processinstance with ID " + mainProcessInstanceId);        			
        		} else {
        			try {
						Document clonedDocument = documentManager.cloneDocument(originalDocument);
	        			clonedDocument.setParentFolder(softLinkProcessInstance.getParentFolder());
	        			clonedDocument.setRootParentFolder(softLinkProcessInstance.getParentFolder());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
        		}
        	}
        }
        return softLinkProcessInstance;
	}
    
    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @WebMethod
    public ProcessInstance createProcessInstanceByPDNameInChildTransaction(String processDefinitionNameGot, WSEntity wsEntityProcessInstanceGot,
            WSEntity wsEntitySmartFormGot)
    {
    	return createProcessInstanceByPDName(processDefinitionNameGot, wsEntityProcessInstanceGot, wsEntitySmartFormGot);
    }

    @Override
    @WebMethod
	public ProcessInstance createProcessInstanceByPDName(String processDefinitionNameGot, WSEntity wsEntityProcessInstanceGot,
			WSEntity wsEntitySmartFormGot) {
  
	int[] backup = new int[1];
	
    if (HibernateHelper.getDBType(entityManager) == EDatabaseType.MSSQL) {
		Session session = (Session) entityManager.getDelegate(); 
		session.doWork(new Work() { 
			@Override 
			public void execute(Connection connection) throws SQLException { 
				backup[0] = connection.getTransactionIsolation();
				connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED); 
			} 
		}); 
    }
    
		ProcessInstance pi = null;
		ProcessDefinition latestStartable = processDefinitionManager.findLatestStartableProcessDefinitionByName(processDefinitionNameGot);
		if(latestStartable != null){
			pi = createProcessInstanceTransactional(latestStartable.getId(), wsEntityProcessInstanceGot,
					wsEntitySmartFormGot);

		    if (HibernateHelper.getDBType(entityManager) == EDatabaseType.MSSQL) {
		    	Session session = (Session) entityManager.getDelegate(); 
				session.doWork(new Work() { 
					@Override 
					public void execute(Connection connection) throws SQLException { 
						connection.setTransactionIsolation(backup[0]);

					} 
				}); 
		    }
		    return pi;
		}else{
			String errMsg = "##Not enought rights - you need role 'starter' on latest '" + ProcessDefinition.class.getSimpleName()
	    	 + " (" + processDefinitionNameGot + ")'## msgInsufficentRights";
	    	throw new SecurityException(errMsg);
		}
	}
}
