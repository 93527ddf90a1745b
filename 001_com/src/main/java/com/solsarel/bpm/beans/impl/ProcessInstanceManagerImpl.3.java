package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.TemporaryJBPMManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.BPMPropertyInterceptor;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.ContextualSubject;
import com.solsarel.security.ContextualSubjectItem;
import com.solsarel.security.PermissionHelper;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.WsContextHelper;
import com.solsarel.util.annotations.ContextualAspect;
import com.solsarel.util.miscs.PerformanceLogger;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.tree.TreeLeaf;
import com.solsarel.util.tree.TreeNode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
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
import javax.xml.ws.WebServiceContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.dto.ProcessInstanceDto;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * The implementation of the ProcessInstance Manager.
 */
@WebService(name = "ProcessInstanceManager", 
targetNamespace = "http://www.bpm-vendor.example/ProcessInstanceManager", portName = "ProcessInstanceManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors(value = { LicenseInterceptor.class, UniqueRequestIdInterceptor.class, 
		WSExceptionInterceptor.class,
		LoomInjection.class })
public class ProcessInstanceManagerImpl implements ProcessInstanceManager {

    /**
     * logger ------------------------------------------------------------------------------------------------------------.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * identityManager ------------------------------------------------------------------------------------------------.
     */
    @EJB
    private IdentityManager identityManager;

    /**
     * context --------------------------------------------------------------------------------------------------------.
     */
    @Resource
    private WebServiceContext wsContext;

    /**
     * temporaryJBPMManager -------------------------------------------------------------------------------------------.
     */
    @EJB
    private TemporaryJBPMManager temporaryJBPMManager;

    /**
     * entityManager -------------------------------------------------------------------------------------------.
     */
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;


    /**
     * jbpmContext ----------------------------------------------------------------------------------------------------.
     */
    private JbpmContext jbpmContext;

    @ContextualAspect
    private ContextualSubject contextualSubject;

    /**
     * Creates a List of Swimlaneinstances.
     * 
     * @param processInstanceGot
     * @param user
     * @return a List of Swimlaneinstances
     */
    private Set<SwimlaneInstance> createSwimlaneInstances(ProcessInstance processInstanceGot, User user) {
        Client client = (user != null ? user.getClient() : null);
        Set<SwimlaneInstance> swimlaneInstances = new HashSet<SwimlaneInstance>();

        ProcessDefinition processDefinition = processInstanceGot.getProcessDefinition();
        TaskMgmtInstance taskMgmtInstance = processInstanceGot.getTaskMgmtInstance();
        entityManager.persist(taskMgmtInstance);
        ExecutionContext executionContext = new ExecutionContext(processInstanceGot.getRootToken(), jbpmContext);
        // first : collect
        Map<Long,Identity> iMap = new HashMap<Long,Identity>();
        for (Swimlane swimlane : processDefinition.getTaskMgmtDefinition().getSwimlaneSet()) {

            SwimlaneInstance swimlaneInstance = new SwimlaneInstance(swimlane, processInstanceGot);
            taskMgmtInstance.addSwimlaneInstance(swimlaneInstance);
            taskMgmtInstance.performAssignment(swimlane.getAssignmentDelegation(), "", "", swimlaneInstance,
                    executionContext, user);

            swimlaneInstance.setTaskMgmtInstance(processInstanceGot.getTaskMgmtInstance());
            swimlaneInstances.add(swimlaneInstance);
            // set client
            swimlaneInstance.setClient(client);
            entityManager.persist(swimlaneInstance);
            // create roles for participants!
            if (swimlaneInstance.getActor() != null) {
                iMap.put(swimlaneInstance.getActor().getId(), swimlaneInstance.getActor());
            }
            if (swimlaneInstance.getPooledActor() != null) {
                iMap.put(swimlaneInstance.getPooledActor().getId(), swimlaneInstance.getPooledActor());
            }

        }
        // mark existing participants so that no permission is created for them again
        List<ContextRolePermission> crps = getExistingCRPsForRoleAndContext("participant",
                ProcessInstance.class.getSimpleName(), processInstanceGot.getId());
        for (ContextRolePermission one : crps)
            iMap.put(one.getIdentity().getId(), null);
        
        for (Identity identity : iMap.values()) {
            if (identity != null && !(identity instanceof Client)) {
                ContextRolePermission crp = PermissionHelper.createContextRolePermission(
                        "participant", ProcessInstance.class.getSimpleName(), processInstanceGot
                                .getId(), identity, identityManager.getCurrentUser(), identityManager.getCurrentClient(),
                        logger);
                entityManager.persist(crp);
            }
        }
        return swimlaneInstances;
    }

