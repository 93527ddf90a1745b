package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.actionhandler.PredefinedDecisionHandler;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.TemporaryJBPMManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.SectionNodeMapping;
import com.solsarel.bpm.event.BoundaryEventHandler;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.BPMPropertyInterceptor;
import com.solsarel.interception.EscalationStatusCalculator;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.NullPointerConstraintInterceptor;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.interception.TimeInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.WsContextHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.calendar.BusinessCalendar;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.SharedStrings;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.MailNode;
import org.jbpm.graph.node.State;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.instantiation.Delegation;
import org.jbpm.jpdl.exe.MilestoneInstance;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jfree.date.SerialDate;
import org.xlsx4j.exceptions.Xlsx4jException;
import org.xlsx4j.sml.CTRElt;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;
import org.xlsx4j.sml.SheetData;
import org.xlsx4j.sml.Worksheet;

@WebService(name = "NodeManager", targetNamespace = "http://www.vendor.example/NodeManager", portName = "NodeManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({LicenseInterceptor.class, LoomInjection.class})
public class NodeManagerImpl implements NodeManager {
    private Log logger = LogFactory.getLog(this.getClass());

    @Resource
    private SessionContext sessionContext;

    // Every query and entity change in this class goes through this persistence context. Entities
    // returned by find or by queries are managed, so setter calls on them are written at
    // transaction commit without an explicit merge.
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;
    // Used for the jBPM task lists, for token signalling, for ending task instances and for
    // building execution contexts. Every method that touches it needs it to be non-null when it
    // runs.
    private JbpmContext jbpmContext;

    @EJB
    private LoomEmailManager emailManager;
    @EJB
    private IdentityManager identityManager;

    @EJB
    private TemporaryJBPMManager temporaryJBPMManager;

    // Passed to QueryHelper and WsContextHelper so that sorting options of the current web service
    // request can shape the generated queries.
    @Resource
    private WebServiceContext wsContext;

    @Resource
    private EJBContext ejbContext;

    // Markers of generated transition names: a name that starts with the "sid-" prefix or contains
    // one of the other two strings is treated as having no readable label, and the target node
    // instance's name is shown instead.
    public static final String strPARAMETER_DEFAULT_TRANSITION_NAME_SIGNAVIO = "SequenceFlow_";
    public static final String strPARAMETER_DEFAULT_TRANSITION_NAME_SIGNAVIO_BPMN = "sid-";
    public static final String strPARAMETER_DEFAULT_TRANSITION_NAME_IGRAFX = "connector_ID";

    @Override
    @WebMethod
    public Node findNodeByID(Long idGot) {
        Node node = null;
        // EntityManager.find returns null for an unknown id, so callers get null rather than an
        // exception.
        node = entityManager.find(Node.class, idGot);
        return node;
    }

    @Override
    @WebMethod
    public List<Node> findNodesByProcessDefinitionID(Long processDefinitionIDGot) {
        // The id must belong to an existing definition, because the node collection is read
        // straight from the result of find.
        ProcessDefinition bean = entityManager.find(ProcessDefinition.class,
                processDefinitionIDGot);
        // Copies the definition's node collection into a new list, so a caller that changes the
        // returned list leaves the definition's own collection untouched.
        List<Node> result = new ArrayList<Node>(bean.getNodes().size());
        result.addAll(bean.getNodes());
        return result;
    }

    @Override
    @WebMethod(exclude = true)
    @SuppressWarnings("unchecked")
    public List<Node> findSortedNodeListByProcessDefinitionID(Long processDefinitionIDGot) {
        // Unlike findNodesByProcessDefinitionID, the result here comes from a query ordered by
        // ascending node id, not from the order of the definition's collection.
        String strQuery = "select node from " + Node.class.getName()
                + " node where node.processDefinition.id = :processDefinitionIDGot  order by node.id asc";
        Query query = entityManager.createQuery(strQuery);
        query.setParameter("processDefinitionIDGot", processDefinitionIDGot);
        return query.getResultList();
    }

    @Override
    @Interceptors({EscalationStatusCalculator.class})
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @WebMethod
    public NodeInstance findNodeInstanceByID(Long nodeInstanceID) {
        NodeInstance nodeInstance = null;
        // REQUIRES_NEW runs the lookup in its own transaction, and EscalationStatusCalculator runs
        // around it when it is called through the container.
        nodeInstance = entityManager.find(NodeInstance.class, nodeInstanceID);
        return nodeInstance;
    }

    @Override
    @WebMethod
    public MilestoneInstance findMilestoneInstanceByID(long milestoneInstanceId) {
        return entityManager.find(MilestoneInstance.class, milestoneInstanceId);
    }

    @Override
    @SuppressWarnings("unchecked")
    @ContextualRolesAllowed({@ContextualRole(name = "participant", target = ProcessInstance.class),
            @ContextualRole(name = "starter", target = ProcessInstance.class),
            @ContextualRole(name = "team-manager", target = ProcessInstance.class),
            @ContextualRole(name = "owner", target = ProcessDefinition.class)})
    @Interceptors({CommonContextualRoleInterceptor.class, SortingInterceptor.class,
            EscalationStatusCalculator.class})
    @WebMethod
    public List<NodeInstance> findNodeInstancesByProcessInstanceID(@ContextParameter(Class = ProcessInstance.class) Long processInstanceID) {
        // Drops nodes whose discriminator is one of seven letters. The same exclusion set appears
        // in the other open, count and add-on queries below, while
        // findBlockingNodeInstancesByProcessInstanceID keeps 'H' and drops 'M'.
        String strQuery = "select o from " + NodeInstance.class.getName()
                + " o where o.processInstance.id = :instanceID AND o.node.class not in('D','N','F','J','R','E','H')";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("instanceID", processInstanceID);
        Query query = QueryHelper.createQuery(strQuery, params, this, false, false, false, false, true, true, true);
        return query.getResultList();
    }

    @Override
    @WebMethod
    @SuppressWarnings("unchecked")
    public List<NodeInstance> findBlockingNodeInstancesByProcessInstanceID(Long processInstanceID) {
        // The query is built in a StringBuilder because WsContextHelper.sorting appends to the
        // text, so any ORDER BY it adds lands after the WHERE clause and must use the alias "ni".
        StringBuilder queryBuilder = new StringBuilder("SELECT ni FROM ");
        queryBuilder.append(NodeInstance.class.getName())
                .append(" ni WHERE ni.processInstance.id = :piId AND ni.node.class NOT IN ('D', 'N', 'F', 'J', 'R', 'E', 'M')");

        // Sorting has to be applied before createQuery, because afterwards the JPQL text is fixed.
        queryBuilder = WsContextHelper.sorting(wsContext, queryBuilder, "ni");
        Query query = entityManager.createQuery(queryBuilder.toString());
        query.setParameter("piId", processInstanceID);
        return query.getResultList();
    }

    @Override
    @SuppressWarnings("unchecked")
    @Interceptors({SortingInterceptor.class, NullPointerConstraintInterceptor.class, EscalationStatusCalculator.class, TimeInterceptor.class, BPMPropertyInterceptor.class})
    @WebMethod
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<NodeInstance> findOpenNodeInstancesByProcessInstanceID(Long processInstanceID) {

        // Open means started (realStart set), not yet ended (realEnd null), not an excluded node
        // class, and inside a process instance that has not ended. The id is written into the
        // query text, so a null id yields "= null", which matches no row.
        String strQuery = "select o from " + NodeInstance.class.getName() + " o"
                + "  left join o.node.translations trans"
                + " left join o.node.defaultTranslations defaultTrans"
                + " where "
                + "   o.processInstance.id = " + processInstanceID
                + " and o.realStart is not null" + " and o.realEnd is null "
                + " AND o.node.class not in('D','N','F','J','R','E','H')"
                + " AND o.processInstance.end IS NULL ";

        Query query = QueryHelper.createQuery(strQuery, this);
        return query.getResultList();
    }

    @Override
    @WebMethod
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<NodeInstance> findOpenNodeInstancesByProcessInstanceIDForSignavio(Long processInstanceID) {
        // A plain this-call skips the bean proxy, so the callee's interceptors (sorting,
        // escalation status, time and property handling) and its REQUIRES_NEW attribute do not
        // apply to this path; only this method's own annotations take effect.
        return this.findOpenNodeInstancesByProcessInstanceID(processInstanceID);
    }

    @Override
    @WebMethod
    public List<SectionNodeMapping> findActualSectionNodeMappingByProcessInstance(Long processInstanceID) {
        // Local call again, so the open instances come back without the interceptors that a
        // container call would add.
        List<NodeInstance> activeNodeInstances = findOpenNodeInstancesByProcessInstanceID(processInstanceID);
        if (activeNodeInstances != null && activeNodeInstances.size() != 0) {
            // Builds an IN list from the node ids of the open instances and drops the trailing
            // comma. With open instances on nodes 5 and 9 the text ends "IN ( 5,9 ) OR
            // o.processDefinition.id= '<definition id>'", so it also returns mappings attached to
            // the whole definition, taken from the first open instance.
            String strQuery = "SELECT o FROM " + SectionNodeMapping.class.getName() + " o WHERE o.node IN ( ";
            for (NodeInstance ni : activeNodeInstances) {
                strQuery += ni.getNode().getId() + ",";
            }
            strQuery = strQuery.substring(0, strQuery.lastIndexOf(","))
                    + " ) OR o.processDefinition.id= '"
                    + activeNodeInstances.get(0).getProcessDefinition().getId() + "'";
            return entityManager.createQuery(strQuery).getResultList();
        } else {
            // Returns null, not an empty list, when no instance is open, so callers must check for
            // null.
            return null;
        }
    }

    @Override
    @WebMethod
    @SuppressWarnings("unchecked")
    public List<SectionNodeMapping> findActualSectionNodeMappingByNode(Long nodeID) {
        List<SectionNodeMapping> result = new ArrayList<SectionNodeMapping>();
        // For an unknown node, or a node without a process definition, the result stays the empty
        // list created above.
        Node node = entityManager.find(Node.class, nodeID);
        if (node != null && node.getProcessDefinition() != null) {
            String strQuery = "SELECT o FROM " + SectionNodeMapping.class.getName() + " o WHERE o.node.id = "
                    + nodeID + " OR o.processDefinition.id = " + node.getProcessDefinition().getId() + "";
            // Returns the mappings of the node itself together with those attached to its whole
            // process definition.
            result = QueryHelper.<SectionNodeMapping>performeSimpleQuery(strQuery, entityManager);
        }
        return result;
    }

    @Override
    @WebMethod
    @SuppressWarnings("unchecked")
    public List<SectionNodeMapping> findSectionNodeMappingByProcessDefinitionId(Long processDefinitionId) {
        String strQuery = "SELECT o FROM " + SectionNodeMapping.class.getName()
                + " o WHERE o.processDefinition.id = " + processDefinitionId;
        return QueryHelper.<SectionNodeMapping>performeSimpleQuery(strQuery, entityManager);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SectionNodeMapping> findActualSectionNodeMappingByNodeWithoutProcessDefinition(Node node) {
        List<SectionNodeMapping> result = new ArrayList<>();
        // The node must be non-null. Unlike findActualSectionNodeMappingByNode, only mappings tied
        // directly to the node are returned, not the definition-wide ones.
        String strQuery = "SELECT o FROM " + SectionNodeMapping.class.getName() + " o WHERE o.node.id = "
                + node.getId();
        result = QueryHelper.<SectionNodeMapping>performeSimpleQuery(strQuery, entityManager);
        return result;
    }

    @Override
    @Interceptors({EscalationStatusCalculator.class, BPMPropertyInterceptor.class})
    @WebMethod()
    @SuppressWarnings("unchecked")
    public List<NodeInstance> findDoneNodeInstancesByProcessInstanceID(Long processInstanceID) {
        // Done means realEnd is set. No node class is excluded here, so decisions, forks and the
        // like appear as well.
        String strQuery = "select o from " + NodeInstance.class.getName()
                + " o where o.processInstance.id = :instanceID and o.realEnd != null";

        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("instanceID", processInstanceID);

        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);
        return query.getResultList();
    }

    @Override
    @Interceptors({EscalationStatusCalculator.class, BPMPropertyInterceptor.class})
    @WebMethod()
    @SuppressWarnings("unchecked")
    public List<NodeInstance> findAllDoneNodeInstancesByProcessInstanceID(Long processInstanceID) {
        List<NodeInstance> result = new ArrayList<NodeInstance>();
        // Uses Hibernate's Criteria API through the JPA delegate session instead of QueryHelper,
        // with the same two conditions as findDoneNodeInstancesByProcessInstanceID; the results
        // are copied into a fresh list.
        Session session = (Session) entityManager.getDelegate();
        result.addAll(session.createCriteria(NodeInstance.class)
                .add(Restrictions.eq("processInstance.id", processInstanceID))
                .add(Restrictions.isNotNull("realEnd")).list());
        return result;
    }

    @Override
    @WebMethod(exclude = true)
    @Interceptors({EscalationStatusCalculator.class})
    @SuppressWarnings("unchecked")
    public List<NodeInstance> findNodeInstancesByProcessInstanceIDQuery(Long processInstanceID, String strQueryAddOn) {
        List<NodeInstance> instanceNodes = null;
        // A null add-on falls back to findNodeInstancesByProcessInstanceID through a local call,
        // so that method's contextual role, sorting and escalation interceptors do not run here.
        if (strQueryAddOn == null) {
            instanceNodes = findNodeInstancesByProcessInstanceID(processInstanceID);
        } else {
            // The add-on is appended verbatim after the WHERE conditions, so it must begin with a
            // space and be valid JPQL, for example " and o.realEnd is null order by o.id".
            Query query = entityManager.createQuery("select o from " + NodeInstance.class.getName()
                    + " o where o.processInstance.id = :instanceID and o.node.class not in('D','N','F','J','R','E','H')"
                    + strQueryAddOn);
            query.setParameter("instanceID", processInstanceID);
            instanceNodes = query.getResultList();
        }

        return instanceNodes;
    }


    @Override
    @SuppressWarnings("unchecked")
    @WebMethod()
    @Interceptors({EscalationStatusCalculator.class, BPMPropertyInterceptor.class})
    public List<NodeInstance> getMyCurrentNodeInstances() {
        List<NodeInstance> instanceNodes = new ArrayList<NodeInstance>();

        // The caller principal's name is used as the jBPM actor id for both the personal and the
        // pooled task lists.
        String strUserName = sessionContext.getCallerPrincipal().getName();

        List<TaskInstance> taskInstances = jbpmContext.getTaskList(strUserName);
        for (TaskInstance taskInstance : taskInstances) {
            Node node = taskInstance.getTask().getTaskNode();
            ProcessInstance processInstance = taskInstance.getProcessInstance();
            Query query = QueryHelper.createQuery("select o from " + NodeInstance.class.getName()
                    + " o where o.node.id = :nodeID and o.processInstance.id = :pi", wsContext, entityManager);
            query.setParameter("nodeID", node.getId());
            query.setParameter("pi", processInstance.getId());
            List<NodeInstance> listTemp = query.getResultList();
            // Takes the last row for the task's node in that process instance, so at least one
            // node instance must exist; with an empty list, get(-1) throws. Which row is last
            // depends on the order QueryHelper gives the query.
            NodeInstance nextNodeInstance = listTemp.get(listTemp.size() - 1);

            instanceNodes.add(nextNodeInstance);
        }
        // Pooled tasks are resolved to node instances the same way and added after the personal
        // ones.
        List<TaskInstance> pooledTaskInstances = jbpmContext.getTaskMgmtSession().findPooledTaskInstances(
                strUserName);
        for (TaskInstance taskInstance : pooledTaskInstances) {
            Node node = taskInstance.getTask().getTaskNode();
            ProcessInstance processInstance = taskInstance.getProcessInstance();
            Query query = QueryHelper.createQuery("select o from " + NodeInstance.class.getName()
                    + " o where o.node.id = :nodeID and o.processInstance.id = :pi", wsContext, entityManager);
            query.setParameter("nodeID", node.getId());
            query.setParameter("pi", processInstance.getId());
            List<NodeInstance> listTemp = query.getResultList();
            NodeInstance nextInstanceNode = listTemp.get(listTemp.size() - 1);

            instanceNodes.add(nextInstanceNode);
        }

        return instanceNodes;
    }

    @Override
    @SuppressWarnings("unchecked")
    @WebMethod(exclude = true)
    public String getSignavioIdsOfCriticalNodes(final Long processInstanceId) {
        // Critical instances are ordered by their calFAZ value, so the ids come out in that order.
        Query q = entityManager.createQuery("SELECT ni.node.signavioShapeId FROM " + NodeInstance.class.getName()
                + " ni WHERE ni.critical = true AND ni.processInstance.id = :piid ORDER BY ni.calFAZ");
        q.setParameter("piid", processInstanceId);
        final List<String> signavioShapeIds = QueryHelper.getResultList(q);
        String strShapeIds = "";
        for (String shapeId : signavioShapeIds) {
            strShapeIds += shapeId + ",";
        }
        // Removes the trailing comma left by the loop; for shape ids "a" and "b" the loop yields
        // "a,b," and the result is "a,b". With no critical instances the result is the empty
        // string.
        if (strShapeIds.contains(",")) {
            strShapeIds = strShapeIds.substring(0, strShapeIds.length() - 1);
        }
        return strShapeIds;
    }
    
    // obtains all started but not yet ended NodeInstances
    @Override
    @SuppressWarnings("unchecked")
    @Interceptors(BPMPropertyInterceptor.class)
    @WebMethod(exclude = true)
    public List<NodeInstance> getCurrentNodeInstancesByProcessInstance(Long processInstanceID) {
        List<NodeInstance> instanceNodes = null;
        // Started but not ended, with no filter on node class or on whether the process instance
        // has ended, unlike findOpenNodeInstancesByProcessInstanceID.
        Query query = QueryHelper.createQuery("select o from " + NodeInstance.class.getName()
                + " o where o.processInstance.id = :pi and o.realStart <> null and o.realEnd = null", wsContext,
                entityManager);
        query.setParameter("pi", processInstanceID);
        instanceNodes = query.getResultList();

        return instanceNodes;

    }

    @Override
    @SuppressWarnings("unchecked")
    @WebMethod()
    @Interceptors({EscalationStatusCalculator.class, BPMPropertyInterceptor.class})
    public List<NodeInstance> getMyCurrentNodeInstancesByProcessInstanceID(
            Long processInstanceID) {

        // The process instance is loaded so that each task's process instance can be compared with
        // it by equals, which skips tasks that belong to other processes.
        ProcessInstance processInstance = entityManager.find(ProcessInstance.class,
                processInstanceID);
        List<NodeInstance> instanceNodes = new ArrayList<NodeInstance>();

        String strUserName = sessionContext.getCallerPrincipal().getName();

        List<TaskInstance> taskInstances = jbpmContext.getTaskMgmtSession().findTaskInstances(
                strUserName);
        for (TaskInstance taskInstance : taskInstances) {
            if (taskInstance.getProcessInstance().equals(processInstance)) {
                Node node = taskInstance.getTask().getTaskNode();
                Query query = entityManager.createQuery("select o from " + NodeInstance.class.getName()
                        + " o where o.node.id = :nodeID and o.processInstance = :pi ORDER BY o.id DESC");
                query.setParameter("nodeID", node.getId());
                query.setParameter("pi", processInstance);
                // Descending id with one result picks the newest instance of the task's node.
                // getSingleResult throws NoResultException if the node has no instance in this
                // process.
                query.setMaxResults(1);
                NodeInstance nextInstanceNode = (NodeInstance) query.getSingleResult();

                instanceNodes.add(nextInstanceNode);
            }
        }
        List<TaskInstance> pooledTaskInstances = jbpmContext.getTaskMgmtSession().findPooledTaskInstances(
                strUserName);
        for (TaskInstance taskInstance : pooledTaskInstances) {
            if (taskInstance.getProcessInstance().equals(processInstance)) {
                Node node = taskInstance.getTask().getTaskNode();
                Query query = entityManager.createQuery("select o from " + NodeInstance.class.getName()
                        + " o where o.node.id = :nodeID and o.processInstance = :pi ORDER BY o.id DESC");
                query.setParameter("nodeID", node.getId());
                query.setParameter("pi", processInstance);
                query.setMaxResults(1);
                NodeInstance nextInstanceNode = (NodeInstance) query.getSingleResult();

                instanceNodes.add(nextInstanceNode);
            }
        }

        return instanceNodes;
    }

    @Override
    @SuppressWarnings("unchecked")
    @Interceptors({SortingInterceptor.class, EscalationStatusCalculator.class, BPMPropertyInterceptor.class})
    @WebMethod()
    public List<NodeInstance> getMyCurrentAndPooledNodeInstances() {
        List<NodeInstance> instanceNodes = null;

        User user = identityManager.getCurrentUser();
        Collection<Identity> pooledActor = identityManager.getCurrentIdentities();
        // Selects node instances that have an open task assigned directly to the current user, or
        // pooled to any of the user's identities and not yet claimed (actor null). The node
        // instance must not have ended and the process must not be archived; distinct lists an
        // instance with several such tasks only once.
        String strQuery = "select distinct ti.nodeInstance from "
                + TaskInstance.class.getName()
                + " ti where ti.open = true and (ti.actor = :actor or (ti.pooledActor in (:pooledActor) and ti.pooledActor != null and ti.actor = null)) and ti.nodeInstance.realEnd = null and ti.processInstance.archive = false";
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("actor", user);
        queryParameter.put("pooledActor", pooledActor);

        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);
        instanceNodes = query.getResultList();

        return instanceNodes;
    }

    @Override
    @WebMethod
    @SuppressWarnings("unchecked")
    @Interceptors({SortingInterceptor.class, EscalationStatusCalculator.class, BPMPropertyInterceptor.class})
    public List<NodeInstance> getMyCurrentAndPooledCriticalNodeInstances() {
        List<NodeInstance> instanceNodes = null;

        User user = identityManager.getCurrentUser();
        Collection<Identity> pooledActor = identityManager.getCurrentIdentities();
        // Same selection as getMyCurrentAndPooledNodeInstances, limited to instances whose SEZ is
        // already earlier than the current timestamp.
        String strQuery = "select distinct ti.nodeInstance from "
                + TaskInstance.class.getName()
                + " ti where ti.open = true and (ti.actor = :actor or (ti.pooledActor in (:pooledActor) and ti.pooledActor != null and ti.actor = null))"
                + " and ti.nodeInstance.realEnd = null and ti.processInstance.archive = false and ti.nodeInstance.SEZ < current_timestamp() and ti.nodeInstance.realEnd = null";
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("actor", user);
        queryParameter.put("pooledActor", pooledActor);

        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);
        instanceNodes = query.getResultList();

        return instanceNodes;
    }

    @Override
    @WebMethod
    public String hasNodeInstanceDefaultTransition(Long instanceNodeIDGot) {
        // -1 not implemented
        // 0 has no default
        // 1 has default

        String hasDefaultTransition = "-1";
        // Fewer than two successors keep "-1". An unknown id also ends up there, because
        // getSuccessorsByNodeInstance returns an empty list for a missing instance, so the null
        // instance is never read.
        NodeInstance instanceNode = entityManager.find(NodeInstance.class, instanceNodeIDGot);
        // Local call, so setORStatus inside it still runs and marks the successors, but the
        // sorting interceptor does not.
        List<NodeInstance> successors = getSuccessorsByNodeInstance(instanceNodeIDGot);
        if (successors.size() > 1) {
            hasDefaultTransition = ((instanceNode.getDefaultLeavingTransition() != null) ? "1" : "0");
        }

        return hasDefaultTransition;
    }

    @Override
    @Interceptors({EscalationStatusCalculator.class})
    @WebMethod()
    public List<NodeInstance> getPredecessorsByNodeInstance(Long loomNodeInstanceIDGot) {
        // Walks the arriving transitions. Fork and join nodes are passed through by recursion, so
        // the result holds the real activities in front of them.
        ArrayList<NodeInstance> predecessors = new ArrayList<NodeInstance>();
        NodeInstance instanceNode = entityManager.find(NodeInstance.class, loomNodeInstanceIDGot);

        if (instanceNode != null) {
            ProcessInstance processInstance = instanceNode.getProcessInstance();
            Node node = instanceNode.getNode();
            Set<Transition> arrivingTransitions = node.getArrivingTransitions();
            for (Transition arrivingTransition : arrivingTransitions) {
                Node nextNode = arrivingTransition.getFrom();

                // this is due to JBPM historical results. Normally, there must be only one nodeinstance with this ID.
                // However, All results are returned and only the last inserted one will be taken. Otherwise, an EJB
                // error might occur, because more than one node would be found.
                // so here a native selectquery for the nativ table will be performed
                Query query = entityManager
                        .createNativeQuery("select ni.ID_ from LOOM_NODEINSTANCE ni where ni.node_ID_ = :nodeID and ni.processInstance_ID_ = :pi order by ni.CREATION_TIME_ desc");
                query.setParameter("nodeID", nextNode.getId());
                query.setParameter("pi", processInstance.getId());

                // The native query sorts by creation time descending, so the first id is the
                // newest instance of the source node. Sources with no instance in this process are
                // skipped.
                List<?> niIDs = query.getResultList();
                if (niIDs.isEmpty()) {
                    continue;
                }
                // Goes through toString because a native query returns the database driver's own
                // numeric type for the id column.
                Long niID = Long.valueOf(niIDs.get(0).toString());
                NodeInstance nextNodeInstance = entityManager.find(NodeInstance.class, niID);

                Fork fork = null;
                Join join = null;
                try {
                    // The lookup is non-null only when the source node is stored as a Fork; the
                    // catch turns an EntityNotFoundException into a logged warning.
                    fork = entityManager.find(Fork.class, nextNode.getId());
                } catch (EntityNotFoundException e) {
                    logger.warn("kein fork-node");
                }

                try {
                    join = entityManager.find(Join.class, nextNode.getId());
                } catch (EntityNotFoundException e) {
                    logger.warn("kein join-node");
                }

                // Example: for A to Fork to B, asking for B's predecessors finds the Fork's
                // instance, recurses into it, and returns A's instance instead of the Fork's.
                if (fork == null && join == null) {
                    predecessors.add(nextNodeInstance);
                } else {
                    // The recursive call is local, so EscalationStatusCalculator wraps only the
                    // outermost call.
                    predecessors.addAll(getPredecessorsByNodeInstance(nextNodeInstance.getId()));
                }
            }
        }
        return predecessors;
    }

    @Override
    @WebMethod()
    @Interceptors({SortingInterceptor.class})
    public List<NodeInstance> getSuccessorsByNodeInstance(Long loomNodeInstanceIDGot) {
        ArrayList<NodeInstance> successors = new ArrayList<NodeInstance>();
        NodeInstance instanceNode = entityManager.find(NodeInstance.class, loomNodeInstanceIDGot);

        if (instanceNode != null) {
            ProcessInstance processInstance = instanceNode.getProcessInstance();
            Node node = instanceNode.getNode();
            // For each leaving transition the last instance of the target node in the same process
            // is taken. Every target needs at least one instance, otherwise get(-1) throws.
            List<Transition> leavingTransitions = node.getLeavingTransitions();
            for (Transition leavingTransition : leavingTransitions) {
                Node nextNode = leavingTransition.getTo();

                // this is due to JBPM historical results. Normally, there must be only one nodeinstance with this ID.
                // However, All results are returned and only the last inserted one will be taken. Otherwise, an EJB
                // error might occur, because more than one node would be found.
                // The statement gets wrapped in a query helper to check for sorting parameter.
                Query query = QueryHelper
                        .createQuery("select o from " + NodeInstance.class.getName()
                                + " o where o.node.id = :nodeID and o.processInstance = :pi", wsContext, entityManager);
                query.setParameter("nodeID", nextNode.getId());
                query.setParameter("pi", processInstance);
                List<NodeInstance> listTemp = query.getResultList();
                NodeInstance nextNodeInstance = listTemp.get(listTemp.size() - 1);

                successors.add(nextNodeInstance);
            }
            // Marks the OR status of the successors just collected, so every caller of this method
            // receives marked instances.
            this.setORStatus(instanceNode, successors);
        }
        return successors;
    }

    /**
     * Set Status in Relation to the default Transition
     */
    private void setORStatus(NodeInstance currentNodeInstanceGot, List<NodeInstance> followersGot) {
        // There is only one follower, no link-selection possible
        if (followersGot.size() == 1) {
            // A single follower needs no choice. With several followers of a non-fork node, the
            // one whose node is the default transition's target becomes SET and the others UNSET.
            // A fork marks all its followers as not needing a choice, and an empty list is left
            // untouched.
            followersGot.get(0).setOrStatus(NodeInstance.ORSTATUS_NOT_NECESSARY);
        }
        // There are many followers
        else if (followersGot.size() > 1
                && !Fork.class.isAssignableFrom(currentNodeInstanceGot.getNode().getClass())) {
            // Check for Default Transition
            boolean bIsNotSetButNecessary = true;
            // Example: followers on nodes X and Y with the default leaving transition pointing to
            // Y gives Y SET and X UNSET; if the default points to a node that is not among the
            // followers, the flag stays true.
            Transition transition = currentNodeInstanceGot.getDefaultLeavingTransition();
            if (transition != null) {
                Node nextNode = transition.getTo();
                for (NodeInstance instanceNode : followersGot) {
                    if (instanceNode.getNode().equals(nextNode)) {
                        instanceNode.setOrStatus(NodeInstance.ORSTATUS_SET);
                        bIsNotSetButNecessary = false;
                    } else {
                        instanceNode.setOrStatus(NodeInstance.ORSTATUS_UNSET);
                    }
                }
            }
            // If it is still true, the default did not work
            if (bIsNotSetButNecessary) {
                // No default transition, or a default whose target is not among the followers,
                // leaves every follower UNSET.
                for (NodeInstance instanceNode : followersGot) {
                    instanceNode.setOrStatus(NodeInstance.ORSTATUS_UNSET);
                }
            }
        }
        // It will not be necessary for 'Fork'
        else if (Fork.class.isAssignableFrom(currentNodeInstanceGot.getNode().getClass())) {
            for (NodeInstance instanceNode : followersGot) {
                instanceNode.setOrStatus(NodeInstance.ORSTATUS_NOT_NECESSARY);
            }
        }
    }

    @Override
    @WebMethod(exclude = true)
    public void signal(Long tokenId, Long transitionId) {
        // Both ids must exist. The token leaves its current node along the given transition, using
        // the shared jBPM context.
        Token token = entityManager.find(Token.class, tokenId);
        Transition transition = entityManager.find(Transition.class, transitionId);
        token.signal(transition, jbpmContext);
    }

    /**
     * Counting variables to prevent an overflow of the ejb-stack
     */
    private int recursionCounter = 0;

    @Override
    @WebMethod
    public List<NodeInstance> setDefaultTransitionByID(Long fromInstanceNodeIDGot, Long toInstanceNodeIDGot) {
        // A stateless instance is never used by two calls at the same time, so a counter of 0
        // marks the outermost call of a chain. Only that call resets the counter, and the nested
        // calls made below see the growing value.
        boolean bIsOutermostCall = recursionCounter == 0;
        NodeInstance fromInstanceNode = entityManager.find(NodeInstance.class, fromInstanceNodeIDGot);
        NodeInstance toInstanceNode = entityManager.find(NodeInstance.class, toInstanceNodeIDGot);
        ProcessInstance processInstance = fromInstanceNode.getProcessInstance();

        Set<Transition> arrivingTransitions = toInstanceNode.getNode().
                getArrivingTransitions();

        // If an arriving transition of the target comes from the from-node, it becomes the default
        // on both sides. Otherwise the newest instance of that transition's source is looked up
        // and the method recurses with it as the new target, which handles targets reached through
        // an intermediate node such as a decision.
        for (Transition transition : arrivingTransitions) {

            Node fromNode = transition.getFrom();
            Long idTransitionFromNode = fromNode.getId();
            Long idFromNodeToSearch = fromInstanceNode.getNode().getId();
            // Especially for testing, so problems can be detected easily
            if (idTransitionFromNode == null || idFromNodeToSearch == null) {
                // Only logs; the comparison below still runs.
                logger.warn("null");
            }
            if (idTransitionFromNode.equals(idFromNodeToSearch)) {

                fromInstanceNode.setDefaultLeavingTransition(transition);
                toInstanceNode.setDefaultArrivingTransition(transition);
                // The reset has to happen here as well, because this path returns before the reset
                // at the end of the method.
                if (bIsOutermostCall) {
                    recursionCounter = 0;
                }
                // Returns the successors of the original from-instance with freshly marked OR
                // status. Nested calls return here too, but their result is discarded by the
                // caller.
                return getSuccessorsByNodeInstance(fromInstanceNodeIDGot);
            } else { // recursive method for Decision-Nodes, because of the default connector.
                // The counter only grows within a chain, so at most four non-matching transitions
                // in the whole chain trigger a lookup, whatever the depth. Example: from D to X,
                // where X is entered from G: the counter becomes 1, G's newest instance is found,
                // the recursion finds D to G and sets that as D's default.
                recursionCounter++;
                if (recursionCounter <= 4) {
                    // The subquery picks the highest id, so only the newest instance of the source
                    // node in this process is used.
                    Query query = entityManager.createQuery("select o.id from " + NodeInstance.class.getName()
                            + " o WHERE o.node.id = :nodeID and o.processInstance = :pi"
                            + " AND o.id = " + "(SELECT max(i.id) FROM " + NodeInstance.class.getName()
                            + " i WHERE i.node.id = :nodeID AND i.processInstance = :pi)");
                    query.setParameter("nodeID", fromNode.getId());
                    query.setParameter("pi", processInstance);

                    // Take only the last NodeInstance
                    Long tmpInstanceNodeId = null;
                    try {
                        // getSingleResult throws when the source node has no instance in this
                        // process. The exception is logged and the transition is skipped.
                        tmpInstanceNodeId = (Long) query.getSingleResult();
                    } catch (Exception e) {
                        logger.info("No NodeInstance found for the given nodeID with this processID. This happens for Query-Adhoc-Activities.");
                    }
                    if (tmpInstanceNodeId != null) {
                        setDefaultTransitionByID(fromInstanceNodeIDGot, tmpInstanceNodeId);
                    }
                } else {
                    // Past the limit, further non-matching transitions are only logged.
                    logger.info("Recursion to deep");
                }
            }
        }

        if (bIsOutermostCall) {
            recursionCounter = 0;
        }
        // Reached when no arriving transition came from the from-node directly; the defaults may
        // still have been set by a nested call.
        return getSuccessorsByNodeInstance(fromInstanceNodeIDGot);
    }

    @Override
    @WebMethod(exclude = true)
    @Interceptors({BPMPropertyInterceptor.class})
    @SuppressWarnings("unchecked")
    public List<NodeInstance> findNodeInstancesByProcessDefinitionID(Long processDefinitionIDGot) {
        // Returns instances of every node of the definition across all process instances, not just
        // one. The definition must exist.
        ProcessDefinition processDefinition = entityManager
                .find(ProcessDefinition.class, processDefinitionIDGot);
        List<Node> nodes = processDefinition.getNodes();
        Query query = QueryHelper.createQuery("select o from " + NodeInstance.class.getName()
                + " o where o.node in (:nodes)", wsContext, entityManager);
        query.setParameter("nodes", nodes);
        return query.getResultList();
    }

    @Override
    @WebMethod()
    public void removeDefaultTransition(Long fromInstanceNodeIDGot) {
        NodeInstance instanceNodeFrom = entityManager.find(NodeInstance.class, fromInstanceNodeIDGot);
        // Only the leaving side is cleared; the target instance keeps its default arriving
        // transition.
        instanceNodeFrom.setDefaultLeavingTransition(null);
        entityManager.merge(instanceNodeFrom);
    }

    @Override
    @WebMethod(exclude = true)
    public NodeInstance recalculateEscalationStatus(Long instanceNodeGotid) {
        // Levels: 2 for any instance with a loop; for an open instance 0 if its process has ended,
        // 3 once SEZ has passed, 2 once SAZ has passed, otherwise 1; for an ended instance 2 if it
        // looped more than once, else 0. Example: open, SAZ passed and SEZ not yet passed gives 2.
        NodeInstance instanceNodeGot = entityManager.find(NodeInstance.class, instanceNodeGotid);
        Calendar calEnd = instanceNodeGot.getRealEnd();
        ProcessInstance processInstance = instanceNodeGot.getProcessInstance();

        // Loops
        if (instanceNodeGot.hasLoop()) {
            instanceNodeGot.setEscalationStatus(2);
        } else {
            if (calEnd == null) {
                int iEscalationStatus = 1;
                if (processInstance.hasEnded()) {
                    iEscalationStatus = 0;
                } else {
                    // SEZ HIGHEST ESCALATION
                    if (instanceNodeGot.getCalSEZ() != null
                            && Calendar.getInstance().after(instanceNodeGot.getCalSEZ())) {
                        iEscalationStatus = 3;
                    } else {
                        // Anticipated (SAZ) - not highest
                        if (instanceNodeGot.getCalSAZ() != null
                                && Calendar.getInstance().after(instanceNodeGot.getCalSAZ())) {
                            iEscalationStatus = 2;
                        }
                    }
                }
                instanceNodeGot.setEscalationStatus(iEscalationStatus);
            } else {
                // An ended instance keeps level 2 when it ran more than once (loop count above 1).
                if (instanceNodeGot.getLoopCount() != null && instanceNodeGot.getLoopCount() > 1) {
                    instanceNodeGot.setEscalationStatus(2);
                } else {
                    instanceNodeGot.setEscalationStatus(0);
                }
            }
        }
        instanceNodeGot.setLastEscalationStatusUpdate(Calendar.getInstance());
        // Every task instance of the node copies the result, so task lists and node lists show the
        // same level.
        for (TaskInstance ti : instanceNodeGot.getTaskInstances()) {
            ti.setEscalationStatus(instanceNodeGot.getEscalationStatus());
        }

        return instanceNodeGot;
    }

    @Override
    public void cloneDependentBoundaryNodeInstances(NodeInstance actualActivity) {
        final List<NodeInstance> toBeCloned = new ArrayList<>();
        // Keeps only events of the two boundary escalation types and handles each action under
        // them; each action may add one instance to be cloned.
        actualActivity.getNode().getEvents().values().stream()
                .filter(event -> event.getEventType().equals("node-boundary-escalation-int") ||
                        event.getEventType().equals("node-boundary-escalation-nint"))
                    .flatMap(event -> event.getActions().stream()).forEach(ac -> {
                Action action = ac;
                try {
                    final String paramsXml = action.getActionDelegation().getConfiguration();
                    // Takes the text between the first <id> and </id> of the configuration;
                    // "<c><id>abc</id></c>" yields "abc". Without those tags the split indexing
                    // throws, and the catch below logs it and skips the action.
                    String signavioShapeId = paramsXml.split("</id>")[0].split("<id>")[1];

                    String strQuery = "select ni from " + NodeInstance.class.getSimpleName()
                            + " ni where ni.processInstance.id = :piId and ni.node.signavioShapeId = :sid ";
                    // When the current activity carries a loop postfix, only instances whose name
                    // contains it are matched, keeping the lookup inside the same loop round.
                    String loopPostfix = BoundaryEventHandler.cutLoopPostfix(actualActivity);
                    if(loopPostfix != null)
                        strQuery += "and ni.name like :loopedName";
                    // Descending realEnd puts the chosen instance first, and only that one is
                    // cloned.
                    strQuery += " order by ni.realEnd desc";

                    Query queryNotEnded = entityManager.createQuery(strQuery).
                            setParameter("sid",signavioShapeId).
                            setParameter("piId",actualActivity.getProcessInstance().getId());
                    if(loopPostfix != null)
                        queryNotEnded.setParameter("loopedName","%"+loopPostfix+"%");
                    final List<NodeInstance> list = queryNotEnded.getResultList();
                    if (list.isEmpty() == false) {
                        toBeCloned.add(list.get(0));
                    }
                } catch (Exception e) {
                    logger.warn(e);
                }
            }
        );

        // Cloning runs after all actions were scanned. cloneNodeInstance stamps realStart with the
        // current time, and clearing it here leaves the clone not yet started. The call is local,
        // so the REQUIRED attribute of cloneNodeInstance is not applied again.
        toBeCloned.stream().forEach(x->this.cloneNodeInstance(x).setRealStart(null));

    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @WebMethod(exclude = true)
    public NodeInstance cloneNodeInstance(NodeInstance original) {
        // Creates a new instance for the same node and process instance; the token moves from the
        // original to the clone further down.
        NodeInstance nodeInstanceLoop = EntityHelper.createBasicEntity(NodeInstance.class, original.getNode().getName(),
                identityManager, logger);
        nodeInstanceLoop.setProcessInstance(original.getProcessInstance());
        nodeInstanceLoop.setNode(original.getNode());

        Calendar calendarNow = Calendar.getInstance();

        nodeInstanceLoop.setRealStart(calendarNow);

        Long loopCount = original.getLoopCount();

        // A missing loop count means the original is the first run, so the first clone is numbered
        // 2; an original with count 2 gives 3.
        if (loopCount == null) {
            loopCount = 2L;
        } else {
            Long previousLoopCount = loopCount;
            loopCount = previousLoopCount + 1L;
        }

        nodeInstanceLoop.setLoopCount(loopCount);

        // The loop number is put into the name, so a node named "Check" cloned for the second run
        // becomes "Check (L:2)".
        nodeInstanceLoop.setName(original.getNode().getName() + " (L:" + nodeInstanceLoop.getLoopCount() + ")");

        nodeInstanceLoop.setDuration(original.getDuration());

        Calendar estimatedEnd = null;

        // If the process is scheduled to start in the future, the estimated end is that start plus
        // the duration on the client's business calendar. Otherwise, with a positive duration, it
        // is the current time plus the duration; with neither, the estimated end stays null.
        if (original.getProcessInstance().getScheduledStart() != null
                && original.getProcessInstance().getScheduledStart().after(calendarNow)) {
            estimatedEnd = BusinessCalendar.addDuration(original.getProcessInstance().getScheduledStart(),
                    original.getDuration(), identityManager.getCurrentClient().getCalendarProfil());
        } else if (original.getDuration() > 0) {
            // plus basisdauer ab jetzt
            estimatedEnd = BusinessCalendar.addDuration(calendarNow, original.getDuration(),
                    identityManager.getCurrentClient().getCalendarProfil());
        }

        nodeInstanceLoop.setEstimatedEnd(estimatedEnd);

        nodeInstanceLoop.setShape(original.getShape());

        Token token = original.getToken();

        nodeInstanceLoop.setToken(token);

        if (Decision.class.isAssignableFrom(original.getNode().getClass())) {
            // A cloned decision starts without a default leaving transition, so the branch has to
            // be chosen again.
            nodeInstanceLoop.setDefaultLeavingTransition(null);
        }

        // The clone is persisted before the token is pointed at it.
        entityManager.persist(nodeInstanceLoop);

        if (token != null) {
            token.setNodeInstance(nodeInstanceLoop);
            // The token now belongs only to the clone; the original no longer refers to it.
            original.setToken(null);
        }

        return nodeInstanceLoop;

    }

    @Override
    @SuppressWarnings("unchecked")
    @WebMethod(exclude = true)
    public NodeInstance findLastNodeInstanceByProcessInstanceAndNode(Long idProcessInstanceGot, Long nodeID) {

        // Descending id with one result returns the newest instance of the node in that process.
        Query query = entityManager.createQuery("select o from " + NodeInstance.class.getName()
                + " o where o.processInstance.id = :pi and o.node.id = :node ORDER BY o.id DESC");
        query.setParameter("pi", idProcessInstanceGot);
        query.setParameter("node", nodeID);
        query.setMaxResults(1);
        return (NodeInstance) QueryHelper.getSingleResult(query);

    }

    @Override
    @WebMethod
    @SuppressWarnings("unchecked")
    public void calculateDueByDurationAndWaitStateDate(final long piId, final String identifier) {
        // Selects the instances of the process whose name contains the identifier. Each one whose
        // description is a date and whose default leaving transition leads to a node with a
        // nonzero duration gets a computed due date.
        final Query query = entityManager.createQuery("SELECT ni FROM " + NodeInstance.class.getName()
                + " ni WHERE ni.processInstance.id = :id AND ni.name like '%'||:identifier||'%'");
        query.setParameter("identifier", identifier);
        query.setParameter("id", piId);
        final List<NodeInstance> allWaitStates = query.getResultList();
        final ProcessInstance pi = temporaryJBPMManager.getProcessInstance(piId);
        for (final NodeInstance waitState : allWaitStates) {
            // Dashes, dots, whitespace, slashes and backslashes are turned into ';', so a
            // description in the form day.month.year or day-month-year splits into exactly three
            // parts; any other shape is skipped.
            if (waitState.getDescription().isEmpty() == false
                    && waitState.getDescription().replaceAll("\\-|\\.|\\s|\\/|\\\\", ";").split(";").length == 3
                    && waitState.getDefaultLeavingTransition() != null
                    && waitState.getDefaultLeavingTransition().getTo().getDuration() != 0) {
                final Calendar descriptionDate = Calendar.getInstance();
                final String[] splitDescription = waitState.getDescription().replaceAll("\\-|\\.|\\s|\\/|\\\\", ";")
                        .split(";");
                // Parts are day, month and year; the month is reduced by one because Calendar
                // months start at zero. The hour is the profile's Monday start hour, and minute
                // and second are zero.
                descriptionDate
                        .set(
                                Integer.parseInt(splitDescription[2]),
                                Integer.parseInt(splitDescription[1]) - 1,
                                Integer.parseInt(splitDescription[0]),
                                pi.getCalendarProfil().getMondayHourFrom(),
                                0,
                                0);
                // The due date is the description date plus the target node's duration on the
                // process's business calendar.
                final Calendar calToCalculated = BusinessCalendar.addDuration(descriptionDate,
                        waitState.getDefaultLeavingTransition().getTo().getDuration(), pi.getCalendarProfil());
                final int day = calToCalculated.get(Calendar.DAY_OF_MONTH);
                final int month = calToCalculated.get(Calendar.MONTH) + 1;
                final int year = calToCalculated.get(Calendar.YEAR);
                // Stores the due date as a dd-MM-yyyy string under the wait state's name; day 7
                // and month 3 become "07-03-" followed by the year.
                pi.getContextInstance().setVariable(
                        waitState.getName(),
                        (day < 10 ? "0"+day : day) + "-"
                                + (month < 10 ? "0"+month : month) + "-" + year);
                // With identifier "wait_" and wait state "wait_A", the variable name is
                // "wait_duration_A", holding the target duration divided by 800.
                pi.getContextInstance().setVariable(identifier.concat("duration_").concat(waitState.getName().replace(identifier, "")),
                        waitState.getDefaultLeavingTransition().getTo().getDuration() / 800);
                // Local call, so the successors come back marked by setORStatus but without the
                // sorting interceptor. Each one gets the computed date as its SEZ.
                final List<NodeInstance> nodeInstance = this.getSuccessorsByNodeInstance(waitState.getId());
                for (final NodeInstance inst : nodeInstance) {
                    inst.setCalSEZ(calToCalculated);
                }
            }
        }
    }

    @Override
    @Interceptors({SortingInterceptor.class})
    @WebMethod()
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<WSEntity> getSuccessorTransitionsOrNodeInstancesByNodeInstance(Long loomNodeInstanceIDGot) {
        ArrayList<WSEntity> successors = new ArrayList<WSEntity>();
        // The filters are enabled before any lookup, so they apply to the session of this
        // REQUIRES_NEW transaction.
        QueryHelper.enableFilters(entityManager, identityManager);

        NodeInstance instanceNode = entityManager.find(NodeInstance.class, loomNodeInstanceIDGot);
        if (instanceNode != null) {
            Node node = instanceNode.getNode();
            List<Transition> leavingTransitions = node.getLeavingTransitions();
            for (Transition transition : leavingTransitions) {
                Query query = QueryHelper.createQuery("select o from " + NodeInstance.class.getName()
                        + " o where o.node.id = :nodeID and o.processInstance = :pi", wsContext, entityManager);
                query.setParameter("nodeID", transition.getTo().getId());
                query.setParameter("pi", instanceNode.getProcessInstance());
                List<NodeInstance> listTemp = query.getResultList();
                // The newest-last instance of the transition's target is used; the target needs at
                // least one instance in this process, otherwise get(-1) throws.
                NodeInstance nextNodeInstance = listTemp.get(listTemp.size() - 1);

                // A translated match name wins over the raw transition name. A null name becomes
                // the empty string, which the blank check below then replaces.
                String nameToSet = StringUtils.defaultString(transition.getName());
                if ((transition.getTranslation() != null) && StringUtils.isNotBlank(transition.getTranslation().getMatchName())) {
                    nameToSet = transition.getTranslation().getMatchName();
                }
                // The "{terminating_transition}" marker is removed from the label, and if nothing
                // else is left the target instance's name is used.
                if (nameToSet.contains("{terminating_transition}")) {
                    nameToSet = nameToSet.replace("{terminating_transition}", "");
                    if (nameToSet.trim().equalsIgnoreCase("")) {
                        nameToSet = nextNodeInstance.getName();
                    }
                } else if (nameToSet.startsWith(NodeManagerImpl.strPARAMETER_DEFAULT_TRANSITION_NAME_SIGNAVIO_BPMN) ||
                        nameToSet.contains(NodeManagerImpl.strPARAMETER_DEFAULT_TRANSITION_NAME_SIGNAVIO) ||
                        nameToSet.contains(NodeManagerImpl.strPARAMETER_DEFAULT_TRANSITION_NAME_IGRAFX) ||
                        nameToSet.trim().equalsIgnoreCase("")) {
                    nameToSet = nextNodeInstance.getName();
                }
                // Every successor is marked UNSET here, whatever the default transition says.
                nextNodeInstance.setOrStatus(NodeInstance.ORSTATUS_UNSET);
                WSEntity entity = new WSEntity();
                entity.addPropertie("name", nameToSet);
                entity.addPropertie("id", nextNodeInstance.getId());

                entity.addPropertie("orStatus", NodeInstance.ORSTATUS_UNSET);

                // The end-of-process flag checks the raw transition name, not the translated one.
                if (StringUtils.contains(transition.getName(), "{terminating_transition}")) {
                    entity.addPropertie("endProcess", true);
                }

                successors.add(entity);
            }
        }

        return successors;
    }

    @Override
    @WebMethod(exclude = true)
    public Long findOpenNodeInstancesCountByProcessInstanceID(long processInstanceID) {
        // Counts instances that have not ended, including ones not yet started, unlike
        // findOpenNodeInstancesByProcessInstanceID, which also needs realStart. A count query
        // always returns one row, so the catch is only a fallback.
        String strQuery = "select count(o) from " + NodeInstance.class.getName() + " o where "
                + "o.processInstance.id = " + processInstanceID + " and o.realEnd is null "
                + " AND o.node.class not in('D','N','F','J','R','E','H')" + " AND o.processInstance.end IS NULL";
        Query query = entityManager.createQuery(strQuery);

        try {
            return (Long) query.getSingleResult();
        } catch (NoResultException e) {
            return 0L;
        }
    }

    @Override
    @WebMethod(exclude = true)
    public Long findOpenNodeActivityCountByProcessInstanceID(long processInstanceID) {
        // Counts every instance of a non-excluded class in the process, whatever its start or end
        // state.
        Query query = entityManager.createQuery("select count(o) from " + NodeInstance.class.getName()
                + " o where o.processInstance.id = :instanceID and o.node.class not in('D','N','F','J','R','E','H')");
        query.setParameter("instanceID", processInstanceID);
        try {
            return (Long) query.getSingleResult();
        } catch (NoResultException e) {
            return 0L;
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    @WebMethod(exclude = true)
    public void setActivityDetailByExcelInput(final String definitionName, final String folderPath, final String escalationRecipient) {

        // The folder must be an existing directory, because listFiles returns null otherwise. The
        // first .xlsx file in listing order is imported; with none, the method returns without
        // doing anything.
        final File folder = new File(folderPath);
        File excel = null;
        for (final File file : folder.listFiles()) {
            if (file.getName().endsWith(".xlsx")) {
                excel = file;
                break;
            }
        }

        if (excel == null)
            return;

        SpreadsheetMLPackage spreadsheetMLPackage = null;
        WorkbookPart workbookPart = null;
        SharedStrings sharedStrings = null;
        WorksheetPart worksheetPart = null;
        Worksheet worksheet = null;
        SheetData sheetData = null;
        try {
            spreadsheetMLPackage = SpreadsheetMLPackage.load(excel);
            workbookPart = spreadsheetMLPackage.getWorkbookPart();
            sharedStrings = workbookPart.getSharedStrings();
            // Only the first worksheet of the workbook is read.
            worksheetPart = workbookPart.getWorksheet(0);
            worksheet = worksheetPart.getContents();
            sheetData = worksheet.getSheetData();

        } catch (Docx4JException e) {
            e.printStackTrace();
        } catch (Xlsx4jException e) {
            e.printStackTrace();
        }

        Map<String, List<String>> excelResultMap = new HashMap<String, List<String>>();
        Map<Integer, String> columnIndexMap = new HashMap<Integer, String>();

        List<String> lookupStrings = Arrays.asList("Nr.", "Dauer", "Ressourcennamen", "Anfang", "Wird informiert",
                "Beschreibung");
        boolean isInit = false;
        for (Row r : sheetData.getRow()) {
            for (int i = 0; i < r.getC().size(); i++) {
                Cell c = r.getC().get(i);
                String value = null;

                try {
                    // A shared-string cell holds an index into the shared string table. A cell
                    // whose plain text is null is read from its rich-text runs instead; any other
                    // cell type uses its raw value, trimmed.
                    if (c.getT().equals(STCellType.S)) {
                        try {
                            value = sharedStrings.getJaxbElement().getSi().get(
                                    Integer.parseInt(c.getV())).getT().getValue().trim();
                        } catch (NullPointerException nullEx) {
                            // workaround for cell values with new line characters, which return null
                            try {
                                StringBuilder sb = new StringBuilder();
                                List<CTRElt> ctrst = sharedStrings.getJaxbElement().getSi().get(Integer.parseInt(c.getV())).getR();
                                for (CTRElt ctrelt : ctrst) {
                                    // Each run is followed by a newline and the result is not
                                    // trimmed, so such a value never equals one of the header
                                    // strings.
                                    sb.append(ctrelt.getT().getValue() + "\n");
                                }
                                value = sb.toString();
                            } catch (Exception ex) {
                            }
                        }
                    } else {
                        value = c.getV().trim();
                    }
                } catch (NullPointerException ex) {

                }

                // Until a header row has been seen, each cell whose text is a known header opens a
                // column at that cell position. After the row that produced the first header, each
                // later cell at a mapped position is appended to that column's list. Example:
                // "Nr." at 0 and "Dauer" at 2 send cell 0 of each data row to "Nr." and cell 2 to
                // "Dauer".
                if (!isInit && lookupStrings.contains(value)) {
                    excelResultMap.put(value, new ArrayList<String>());
                    columnIndexMap.put(i, value);
                } else if (isInit && columnIndexMap.keySet().contains(i)) {
                    excelResultMap.get(columnIndexMap.get(i)).add(value);
                }
            }
            if (!excelResultMap.isEmpty()) {
                isInit = true;
            }
        }

        // Selects the highest version of the definition with this name; getSingleResult throws if
        // no definition has that name.
        Query definitionQuery = entityManager.createQuery("SELECT DISTINCT pd FROM " + ProcessDefinition.class.getName()
                + " pd WHERE pd.name = :definitionName AND pd.version =(SELECT MAX(pd2.version) FROM "
                + ProcessDefinition.class.getName() + " pd2 WHERE pd2.name = :definitionName AND pd2.name = pd.name)");

        definitionQuery.setParameter("definitionName", definitionName);
        ProcessDefinition processDefinition = (ProcessDefinition) definitionQuery.getSingleResult();
        Query taskQuery = entityManager.createQuery("SELECT t FROM " + Task.class.getName()
                + " t WHERE t.processDefinition = :processDefinition");
        taskQuery.setParameter("processDefinition", processDefinition);
        List<Task> tasks = taskQuery.getResultList();

        // Only nodes with one of four class discriminators are candidates for matching.
        Query nodeQuery = entityManager.createQuery("SELECT n FROM " + Node.class.getName()
                + " n WHERE n.processDefinition.id = :processDefinitionId AND n.class IN (" + "'S', 'M', 'N', 'K')");
        nodeQuery.setParameter("processDefinitionId", processDefinition.getId());
        List<Node> nodes = nodeQuery.getResultList();

        Query identityQuery = entityManager.createQuery("SELECT new map(u.email as email, u.name as name) FROM "
                + User.class.getName() + " u");
        // Keeps only users that have both an email and a name, keyed by email; a second user with
        // the same email replaces the first.
        List<Map<String, String>> identityMapList = identityQuery.getResultList();
        // save only users with not null email addresses and not null name
        Map<String, String> identities = new HashMap<String, String>();
        for (Map<String, String> map : identityMapList) {
            if (map.get("email") != null && map.get("name") != null) {
                identities.put(map.get("email"), map.get("name"));
            }
        }

        // The "Nr." column drives the loop, so the sheet must contain that header; without it, the
        // list is null and the copy below fails.
        List<String> nodeNos = excelResultMap.get("Nr.");
        // Both lists start full and shrink as rows and nodes are matched; whatever is left goes
        // into the report mail.
        List<String> nodeNosNotFound = new ArrayList<String>(nodeNos);
        List<Node> nodesNotFound = new ArrayList<Node>(nodes);
        // Captures the text between <to> and </to> of a mail node's configuration.
        Pattern pattern = Pattern.compile("\\<to\\>(.*)\\<\\/to\\>");

        for (int i = 0; i < nodeNos.size(); i++) {
            String no = null;
            // Every column is read at the same row index; a missing column or a shorter list
            // leaves the value null through the empty catch blocks.
            try {
                no = nodeNos.get(i);
            } catch (Exception ex) {
            }
            String duration = null;
            try {
                duration = excelResultMap.get("Dauer").get(i);
            } catch (Exception ex) {
            }
            String resource = null;
            try {
                resource = excelResultMap.get("Ressourcennamen").get(i);
            } catch (Exception ex) {
            }
            String start = null;
            try {
                start = excelResultMap.get("Anfang").get(i);
                try {
                    // A numeric start cell is read as a serial day number and formatted as
                    // dd.MM.yyyy; text that is not a number stays as it is.
                    SerialDate sd = SerialDate.createInstance(Integer.valueOf(start));
                    Date d = sd.toDate();
                    start = (new SimpleDateFormat("dd.MM.yyyy")).format(d);
                } catch (Exception e) {
                }
            } catch (Exception ex) {
            }
            String inform = null;
            try {
                inform = excelResultMap.get("Wird informiert").get(i);
            } catch (Exception ex) {
            }
            String description = null;
            try {
                description = excelResultMap.get("Beschreibung").get(i);
            } catch (Exception ex) {
            }

            // try to match nodes with the excel input via the node-No.
            for (Node node : nodes) {
                // The node number is the first space-separated token of the name, or the second
                // underscore-separated token for State nodes: "12 Review" gives "12" and
                // "Wait_12_x" gives "12". A row number n matches either "n" or "n_1".
                String cleanNodeName = node.getName().split(" ")[0].trim();
                if (node.getClassName().equals(State.class.getSimpleName())) {
                    cleanNodeName = node.getName().split("_")[1].trim();
                }
                if (cleanNodeName.equals(no) || cleanNodeName.equals(no + "_1")) {
                    // Each node is matched only once, so a later row with the same number skips a
                    // node already handled.
                    if (!nodesNotFound.contains(node)) {
                        continue;
                    }
                    if (node.getClassName().equals(TaskNode.class.getSimpleName())) {
                        TaskNode taskNode = (TaskNode) node;
                        if (duration != null && !duration.isEmpty()) {
                            // Only the leading number of the duration text is used and multiplied
                            // by 800; "5 d" sets 4000. Text with no leading number throws
                            // NumberFormatException, which ends the import.
                            int dur = Integer.valueOf(duration.split(" ")[0]);
                            taskNode.setDuration(dur * 800);
                        }

                        for (Task task : tasks) {
                            if (task.getParent().equals(taskNode)) {
                                // A start date replaces the task description with the start
                                // prefix, and the description column is then appended to whatever
                                // description the task has.
                                if (start != null && !start.isEmpty()) {
                                    task.setDescription("Startdatum: [" + start + "] \n\n");
                                }
                                if (description != null && !description.isEmpty()) {
                                    task.setDescription(task.getDescription() + description);
                                }
                                // only existing identities will be assigned
                                if (resource != null && !resource.isEmpty() && identities.containsKey(resource)) {
                                    Delegation delegation = new Delegation();
                                    // the resource is the user's e-mail address, the expression uses the user's name
                                    String strWorkflowGroup = identities.get(resource);
                                    delegation.setConfiguration("<expression>user(" + strWorkflowGroup + ")</expression>");
                                    delegation.setClassName("com.solsarel.bpm.beans.impl.LoomExpressionAssignmentHandlerImpl");
                                    task.setAssignmentDelegation(delegation);
                                }
                            }
                        }
                    } else if (node.getClassName().equals(MailNode.class.getSimpleName())) {
                        MailNode mailNode = (MailNode) node;
                        if (inform != null && !inform.isEmpty()) {
                            Delegation delegation = mailNode.getAction().getActionDelegation();
                            String confStr = delegation.getConfiguration();
                            Matcher matcher = pattern.matcher(confStr);
                            // If the <to> element already has recipients, the new ones are
                            // appended after a comma; "<to>r1</to>" with r2 becomes
                            // "<to>r1,r2</to>". Otherwise the whole element is replaced. replace()
                            // changes every occurrence of the captured text in the configuration.
                            if (matcher.find() && matcher.group(1) != null && !matcher.group(1).isEmpty()) {
                                confStr = confStr.replace(matcher.group(1), matcher.group(1) + "," + inform);
                            } else {
                                confStr = confStr.replaceAll("\\<to\\>.*\\<\\/to\\>", "<to>" + inform + "</to>");
                            }
                            delegation.setConfiguration(confStr);
                        }
                    } else if (node.getClassName().equals(State.class.getSimpleName())) {
                        if (start != null && !start.isEmpty()) {
                            State stateNode = (State) node;
                            stateNode.setDescription(start);
                        }
                    }

                    // Marks this row number and this node as matched, so neither appears in the
                    // report.
                    nodeNosNotFound.remove(no);
                    nodesNotFound.remove(node);
                }
            }
        }


        // A report mail goes to escalationRecipient, sent from the client's default address,
        // whenever a row or a node stayed unmatched.
        if (!nodeNosNotFound.isEmpty() || !nodesNotFound.isEmpty()) {
            // inform user of non-matching excel rows or nodes
            final String subj = "Excel Import von Datei: " + excel.getName() + " für ProcessDefinition("
                    + definitionName + ") unvollständig ";
            final String text = "Sehr geehrte Damen und Herren,\n\n" + "für folgende Excel Zeilen wurde keine Aktivität gefunden:\n"
                    + nodeNosNotFound.toString() + "\n\n\nFür folgende Aktivitäten wurde keine Excel Zeile gefunden:\n"
                    + nodesNotFound.toString() + "\n\nViele Grüße\nIhr T!M-System";

            EMailMessageDto emailMessageDto = new EMailMessageDto();
            emailMessageDto.addContactTo(escalationRecipient);
            emailMessageDto.setSubject(subj);
            emailMessageDto.setContent(text);
            emailMessageDto.setFrom(identityManager.getCurrentClientProfile().getDefaultEmail());
            emailManager.sendEMail(emailMessageDto);
        }

        try {
            // Moves the processed file into the ARCHIV subfolder, creating it if needed. An
            // IOException, for example a file of the same name already in the archive, is only
            // logged and the file stays in place.
            FileUtils.moveToDirectory(excel, new File(folder.getAbsolutePath() + "/ARCHIV/"), true);
        } catch (IOException e) {
            logger.error(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    @WebMethod
    public TaskInstance addAdhocNodeInstance(Long niId) {

        // Opens an ad hoc detour: a new task node, task, node instance and task instance for the
        // current user take over the token, the current instance is ended, and a back transition
        // leads from the detour to the original node.
        NodeInstance ni = entityManager.find(NodeInstance.class, niId);

        // Falls back to 60 * 40 when the property is missing or not an integer, since parseInt
        // also throws NumberFormatException for null.
        int val = 60 * 40;
        final String strDur = DefaultConfiguration.getPropertyValue("adhoc-node-duration");
        try {
            val = Integer.parseInt(strDur);
        } catch (NumberFormatException nfe) {
            logger.warn(nfe);
        }

        // create new BPM-Entities
        TaskNode newNode = EntityHelper.createBasicEntity(TaskNode.class, "Adhoc - " + ni.getName(), identityManager,
                logger);
        newNode.setDuration(val);
        entityManager.persist(newNode);

        // The task is persisted before it is attached to the new node, so the node refers to a
        // managed task.
        Task task = new Task("Adhoc - " + ni.getName());
        task.setAdhoc(true);
        entityManager.persist(task);
        newNode.addTask(task);

        NodeInstance newNi = EntityHelper.createBasicEntity(NodeInstance.class, "Adhoc - " + ni.getName(),
                identityManager, logger);
        newNi.setNode(newNode);
        newNi.setProcessInstance(ni.getProcessInstance());
        newNi.setDuration(val);
        newNi.setRealStart(Calendar.getInstance());
        entityManager.persist(newNi);

        TaskInstance newTi = EntityHelper.createBasicEntity(TaskInstance.class, "Adhoc - " + ni.getName(),
                identityManager, logger);
        newTi.setTask(task);
        newTi.setNodeInstance(newNi);
        newTi.setProcessInstance(ni.getProcessInstance());
        newTi.setActor(identityManager.getCurrentUser());
        newTi.setAdhoc(true);
        newTi.setStart(Calendar.getInstance().getTime());
        entityManager.persist(newTi);

        // The original instance must hold a token, because the token is moved to the new node and
        // instance below.
        Token token = ni.getToken();
        newNi.setToken(token);
        newTi.setToken(token);


        // end the current NodeInstance
        ni.setRealEnd(Calendar.getInstance());

        token.setNode(newNode);

        token.setNodeInstance(newNi);

        // end the current TaskInstance
        TaskInstance ti = null;
        // Picks the last task instance of the original that still has a token; at least one must
        // exist, since the code below ends it.
        for (TaskInstance existingTI : ni.getTaskInstances()) {
            if (existingTI.getToken() != null)
                ti = existingTI;
        }

        // Turning signalling off lets the task end without moving the token along the original
        // node's leaving transitions, because the token has just been placed on the ad hoc node.
        ti.setSignalling(false);
        ti.end(jbpmContext);

        Transition backTransition = new Transition();
        backTransition.setTo(ni.getNode());
        backTransition.setFrom(newNode);
        // realEnd was set just above, so delta is the business-calendar duration the original
        // activity has run so far; it is stored as the back transition's name.
        int delta = BusinessCalendar.calculateDuration(ni.getRealStart(), ni.getRealEnd(),
                ni.getProcessInstance().getCalendarProfil());
        backTransition.setName("" + delta);

        entityManager.persist(backTransition);
        // set transitions
        ni.getNode().addArrivingTransition(backTransition);
        newNode.addLeavingTransition(backTransition);

        // With no process definition, the ad hoc node does not show up in queries that select
        // nodes by process definition.
        newNode.setProcessDefinition(null);

        return newTi;
    }

    @Override
    @WebMethod
    @SuppressWarnings("unchecked")
    @RolesAllowed({"processmanager"})
    public List<NodeInstance> findNodeInstancesByProcessInstanceIdAndClass(long piId, String classes) {

        // Only the first character of each ';'-separated part is used, so "T;K" selects two
        // classes. A leading empty part, as in ";T", makes charAt throw, while trailing empty
        // parts are dropped by split.
        List<Character> classList = new ArrayList<>();
        for (String clazz : classes.split(";")) {
            classList.add(clazz.charAt(0));
        }

        String queryStr = "select ni from " + NodeInstance.class.getName()
                + " ni where ni.processInstance.id = :piId and ni.node.class in (:classList)";
        Query query = entityManager.createQuery(queryStr);
        query.setParameter("piId", piId);
        query.setParameter("classList", classList);
        return query.getResultList();
    }

    @Override
    @WebMethod
    @RolesAllowed("processmanager")
    @ContextualRolesAllowed({
            @ContextualRole(name = "participant", target = ProcessInstance.class),
            @ContextualRole(name = "starter", target = ProcessInstance.class),
            @ContextualRole(name = "team-manager", target = ProcessInstance.class),
            @ContextualRole(name = "owner", target = ProcessDefinition.class)
    })
    @Interceptors({CommonContextualRoleInterceptor.class})
    public List<WSEntity> findPredefinedDecisionsByProcessInstanceId(@ContextParameter(Class = ProcessInstance.class) Long piId) {

        List<WSEntity> result = new ArrayList<>();

        // Selects decision nodes (class 'D') whose delegation class is PredefinedDecisionHandler;
        // the class name is written into the query as a string literal.
        String queryStr = "select ni from " + NodeInstance.class.getName()
                + " ni where ni.processInstance.id = :piId and ni.node.class = 'D' and ni.node.decisionDelegation.className = '" + PredefinedDecisionHandler.class.getName() + "'";
        Query query = entityManager.createQuery(queryStr);
        query.setParameter("piId", piId);

        for (Object obj : query.getResultList()) {
            NodeInstance nodeInstance = (NodeInstance) obj;
            Decision decision = (Decision) nodeInstance.getNode();
            ProcessInstance processInstance = entityManager.find(ProcessInstance.class, piId);
            // The handler decides on the root token of the current process, so the reported value
            // reflects the variables as they are now, not at the time the decision ran.
            ExecutionContext executionContext = new ExecutionContext(processInstance.getRootToken(), jbpmContext);
            PredefinedDecisionHandler decisionHandler = (PredefinedDecisionHandler) decision.
                    getDecisionDelegation().getInstance();
            WSEntity wsEntity = new WSEntity();
            wsEntity.addPropertie("decisionId", nodeInstance.getId());
            wsEntity.addPropertie("decisionName", nodeInstance.getName());
            wsEntity.addPropertie("decisionVariable", decisionHandler.getVariableName());
            // A failing decide is only logged; that entry is still returned, just without a
            // decisionVariableValue property.
            try {
                wsEntity.addPropertie("decisionVariableValue", decisionHandler.decide(executionContext));
            } catch (Exception e) {
                logger.info(e);
            }
            result.add(wsEntity);
        }

        return result;
    }

    @Override
    @WebMethod
    public List<WSEntity> getLeavingTransitionsByNodeId(long nodeId) {
        List<WSEntity> transitions = new ArrayList<WSEntity>();

        // Local call to findNodeByID, so the node id must exist. Each entry carries the
        // transition's class name and id, its target node's name and its own name.
        for (Transition transition : findNodeByID(nodeId).getLeavingTransitions()) {
            WSEntity entity = new WSEntity(transition.getClassName(), transition.getId());
            entity.addPropertie("successor", transition.getTo().getName());
            entity.addPropertie("name", transition.getName());
            transitions.add(entity);
        }

        return transitions;
    }
}