    private List<ContextRolePermission> getExistingCRPsForRoleAndContext(String ctxRole, String ctxName, Long ctxId) {
        List<ContextRolePermission> crpList = entityManager.createQuery(
                "select crp from " + ContextRolePermission.class.getSimpleName()
                        + " crp where crp.client.id = :clientId " + "and crp.archive = :archive "
                        + "and crp.contextName = :ctxName " + "and crp.contextId = :ctxId " + "and crp.role = :role ")
                .setParameter("clientId", identityManager.getCurrentClient().getId())
                .setParameter("role", (ctxRole)).setParameter("ctxName", ctxName).setParameter("ctxId", ctxId)
                .setParameter("archive", false).getResultList();

        return crpList;
    }

    /**
     * finds critical processInstances.
     *
     * @param strProcessDefinitionNameGot the ProcessDefinition name of the ProcessInstances.
     * @return critical processinstances
     */
    @Override
    @Interceptors(BPMPropertyInterceptor.class)
    @WebMethod
    public List<ProcessInstance> findCriticalProcessInstances(String strProcessDefinitionNameGot) {

        Query q = entityManager.createQuery("SELECT o from " + ProcessInstance.class.getName()
                + " o WHERE o.scheduledEnd < sysdate() AND o.processDefinition.name = :pdname");
        q.setParameter("pdname", strProcessDefinitionNameGot);
        List<ProcessInstance> setReturn = (List<ProcessInstance>) q.getResultList();
        return setReturn;

    }

    /**
     * Finds a process instances by id
     */
    @Override
    @Interceptors(BPMPropertyInterceptor.class)
    @WebMethod
    public ProcessInstance findProcessInstanceByID(Long processInstanceIDGot) {
        return entityManager.find(ProcessInstance.class, processInstanceIDGot);
    }

    /**
     * Finds a ProcessInstance by its key
     */
    @Override
    @Interceptors(BPMPropertyInterceptor.class)
    @WebMethod
    public ProcessInstance findProcessInstanceByKey(String strKeyGot) {
        ProcessInstance loomProcessInstance = null;

        Query query = QueryHelper.createQuery("select o from " + ProcessInstance.class.getName() + " o"
                + " where o.key = :key", this);
        query.setParameter("key", strKeyGot);

        loomProcessInstance = (ProcessInstance) QueryHelper.getSingleResult(query);

        return loomProcessInstance;
    }

    /**
     * find all processinstances of ProcessDefinition with the given id.
     */
    @Override
    @Interceptors( { SortingInterceptor.class, BPMPropertyInterceptor.class })
    @WebMethod
    public List<ProcessInstance> findProcessInstancesByProcessDefinitionID(Long processDefinitionIDGot) {
        List<ProcessInstance> processInstances = null;

        contextualSubject = new ContextualSubject(identityManager.getCurrentUser());
        contextualSubject.add(new ContextualSubjectItem(ProcessInstance.class, "o", Arrays.asList(new String[] {
                "participant", "team-manager", "starter", "viewer" })));
        contextualSubject.add(new ContextualSubjectItem(ProcessDefinition.class, "o.processDefinition", Arrays
                .asList(new String[] { "owner" })));

        String strQuery = "select o from " + ProcessInstance.class.getName() + " o where o.processDefinition.id = :pd";
        Map<String,Object> queryParameter =new HashMap<String,Object>(); 
        queryParameter.put("pd", processDefinitionIDGot);
        Query query = QueryHelper.createQuery(strQuery,queryParameter,this);

        // finished to create the query, so reset the contextualsubject
        contextualSubject = null;

        processInstances = (List<ProcessInstance>) query.getResultList();

        return processInstances;
    }

    /**
     * find all ProcessInstances of ProcessDefinition with given name.
     */
    @Override
    @Interceptors( { SortingInterceptor.class, BPMPropertyInterceptor.class })
    @WebMethod
    public List<ProcessInstance> findProcessInstancesByProcessDefinitionName(String processDefinitionNameGot) {
    	PerformanceLogger perflog = new PerformanceLogger();
    	// write Log
        long LogStart = System.currentTimeMillis();        
        perflog.qLog("PIs by PD Name start");        
        
        List<ProcessInstance> processInstances = null;
        Map<String,Object> queryParameter = new HashMap<String,Object>();
        queryParameter.put("pdname", processDefinitionNameGot);
               
        String strQuery = "select pi from " + ProcessInstance.class.getName()
                + " pi WHERE  pi.processDefinition.name = :pdname ";

        // set up ctx-subject for prosso-rights
        contextualSubject = new ContextualSubject(identityManager.getCurrentUser());
        contextualSubject.add(new ContextualSubjectItem(ProcessInstance.class, "pi", Arrays.asList(new String[] {
                "participant", "team-manager", "starter", "viewer" })));
        contextualSubject.add(new ContextualSubjectItem(ProcessDefinition.class, "pi.processDefinition", Arrays
                .asList(new String[] { "owner" })));                
        perflog.qLog("contextualSubject created");
        
        // create pq
        Query query = QueryHelper.createQuery(strQuery, queryParameter, this,true,false,true,false,!identityManager.isCurrentSuperClient(),true,false);
        perflog.qLog("Query created");
        
        // finished to create the query, so reset the contextualsubject
        contextualSubject = null;

        processInstances = (List<ProcessInstance>) query.getResultList();

        perflog.log("PI query done");
        return processInstances;
    }
    
    @Override
    public List<ProcessInstanceDto> findProcessInstancesByProcessDefinitionNameExport(String pdName) {
    	StringBuilder strQuery =  new StringBuilder("select new org.jbpm.graph.dto.ProcessInstanceDto" +
    			"(pi.name, pi.processDefinition.name,pi.start,pi.end,pi.scheduledEnd,pi.creationUser.name,pi.creationUser.namefirst,pi.creationUser.namelast, pi.processVariableIndex.value1, pi.processVariableIndex.value2, pi.processVariableIndex.value3, pi.processVariableIndex.value4, pi.processVariableIndex.value5, pi.processVariableIndex.value6, pi.processVariableIndex.value7, pi.processVariableIndex.value8, pi.processVariableIndex.value9, pi.processVariableIndex.value10, pi.countBlogEntries, pi.countDocuments)" +
    			" from "
                + ProcessInstance.class.getName()
                + " pi WHERE pi.client = :cli AND pi.archive = false AND pi.deleted = false AND pi.processDefinition.name = :pdname");
    	
        strQuery=WsContextHelper.sorting(wsContext, strQuery, "pi");                
        Map<String,Object> params = new HashMap<String,Object>();        
        params.put("pdname", pdName);
        params.put("cli", identityManager.getCurrentClient());
        
        Query q = QueryHelper.createQuery(strQuery.toString(), params, this,false,false,false,false,false,false,false,null,"pi");
    	List<ProcessInstanceDto> res = (List<ProcessInstanceDto>)q.getResultList();	    	
    	return res;
    }

    /**
     * find all ProcessInstances of a user with the given user id.
     */
    @Override
    @Interceptors( { SortingInterceptor.class, BPMPropertyInterceptor.class })
    @WebMethod
    public List<ProcessInstance> findProcessInstancesByUser(Long userIDGot) {
        // Fetch all groups for the user
        List<Group> groupsByUser = identityManager.getGroupsByUser(userIDGot);
        List<Long> groupIds = EntityHelper.extractIdsAsList(groupsByUser);

        String strQuery = "select o from " + ProcessInstance.class.getName() + " o where (o.creationUser = :userID";

        // if the user is in at least one group => lets extend our where next clause
        if (groupIds.size() > 0) {
            strQuery += " OR " + QueryHelper.chunkINList("(", ")", "o.creationGroup", groupIds);
        }
        strQuery += ")";

        // if we have a property, which indicates, that we should only return processinstances of the main process
        // we add this condition
        if (DefaultConfiguration.getPropertyValue("my-instances-mainprocess-only").equalsIgnoreCase("true")) {
            strQuery += " AND o.superProcessToken is null AND o.superProcessInstance is null";
        }

        Map<String,Object> queryParameter = new HashMap<String,Object>();
        queryParameter.put("userID", entityManager.find(Identity.class, userIDGot));

        // prepare explicit prosso-rights
        contextualSubject = new ContextualSubject(identityManager.getCurrentUser());
        contextualSubject.add(new ContextualSubjectItem(ProcessInstance.class, "o", Arrays.asList(new String[] {
                "participant", "team-manager", "starter" })));
        contextualSubject.add(new ContextualSubjectItem(ProcessDefinition.class, "o.processDefinition", Arrays
                .asList(new String[] { "owner" })));

        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);

        // finished to create the query, so reset the contextualsubject
        contextualSubject = null;

        List<ProcessInstance> processInstances = (List<ProcessInstance>) query.getResultList();

        return processInstances;
    }

    /**
     * Finds rather critical ProcessInstances of ProcessDefinitionId.
     *
     * @param processDefinitionIDGot
     *            the ProcessDefinitionId of the ProcessInstances to be found.
     * @return a list of ProcessInstances.
     */
    @Override
    @Interceptors(BPMPropertyInterceptor.class)
    @WebMethod
    public List<ProcessInstance> findRatherCriticalProcessInstances(Long processDefinitionIDGot) {
        List<ProcessInstance> ratherCriticalInstances = null;
        return ratherCriticalInstances;
    }

    /**
     * Finds uncritical ProcessInstances of ProcessDefinitionId.
     *
     * @param processDefinitionIDGot
     *            the ProcessDefinitionId of the ProcessInstances to be found.
     * @return a list of ProcessInstances.
     */
    @Override
    @Interceptors(BPMPropertyInterceptor.class)
    @WebMethod
    public List<ProcessInstance> findUnCriticalProcessInstances(Long processDefinitionIDGot) {
        List<ProcessInstance> unCriticalInstances = null;
        return unCriticalInstances;
    }

    /**
     * Returns Token by Node Name.
     * 
     * @param tokenGot
     *            to look in
     * @param strNodeNameGot
     *            to look for
     * @return child Node OR null
     */
    private static Token getTokenForNode(Token tokenGot, String strNodeNameGot) {
        
        /* check the token's node */
        // extract nodename from given nodeName (or use as given)
        String cleanNodeName = strNodeNameGot;        
        int index = strNodeNameGot.lastIndexOf(" (L:");
        if(index >-1)
        	cleanNodeName = cleanNodeName.substring(0, index);
        
        if (cleanNodeName.equalsIgnoreCase(tokenGot.getNode().getName())) {
            return tokenGot;
        }
        

        /* check all child's nodes */
        for (Token childToken : tokenGot.getChildren().values()) {
            // rekursively call is the only called which does the rekursive things.
            if (getTokenForNode(childToken, cleanNodeName) != null) {
                return getTokenForNode(childToken, cleanNodeName);
            }
        }

        return null;
    }

    /**
     * builds up a rekursive tree with token, nodes and transitions.
     * 
     * @param tokenGot
     *            token to look in
     * @return rekursive treenode strucuture
     */
    private static TreeNode getTokenRekursive(Token tokenGot) {

        TreeNode tokenTree = new TreeNode();

        tokenTree.setType(Token.class.getSimpleName());
        tokenTree.setName(tokenGot.getNode().getName());
        tokenTree.setImage(Token.class.getSimpleName() + ".png");
        tokenTree.setId(tokenGot.getId());

        Map<String, Token> childsMap = null;
        Set<Map.Entry<String, Token>> childTokenSet = null;

        childsMap = tokenGot.getChildren();
        if (childsMap != null) {
            childTokenSet = childsMap.entrySet();
        }
        if (childTokenSet != null && childTokenSet.size() > 0) {
            for (Map.Entry childTokenEntry : childTokenSet) {
                Token childToken = (Token) childTokenEntry.getValue();
                TreeNode childTokenTree = getTokenRekursive(childToken);
                tokenTree.addChild(childTokenTree);
            }
        } else {
            // leaf tokens list their leaving transitions
            for (Transition transition : tokenGot.getNode().getLeavingTransitions()) {
                TreeLeaf transitionTreeLeaf = new TreeLeaf();

                transitionTreeLeaf.setType(Transition.class.getSimpleName());
                transitionTreeLeaf.setId(transition.getId());
                transitionTreeLeaf.setName(transition.getName());
                transitionTreeLeaf.setDescription(transition.getDescription());
                transitionTreeLeaf.setImage(Transition.class.getSimpleName() + ".png");

                tokenTree.addChild(transitionTreeLeaf);
            }
        }
        return tokenTree;
    }

    /**
     * Sends back the rootToken by a given ProcessInstance ID.
     * 
     * @param processInstanceIDGot the processInstance ID of the ProcessInstance to be found.
     * @return the RootToken of the ProcessInstance.
     */
    @Override
    @WebMethod
    public Token getRootTokenByProcessInstanceID(Long processInstanceIDGot) {
        ProcessInstance bean = temporaryJBPMManager.getProcessInstance(processInstanceIDGot);

        Token token = bean.getRootToken();
        return token;
    }

    /**
     * creates a tree structur from the token and transition id to let the node execute.
     * 
     * @param tokenIDGot
     *            the token to signal from AND to
     * @param transitionIDGot
     *            the transition to move
     * @return a tree structur with the process instance execution
     */
    @Override
    @WebMethod
    public TreeNode signal(Long tokenIDGot, Long transitionIDGot) {
        TreeNode pathOfExecution = null;

        Token token = temporaryJBPMManager.getToken(tokenIDGot);

        if (transitionIDGot == null || transitionIDGot == 0) {
            token.signal(jbpmContext);
        } else {
            Transition transition = entityManager.find(Transition.class, transitionIDGot);
            token.signal(transition, jbpmContext);
        }

        ProcessInstance processInstance = (ProcessInstance) token.getProcessInstance();
        pathOfExecution = getTokenRekursive(processInstance.getRootToken());

        return pathOfExecution;
    }

    @Override
    @WebMethod    
    public String setProcessVariableAndSignalProcessInstanceByTransitionName(Long processInstanceIDGot, String strVariableNameGot, String strDecision, String strNodeNameGot, String transitionNameGot) {
        return setProcessVariableAndSignalProcessInstanceByTransitionNameAssignment(processInstanceIDGot, strVariableNameGot, strDecision, strNodeNameGot, transitionNameGot, identityManager.getCurrentUser());
    }

    /**
     * Signals a process instance with given ID at the given node name through the given transition ID.
     * 
     * @param processInstanceIDGot The process instance ID
     * @param strNodeNameGot The node name
     * @param transitionIDGot The transition ID
     * @return a tree structur with the process instance execution
     */
    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @WebMethod
    public TreeNode signalProcessInstance(Long processInstanceIDGot, String strNodeNameGot, Long transitionIDGot) {
        
        ProcessInstance processInstance = findProcessInstanceByID(processInstanceIDGot);
        // simply signal the process
        return simplySignalProcessInstance (processInstance, strNodeNameGot, transitionIDGot);
        
        
    }

    /**
     * Signals a process instance waiting in a specified node and then sets the specified process variable.
     * 
     * @param processInstanceIDGot The process instance ID
     * @param strNodeNameGot The node name
     * @param transitionIDGot The transition ID
     * @param varName Name of the variable to set
     * @param varValue Value of the variable to set
     * @return a tree structur with the process instance execution
     */
    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @WebMethod(exclude = true)
    public TreeNode signalProcessInstanceAndSetVariableTransactional(Long processInstanceIDGot, String strNodeNameGot, Long transitionIDGot, String varName, String varValue) {
        
        ProcessInstance processInstance = findProcessInstanceByID(processInstanceIDGot);
        // simply signal the process
        TreeNode pathOfExecution = simplySignalProcessInstance (processInstance, strNodeNameGot, transitionIDGot);
        // now finally
        processInstance.getContextInstance().setVariable(varName, varValue);
        
        return pathOfExecution;        
    }

    
    /**
     * Sets the specified process variable and signals a process instance waiting in a specified node.
     * 
     * @param processInstanceIDGot The process instance ID
     * @param strNodeNameGot The node name
     * @param transitionIDGot The transition ID
     * @param varName Name of the variable to set
     * @param varValue Value of the variable to set
     * @return a tree structur with the process instance execution
     */
    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @WebMethod(exclude = true)
    public TreeNode setVariableAndSignalProcessInstance(Long processInstanceIDGot, String strNodeNameGot, Long transitionIDGot, String varName, String varValue) {
        
        ProcessInstance processInstance = findProcessInstanceByID(processInstanceIDGot);
        processInstance.getContextInstance().setVariable(varName, varValue);
        
        // simply signal the process
        TreeNode pathOfExecution = simplySignalProcessInstance (processInstance, strNodeNameGot, transitionIDGot);
        
        return pathOfExecution;        
    }
    
    
    /**
     * Signals a given ProcessInstance at a specified token (by nodeName) through a specified transition (ID wise)
     * 
     * @param processInstance
     *            The ProcessInstanace to signal
     * @param strNodeNameGot
     *            The node name to signal.
     * @param transitionIDGot
     *            The TransitionId to trigger signal
     * @return a tree structur with the process instance execution, or null if no token waits at the node
     */
    @Override
    @WebMethod(exclude = true)
    public TreeNode simplySignalProcessInstance(ProcessInstance processInstance, String strNodeNameGot, Long transitionIDGot) {
        TreeNode pathOfExecution = null;
        
        // only in case the process instance is alive
                        
        if (!processInstance.isArchive() && !processInstance.hasEnded()) {
            
            // find the token waiting at the given node
            Token token = getTokenForNode(processInstance.getRootToken(), strNodeNameGot);
            if (token == null) {
                logger.warn("Token for Node was not found. pi: " + processInstance.getId() + " node: " + strNodeNameGot + " transition: " + transitionIDGot);
                return null;
            }
            
            if (transitionIDGot == null || transitionIDGot == 0) {
                token.signal(jbpmContext);
            } else {
                Transition transition = entityManager.find(Transition.class, transitionIDGot);
                token.signal(transition, jbpmContext);
            }
            
            pathOfExecution = getTokenRekursive(processInstance.getRootToken());                        
        } else {    // else throw an Exception
            String strReturn = null;
            
            if ( (strReturn = DefaultConfiguration.getPropertyValue("signal-failed-pi-ended-response")) == null) {
                strReturn = "processinstance with id " + processInstance.getId() + " already ended or archived - no signal done";
            }
            throw new LoomException(strReturn);
        }
        
        return pathOfExecution;                    
    }
    
}
