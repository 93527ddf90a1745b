/*
 * Serves as the task-list and assignment back end of a jBPM-based workflow, run as a stateless
 * session bean and published as a SOAP service. Query methods build JPQL over TaskInstance,
 * SwimlaneInstance and AssignmentLog for the current caller, whose user and identities come from
 * the identity manager, and sort the results through the request context. Assignment runs through
 * assigneActor or assignePool into their WithoutMail variants, which write an assignment log, set
 * the actor or pool and move participant context-role permissions; task mails may follow.
 * setTaskInstanceToDone completes a task: it locks the row, marks participant permissions
 * immutable, picks a leaving transition and ends the task through the jbpmContext, then notifies,
 * recalculates buffers, removes reminders and releases section locks. The jbpmContext and
 * tokenList fields hold state on the bean instance, and getAllTokensByProcessInstance clears
 * tokenList before its recursive walk fills it.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.assignment.AssignementHelper;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.beans.TemporaryJBPMManager;
import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.cpm.CPMPIHelper;
import com.solsarel.bpm.entities.AssignmentLog;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.SectionLock;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.bpm.exceptions.NoTransitionSelectedException;
import com.solsarel.filter.FilterManager;
import com.solsarel.filter.dto.FilterDto;
import com.solsarel.filter.dto.FilterRuleDto;
import com.solsarel.i18n.beans.TranslationManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.BPMPropertyInterceptor;
import com.solsarel.interception.EntityViewInterceptor;
import com.solsarel.interception.EscalationStatusCalculator;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.interception.TimeInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.VariablesInDescriptionInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.interception.WSReturnInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.security.PermissionHelper;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.ContextHolder;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.LinkHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.WsContextHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.calendar.BusinessCalendar;
import com.solsarel.util.miscs.PerformanceLogger;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.tree.TreeNode;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.Remove;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.CurrentlyProcessedAction;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.dto.TaskInstanceDto;
import org.jbpm.taskmgmt.exe.Assignable;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Public business methods become SOAP operations unless marked with exclude, and the bean runs
 * under the security domain named here; interceptor lists on methods add to the class-level list
 * declared below.
 */
@WebService(name = "TaskManager", targetNamespace = "http://www.vendor.example/TaskManager", portName = "TaskManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({
        // Class-level interceptors wrap each business call before any interceptors declared on the
        // method, in the EJB order. A call a method makes on this bypasses both lists, which
        // matters wherever one query method here reuses another.
        LicenseInterceptor.class,
        UniqueRequestIdInterceptor.class,
        WSExceptionInterceptor.class,
        LoomInjection.class
})
public class TaskManagerImpl implements TaskManager {

    // Logger named after the runtime class; used for debug traces of result sizes and for warnings
    // when a step is skipped rather than failed.
    private Log logger = LogFactory.getLog(getClass());

    @EJB
    private ProcessDefinitionManager processDefinitionManager;

    @EJB
    private ProcessInstanceManager processInstanceManager;

    @EJB
    private TranslationManager translationManager;

    @EJB
    private IdentityManager identityManager;

    @EJB
    private NodeManager nodeManager;

    @EJB
    private FilterManager filterManager;

    @EJB
    private LoomEmailManager emailManager;

    // Resolves process definitions and instances by id for the methods that bind whole entities
    // into queries instead of ids.
    @EJB
    private TemporaryJBPMManager temporaryJBPMManager;

    // Section locks are read before several assignment paths and released after a task is
    // completed.
    @EJB
    private SectionNodeMappingManager sectionNodeMappingManager;

    // Request context of the SOAP call. QueryHelper and WsContextHelper.sorting receive it to take
    // sorting from the call, and needTranslationForOrdering reads the HTTP request headers from
    // it.
    @Resource
    private WebServiceContext wsContext;

    @Resource
    private EJBContext ejbContext;

    @Resource
    private SessionContext sessionContext;

    // Entity manager used for every find, lock, persist and JPQL query in this bean, including
    // those on the jBPM entity classes.
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    // jBPM context that supplies the acting user in setTaskInstanceToDone and
    // assignePoolWithoutMail, the task list for a user name, and the engine context for ending
    // tasks and running actions. It has no injection annotation here, so each use expects it to be
    // set before the call.
    private JbpmContext jbpmContext;

    /**
     * find Tasks assigned to my Groups.
     *
     * @return list of mytasks in my groups
     */
    @Override
    @Interceptors({
            EntityViewInterceptor.class,
            SortingInterceptor.class,
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> getTasksOfMyGroups() {
        List<TaskInstance> taskInstances = null;

        // Identities of the current caller, reduced to their ids so chunkINList can build the
        // pooled-actor condition from plain id values.
        List<Identity> currentIdentities = identityManager.getCurrentIdentities();
        List<Long> pooledIds = EntityHelper.extractIdsAsList(currentIdentities);

        Map<String, Object> params = new HashMap<String, Object>();
        // The caller is bound as :actor only to exclude tasks the caller already holds; a task
        // held by another user is still returned if it is pooled to one of the caller's
        // identities.
        params.put("actor", identityManager.getCurrentUser());

        // Selects open, unsuspended task instances pooled to one of the caller's identities, in a
        // process instance that has neither ended nor been archived, whose node instance has no
        // realEnd yet, meaning the node has not been left. The left join on translations adds no
        // condition.
        Query query = QueryHelper.createQuery("select ti from "
                                              + TaskInstance.class.getName()
                + " ti "
                + " left join ti.task.translations trans "
                + "where ti.open = true AND "
                                              + QueryHelper.chunkINList("(", ")",
                        "ti.pooledActor", pooledIds)
                + "AND (ti.actor != :actor OR ti.actor is null) AND ti.suspended = false AND ti.processInstance.end is null AND ti.processInstance.archive = false AND ti.nodeInstance.realEnd is null",
                params, this);

        taskInstances = query.getResultList();

        return taskInstances;
    }

    /**
     * find tasks by node ID
     *
     * @param idGot id of the node
     * @return tasks found
     */
    @Override
    @WebMethod
    public List<Task> findTasksByNodeID(Long idGot) {
        List<Task> tasks = null;
        Node node = null;

        // For an unknown node id, find returns null, and the else branch then yields an empty list
        // rather than null.
        node = entityManager.find(Node.class, idGot);
        if (node != null) {
            // Matches on the task node, so the result holds every Task definition of that node,
            // not any task instances.
            Query query = QueryHelper.createQuery("select o from Task o where o.taskNode.id = :nodeGot", wsContext,
                    entityManager);
            query.setParameter("nodeGot", node.getId());

            tasks = query.getResultList();
        } else {
            tasks = new ArrayList<Task>();
        }

        return tasks;
    }

    /**
     * find TaskInstance by ID.
     *
     * @param idGot id task
     * @return TaskInstance found by idGot
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public TaskInstance findTaskInstanceByID(Long idGot) {
        TaskInstance task = null;

        // Returns null when no task instance has this id, as EntityManager.find does for a missing
        // row.
        task = entityManager.find(TaskInstance.class, idGot);

        return task;
    }

    /**
     * find TaskInstances by NodeInstanceID.
     *
     * @param nodeInstanceIDGot id of nodeInstance
     * @return list of TaskInstances find by NodeInstancesID
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findTaskInstancesByNodeInstanceID(Long nodeInstanceIDGot) {
        // Precondition: the id must exist, since a missing node instance makes find return null
        // and the next call on it fails.
        NodeInstance nodeInstance = entityManager.find(NodeInstance.class, nodeInstanceIDGot);
        List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();

        // Copies the association into a fresh list so the caller gets a List, and changes to that
        // list leave the node instance's collection alone.
        taskInstances.addAll(nodeInstance.getTaskInstances());

        return taskInstances;
    }

    /**
     * find TaskInstances by NodeInstanceID and open.
     *
     * @param nodeInstanceIDGot id of nodeInstance
     * @return list of OpenTaskInstances find by NodeInstancesID
     */
    @Override
    @Interceptors({
            EntityViewInterceptor.class,
            SortingInterceptor.class,
            BPMPropertyInterceptor.class,
            TimeInterceptor.class,
            VariablesInDescriptionInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findOpenTaskInstancesByNodeInstanceID(Long nodeInstanceIDGot) {
        // Enables QueryHelper's filters, given the identity manager, before anything is loaded, so
        // both the find and the query below see filtered data.
        QueryHelper.enableFilters(entityManager, identityManager);
        NodeInstance nodeInstance = entityManager.find(NodeInstance.class, nodeInstanceIDGot);
        // A ProcessState node hosts a sub-process, so its tasks belong to the sub process
        // instance. The lookup is redirected to that instance's open tasks, and null, not an empty
        // list, comes back when no sub process is found for the node instance.
        if (ProcessState.class.getSimpleName().equals(nodeInstance.getNode().getClassName())) {
            ProcessInstance subProcess = processInstanceManager
                    .getSubProcessByNodeInstanceId(nodeInstanceIDGot);
            if (subProcess != null) {
                return findOpenTaskInstancesByProcessInstanceID(subProcess.getId());
            } else {
                return null;
            }

        }
        // For ordinary nodes, only the tasks of this node instance that are still open in a
        // process that has not ended qualify.
        String strQuery = "select o from "
                          + TaskInstance.class.getName()
                + " o where o.nodeInstance.id = :nodeInstance AND o.open = true AND o.processInstance.end IS NULL";
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("nodeInstance", nodeInstanceIDGot);

        // Built straight from the entity manager with the id bound directly, so this query does
        // not pass through QueryHelper.createQuery as most sibling methods do.
        Query query = entityManager.createQuery(strQuery);
        query.setParameter("nodeInstance", nodeInstanceIDGot);

        return query.getResultList();
    }

    /**
     * @param swimlaneInstanceId id of swimlane instance
     * @return list of open task instances
     */
    @Override
    @WebMethod
    public List<TaskInstance> findOpenTaskInstancesBySwimlaneInstanceID(Long swimlaneInstanceId) {
        // Here open means started and not ended, judged by the start and end timestamps rather
        // than by the open flag.
        String queryStr = "select ti from " + TaskInstance.class.getName()
                + " ti where ti.swimlaneInstance.id = :swimlaneInstanceId and ti.start is not null and ti.end is null";
        Query query = entityManager.createQuery(queryStr);
        query.setParameter("swimlaneInstanceId", swimlaneInstanceId);
        return query.getResultList();
    }

    /**
     * @param swimlaneInstanceId id of swimlane instance
     * @return list of all task instances
     */
    @Override
    @WebMethod
    public List<TaskInstance> findAllTaskInstancesBySwimlaneInstanceID(Long swimlaneInstanceId) {
        // Same match on the swimlane instance with no state condition, so ended and never-started
        // task instances are both included.
        String queryStr = "select ti from " + TaskInstance.class.getName()
                + " ti where ti.swimlaneInstance.id = :swimlaneInstanceId";
        Query query = entityManager.createQuery(queryStr);
        query.setParameter("swimlaneInstanceId", swimlaneInstanceId);
        return query.getResultList();
    }

    /**
     * @param swimlaneId id of swimlane
     * @return list of open task instances
     */
    @Override
    @WebMethod
    public List<TaskInstance> findOpenTaskInstancesBySwimlaneID(Long swimlaneId) {
        // Matches through the task definition's swimlane, so task instances from every process
        // instance that uses that swimlane definition are returned.
        String queryStr = "select ti from " + TaskInstance.class.getName()
                + " ti where ti.task.swimlane.id = :swimlaneId and ti.start is not null and ti.end is null";
        Query query = entityManager.createQuery(queryStr);
        query.setParameter("swimlaneId", swimlaneId);
        return query.getResultList();
    }

    /**
     * find TaskInstances by ProcessInstanceID and open.
     *
     * @param processInstanceIDGot id of processInstance
     * @return list of OpenTaskInstances find by ProcessInstancesID
     */
    @Interceptors({
            EntityViewInterceptor.class,
            SortingInterceptor.class,
            TimeInterceptor.class,
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findOpenTaskInstancesByProcessInstanceID(Long processInstanceIDGot) {
        // Only the open flag is checked; archived or ended process instances are not excluded
        // here. This method is also the target of the sub-process redirect in
        // findOpenTaskInstancesByNodeInstanceID.
        String strQuery = "select o from "
                          + TaskInstance.class.getName()
                + " o where o.processInstance.id = :processInstance AND o.open = true";
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("processInstance", processInstanceIDGot);

        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);

        Collection<TaskInstance> taskInstances = query.getResultList();

        // The JPA result is already a List, so the cast only restores the declared type.
        return (List<TaskInstance>) taskInstances;
    }

    /**
     * find TaskInstances by NodeInstanceID and done.
     *
     * @param nodeInstanceIDGot id of nodeInstance
     * @return list of DoneTaskInstances find by NodeInstancesID
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findDoneTaskInstancesByNodeInstanceID(Long nodeInstanceIDGot) {
        // Done means the open flag is false; ended and archived process instances are included.
        String strQuery = "select o from "
                          + TaskInstance.class.getName()
                + " o where o.nodeInstance.id = :nodeInstance AND o.open = false";
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("nodeInstance", nodeInstanceIDGot);

        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);

        Collection<TaskInstance> taskInstances = query.getResultList();

        return (List<TaskInstance>) taskInstances;
    }

    /**
     * Get number of open tasks per node instance
     *
     * @param nodeInstanceIDGot nodeInstance to be inspected
     * @return number of open tasks
     */
    private int getOpenTasksCountPerNodeInstance(Long nodeInstanceIDGot) {
        // Counts the open task instances of the node instance; the id is written into the query
        // text, and the JPQL count comes back as a Long. setTaskInstanceToDone calls this before
        // ending its task, so that task is part of the count: two open tasks on the node give 2.
        Long lOpenTasks = (Long) entityManager.createQuery("select count(o) from "
                                                           + TaskInstance.class.getName() + " o where o.nodeInstance.id="
                                                           + nodeInstanceIDGot
                + " and o.open = true")
                .getSingleResult();

        return lOpenTasks.intValue();
    }

    /**
     * find task by ID.
     *
     * @param idGot id of task
     * @return task found by ID
     */
    @Override
    @WebMethod
    public Task findTaskByID(Long idGot) {
        Task task = null;

        // Returns null for an unknown id.
        task = entityManager.find(Task.class, idGot);

        return task;
    }

    @Override
    @WebMethod
    @Interceptors({
            EntityViewInterceptor.class,
            BPMPropertyInterceptor.class
    })
    public List<TaskInstance> findMyDoneTaskInstances() {
        // Caller's identities reduced to ids for the pooled-actor part of the condition.
        List<Identity> currentIdentities = identityManager.getCurrentIdentities();
        List<Long> pooledIds = EntityHelper.extractIdsAsList(currentIdentities);

        // Selects ended task instances that the caller performed or that were pooled to one of the
        // caller's identities. Process and archive state are not checked, so history from finished
        // and archived processes is included. Translations and pooled actor are left-joined
        // without narrowing the result.
        StringBuilder queryBuilder = new StringBuilder("select ti from "
                                                       + TaskInstance.class.getName() + " ti "
                + "    left join ti.task.translations trans    left join ti.pooledActor pooledActor "
                                                       + "where (ti.actor = :actor          or "
                                                       + QueryHelper.chunkINList("(", ")", "ti.pooledActor",
                        pooledIds)
                + " )"
                + "     and ti.end != NULL");

        // WsContextHelper rewrites the query text with the call's sort order for alias ti. In
        // every method here the where clause is complete before this call.
        queryBuilder = WsContextHelper.sorting(wsContext, queryBuilder, "ti");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("actor", identityManager.getCurrentUser());

        return QueryHelper.createQuery(queryBuilder.toString(), params, this, false, false,
                false, false, false, false, false).getResultList();
    }

    /**
     * @param csvTaskNames comma separated list of Task names to filter for
     *
     *                     <p>
     *                     Find the follow up tasks for tasks I have done.
     *                     Status of these follow up tasks: not ended, node instance not left;
     *                     status of containing ProcessInstance: not ended, not archived.
     *                     </p>
     */
    @Override
    @WebMethod
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    public List<TaskInstance> findSuccessorTasksOfMyDoneTaskInstances(String csvTaskNames) {

        // Step one: distinct ids of process instances that are still running and not archived, in
        // which the caller ended at least one task as actor.
        StringBuilder queryBuilder = new StringBuilder("select distinct ti.processInstance.id from "
                                                       + TaskInstance.class.getName() + " ti "
                                                       + " where ti.actor = :actor "
                                                       + "    AND ti.end is not NULL "
                                                       + "   AND ti.processInstance.end is NULL "
                                                       + "   AND ti.processInstance.archive = false");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("actor", identityManager.getCurrentUser());
        List<Long> processInstanceIdsOfDoneTIs = QueryHelper.createQuery(queryBuilder.toString(), params, this,
                false, false, false, false,
                false, false, false).getResultList();

        // With no such instances the method returns an empty list at once, so the second query is
        // never built over an empty id list.
        if (processInstanceIdsOfDoneTIs == null || processInstanceIdsOfDoneTIs.isEmpty()) {
            logger.debug("found no participating instances!");
            return new ArrayList<TaskInstance>();
        } else {
            logger.debug("found participating instances: " + processInstanceIdsOfDoneTIs.size());
        }

        // Step two: every unended task instance in those process instances whose node instance has
        // not been left, whoever holds it; these are the follow-up tasks.
        StringBuilder queryBuilder2 = new StringBuilder("select ti from " + TaskInstance.class.getName() + " ti "
                                                        + "    left join ti.task.translations trans"
                                                        + " where ti.end is NULL "
                                         + " AND "
                                                        + QueryHelper.chunkINList("(", ")", "ti.processInstance.id",
                processInstanceIdsOfDoneTIs)
                                                        + " AND ti.processInstance.end is null " + " AND ti.processInstance.archive = false" +
                " " + " AND ti.nodeInstance.realEnd is null "
        );

        Map<String, Object> params2 = new HashMap<String, Object>();

        // Optional name filter. The CSV is split on commas without trimming, so "Review,Approve"
        // binds [Review, Approve], while "Review, Approve" binds " Approve" with its leading
        // space. A blank argument leaves all names in.
        if (StringUtils.isNotBlank(csvTaskNames)) {
            queryBuilder2 = queryBuilder2.append("\tAND ti.name in (:taskNames)");
            params2.put("taskNames", Arrays.asList(csvTaskNames.split(",")));
        }

        // Sorting is added after the optional name condition, so that condition stays inside the
        // where clause.
        queryBuilder2 = WsContextHelper.sorting(wsContext, queryBuilder2, "ti");

        return QueryHelper.createQuery(queryBuilder2.toString(), params2, this, false, false, false, false, false,
                false, false).getResultList();
    }

    /**
     * find my done task instances for export. i18n not needed.
     *
     * @return done task instances of the current user as DTOs
     */
    @Override
    public List<TaskInstanceDto> findMyDoneTaskInstancesExport() {
        // Builds flat export rows through a JPQL constructor expression: task name, actor names,
        // pooled actor name, process instance and definition names, end and creation times, the
        // ten indexed process variables, blog count, form id, progress and archive flag. The
        // argument order must match the TaskInstanceDto constructor.
        StringBuilder strQuery = new StringBuilder(
                "select new org.jbpm.taskmgmt.dto.TaskInstanceDto(ti.name, "
                        + "ti.actor.namelast, "
                        + "ti.actor.namefirst,"
                        + "ti.actor.name,"
                        + "pactor.name,"
                        + "ti.processInstance.name, "
                        + "ti.processInstance.processDefinition.name,"
                        + "ti.end,"
                        + "ti.creationTimeStamp, "
                        + "ti.processInstance.processVariableIndex.value1, "
                        + "ti.processInstance.processVariableIndex.value2, "
                        + "ti.processInstance.processVariableIndex.value3, "
                        + "ti.processInstance.processVariableIndex.value4, "
                        + "ti.processInstance.processVariableIndex.value5, "
                        + "ti.processInstance.processVariableIndex.value6, "
                        + "ti.processInstance.processVariableIndex.value7, "
                        + "ti.processInstance.processVariableIndex.value8, "
                        + "ti.processInstance.processVariableIndex.value9, "
                        + "ti.processInstance.processVariableIndex.value10, "
                        + "ti.countBlogEntries, ti.processInstance.processDefinition.xmlForm.id,ti.progress, "
                        + "ti.archive) from "
                        + TaskInstance.class.getName() + " ti "
                        + "    left join ti.task.translations trans    left join ti.pooledActor pactor "
                        + "where (ti.actor = :actor          or ti.pooledActor in (:pooled))"
                        + "     and ti.end != NULL");
        strQuery = WsContextHelper.sorting(wsContext, strQuery, "ti");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("actor", identityManager.getCurrentUser());
        // Unlike findMyDoneTaskInstances, the pooled identities are bound as entities in a single
        // IN parameter instead of chunked id lists.
        params.put("pooled", identityManager.getCurrentIdentities());
        Query query = QueryHelper.createQuery(strQuery.toString(), params, this,
                false, false, false, false, false, false, false, null, "ti");

        return query.getResultList();
    }

    /**
     * @param processDefinitionIDGot process definition ID id
     * @return list of TaskInstances find by ProcessDefinitionID
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findMyDoneTaskInstancesByProcessDefinitionID(Long processDefinitionIDGot) {
        // Resolves the definition first and then binds its id. The query matches the definition of
        // the task, not that of the process instance, and done means open is false.
        ProcessDefinition processDefinition = temporaryJBPMManager.loadProcessDefinition(processDefinitionIDGot);

        Query query = QueryHelper.createQuery(
                "select o from TaskInstance o where o.task.processDefinition.id = :pdID and o.actor = :actorID AND o.open = false",
                wsContext, entityManager);
        query.setParameter("actorID", identityManager.getCurrentUser());
        query.setParameter("pdID", processDefinition.getId());
        Collection<TaskInstance> taskInstances = query.getResultList();

        return (List<TaskInstance>) taskInstances;
    }

    /**
     * find TaskInstances by current user and ProcessInstanceID.
     *
     * @param processInstanceIDGot id of container
     * @return a list of TaskInstances with a done status
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class,
            EntityViewInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findMyDoneTaskInstancesByProcessInstanceID(Long processInstanceIDGot) {
        // The process instance entity itself is bound, and the caller must be the actor of each
        // returned task.
        ProcessInstance processInstance = temporaryJBPMManager.getProcessInstance(processInstanceIDGot);
        String strQuery = "select o from "
                          + TaskInstance.class.getName()
                + " o where o.processInstance = :piID AND o.actor = :actorID AND o.open = false";
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("actorID", identityManager.getCurrentUser());
        queryParameter.put("piID", processInstance);
        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);
        Collection<TaskInstance> taskInstances = query.getResultList();

        return (List<TaskInstance>) taskInstances;
    }

    /**
     * @return my open task instances
     */
    @Override
    @WebMethod
    @Interceptors({
            BPMPropertyInterceptor.class,
            EntityViewInterceptor.class,
            TimeInterceptor.class,
            VariablesInDescriptionInterceptor.class
    })
    public List<TaskInstance> getMyOpenTaskInstances() {
        // The performance logger marks intermediate points with qLog and the total with log.
        PerformanceLogger perflog = new PerformanceLogger();
        List<TaskInstance> returnList = new ArrayList<TaskInstance>();

        // The client profile sets the list's scope: unless it excludes pooled tasks, the list is
        // the union built by findMyOpenAndPooledTaskInstances. That call is made on this, so its
        // own interceptors do not run; this method's interceptors wrap the combined result.
        if (!identityManager.getCurrentClientProfile().getMyTasksListWithoutPooledTasks()) {
            perflog.qLog("working with group tasks");
            returnList.addAll(findMyOpenAndPooledTaskInstances());
        } else {
            perflog.qLog("working without group tasks");
            // Personal list only: open, unarchived tasks held by the caller in running, unarchived
            // process instances whose node instance has not been left. Both translation sets are
            // joined as localeDef and localeMatch without restricting rows.
            StringBuilder queryBuilder = new StringBuilder("select ti from "
                                                           + TaskInstance.class.getName() + " ti "
                    + "    left join ti.task.defaultTranslations localeDef    left join ti.task.translations localeMatch    "
                    + "left join ti.pooledActor pooledActor where ti.actor = :actorID "
                    + "   and ti.processInstance.archive = false    "
                    + "and ti.processInstance.end is null "
                    + "    and ti.archive = false    "
                    + "and ti.open = true"
                    + "\t and ti.nodeInstance.realEnd is null");
            queryBuilder = WsContextHelper.sorting(wsContext, queryBuilder, "ti");
            perflog.qLog("sorting initialized");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("actorID", identityManager.getCurrentUser());
            perflog.qLog("current user set");
            returnList.addAll(QueryHelper.createQuery(queryBuilder.toString(),
                    params, this, false, false, false, false, false, false,
                    false).getResultList());
        }

        logger.info("getMyOpenTaskInstances size " + returnList.size());
        perflog.log("getMyOpenTaskInstances done");
        return returnList;
    }

    /**
     * @return my open task instances as DTOs for export
     */
    @Override
    public List<TaskInstanceDto> getMyOpenTaskInstancesExport() {
        List<TaskInstanceDto> res = new ArrayList<TaskInstanceDto>();
        // Same scope switch as getMyOpenTaskInstances, but producing export DTOs.
        if (!identityManager.getCurrentClientProfile().getMyTasksListWithoutPooledTasks()) {
            res.addAll(findMyOpenAndPooledTaskInstancesExport());
        } else {
            // DTO constructor expression with the same column order as
            // findMyDoneTaskInstancesExport. The where clause keeps open, unarchived tasks of the
            // caller in running, unarchived processes.
            StringBuilder strQuery = new StringBuilder("select new org.jbpm.taskmgmt.dto.TaskInstanceDto(ti.name, "
                    + "ti.actor.namelast, "
                    + "ti.actor.namefirst,"
                    + "ti.actor.name,"
                    + "pactor.name,"
                    + "ti.processInstance.name, "
                    + "ti.processInstance.processDefinition.name,"
                    + "ti.end,"
                    + "ti.creationTimeStamp, "
                    + "ti.processInstance.processVariableIndex.value1, "
                    + "ti.processInstance.processVariableIndex.value2, "
                    + "ti.processInstance.processVariableIndex.value3, "
                    + "ti.processInstance.processVariableIndex.value4, "
                    + "ti.processInstance.processVariableIndex.value5, "
                    + "ti.processInstance.processVariableIndex.value6, "
                    + "ti.processInstance.processVariableIndex.value7, "
                    + "ti.processInstance.processVariableIndex.value8, "
                    + "ti.processInstance.processVariableIndex.value9, "
                    + "ti.processInstance.processVariableIndex.value10, "
                    + "ti.countBlogEntries, "
                    + "ti.processInstance.processDefinition.xmlForm.id,"
                    + "ti.progress, "
                    + "ti.archive) from "
                    + TaskInstance.class.getName() + " ti "
                    + "    left join ti.task.defaultTranslations localeDef    left join ti.task.translations localeMatch    "
                    + "left join ti.pooledActor pactor where ti.actor = :actor "
                    + "    and ti.processInstance.archive = false "
                    + "   and ti.processInstance.end is null "
                    + "    and ti.archive = false    "
                    + "and ti.open = true");
            strQuery = WsContextHelper.sorting(wsContext, strQuery, "ti");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("actor", identityManager.getCurrentUser());
            Query query = QueryHelper.createQuery(strQuery.toString(), params, this,
                    false, false, false, false, false, false, false, null, "ti");
            // The query result replaces the empty list created above.
            res = query.getResultList();
        }
        return res;
    }

    /**
     * @return my critical open task instances
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> getMyOpenCriticalTaskInstances() {
        // Critical means an open task held by the caller, in an unarchived process, whose node
        // instance calSEZ time is earlier than the database's current timestamp while that node
        // instance has no realEnd.
        String strQuery = "select o from "
                          + TaskInstance.class.getName()
                + " o "
                + "  where o.actor = :actorID "
                + "   and o.open = true "
                + "   and o.processInstance.archive = false "
                + "   and o.nodeInstance.calSEZ < current_timestamp()"
                + "     and o.nodeInstance.realEnd = null";
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("actorID", identityManager.getCurrentUser());
        Query query = QueryHelper.createQuery(strQuery, queryParams, this);

        Collection<TaskInstance> taskInstances = query.getResultList();

        return (List<TaskInstance>) taskInstances;
    }

    /**
     * @param processDefinitionIDGot get MyOpenTaskInstances by Process
     *                               Definition ID
     * @return list of task instance
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findMyOpenTaskInstancesByProcessDefinitionID(Long processDefinitionIDGot) {
        // Binds the loaded definition entity, whereas the done variant binds its id; both select
        // only tasks whose task definition belongs to that process definition.
        ProcessDefinition processDefinition = temporaryJBPMManager.loadProcessDefinition(processDefinitionIDGot);

        Query query = QueryHelper.createQuery(
                "select o from TaskInstance o where o.task.processDefinition = :pdID AND o.actor = :actorID AND o.open = true",
                wsContext, entityManager);
        query.setParameter("actorID", identityManager.getCurrentUser());
        query.setParameter("pdID", processDefinition);
        Collection<TaskInstance> taskInstances = query.getResultList();

        return (List<TaskInstance>) taskInstances;
    }

    /**
     * find TaskInstances by current user and ProcessInstanceID.
     *
     * @param processInstanceIDGot id of container
     * @return a list of TaskInstances found
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findMyOpenTaskInstancesByProcessInstanceID(Long processInstanceIDGot) {
        // Open flag only; ended or archived processes are not excluded.
        ProcessInstance processInstance = temporaryJBPMManager.getProcessInstance(processInstanceIDGot);

        Query query = QueryHelper.createQuery(
                "select o from TaskInstance o where o.processInstance = :piID AND o.actor = :actorID AND o.open = true",
                wsContext, entityManager);
        query.setParameter("actorID", identityManager.getCurrentUser());
        query.setParameter("piID", processInstance);
        Collection<TaskInstance> taskInstances = query.getResultList();
        return (List<TaskInstance>) taskInstances;
    }

    /**
     * This method finds my open and pooled task instances by process instance ID parameter.
     *
     * @param processInstanceIDGot process instance ID
     * @return list of my open and pooled task instances to the given process instance
     */
    @Override
    @WebMethod
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    public List<TaskInstance> findMyOpenAndPooledTaskInstancesByProcessInstanceID(
            Long processInstanceIDGot) {
        // Filters the combined open-and-pooled list in memory by process instance id, so the
        // sorting and translation handling of that query also set the order here.
        List<TaskInstance> result = new ArrayList<TaskInstance>();
        for (TaskInstance ti : findMyOpenAndPooledTaskInstances()) {
            if (ti.getProcessInstance().getId().equals(processInstanceIDGot)) {
                result.add(ti);
            }
        }
        return result;
    }

    /**
     * This method finds my open and pooled task instances by process instance name parameter.
     *
     * @param instanceName process instance name
     * @return list of my open and pooled task instances to the given process
     * instance
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findMyOpenAndPooledTaskInstancesByProcessInstanceName(String instanceName) {
        // Unended tasks in process instances with this name, where the caller is the actor or one
        // of the caller's groups is the pooled actor. It uses getCurrentGroups rather than
        // getCurrentIdentities, so only groups count for pooling. Several instances can share a
        // name, and all of them match.
        String strQuery = "select o from "
                          + TaskInstance.class.getName()
                + " o where o.end is null "
                + "AND o.processInstance.name = :piName AND  ((o.actor = :user) OR (o.pooledActor in (:myGroups))) ";
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("piName", instanceName);
        queryParameter.put("user", identityManager.getCurrentUser());
        queryParameter.put("myGroups", identityManager.getCurrentGroups());

        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);
        return query.getResultList();
    }

    /**
     * find TaskInstances by ProcessInstanceID.
     *
     * @param processInstanceIDGot id of container
     * @return a list of open TaskInstances of a given ProcessInstance
     */
    @Override
    @Interceptors({
            SortingInterceptor.class,
            TimeInterceptor.class,
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> getOpenTaskInstancesByProcessInstance(Long processInstanceIDGot) {
        // Open tasks of an unarchived process instance whose node instance is still active. Adhoc
        // tasks are kept even after their node was left, since they may stay open beyond their
        // node, as setTaskInstanceToDone allows.
        ProcessInstance processInstance = temporaryJBPMManager.getProcessInstance(processInstanceIDGot);
        String strQuery = "select ti from "
                          + TaskInstance.class.getName()
                + " ti where ti.processInstance = :piID AND ti.open = true AND ti.processInstance.archive = false and (ti.nodeInstance.realEnd is null or ti.task.isAdhoc = true)";
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("piID", processInstance);
        Query query = QueryHelper.createQuery(strQuery, queryParams, this);

        Collection<TaskInstance> taskInstances = query.getResultList();
        return (List<TaskInstance>) taskInstances;
    }

    @Override
    @WebMethod
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    public List<TaskInstance> findMyOpenTaskInstancesByNodeInstanceID(Long nodeInstanceIDGot) {
        // Filters are enabled before the node instance is loaded.
        QueryHelper.enableFilters(entityManager, identityManager);

        NodeInstance instanceNode = entityManager.find(NodeInstance.class, nodeInstanceIDGot);

        // Matches the node definition and the process instance instead of the node instance id.
        // Open tasks of the caller from every node instance of that node in the process are
        // therefore returned, for example still-open tasks from earlier loop passes.
        String strQuery = "select o from TaskInstance o left join o.task.translations trans where o.task.taskNode.id = :nodeID and o.actor = :actor and o.processInstance.id = :processInstanceGot and o.open = true";
        Query query = QueryHelper.createQuery(strQuery, wsContext, entityManager);

        query.setParameter("actor", identityManager.getCurrentUser());
        query.setParameter("nodeID", instanceNode.getNode().getId());
        query.setParameter("processInstanceGot", instanceNode.getProcessInstance().getId());

        Collection<TaskInstance> taskInstances = query.getResultList();

        return (List<TaskInstance>) taskInstances;
    }

    /**
     * find TaskInstances by current logged on user.
     *
     * @return a List of TaskInstances
     */
    @Override
    @WebMethod
    public List<TaskInstance> findMyTaskInstances() {
        User user = identityManager.getCurrentUser();

        // Every task instance ever assigned to the caller, in any state.
        Query query = QueryHelper.createQuery("select o from "
                + TaskInstance.class.getName() + " o where o.actor = :actor", wsContext, entityManager);
        query.setParameter("actor", user);

        return query.getResultList();
    }

    @Override
    @WebMethod
    public List<TaskInstance> getMyPooledTaskInstances() {
        List<TaskInstance> taskInstances = null;
        List<Identity> currentIdentities = identityManager.getCurrentIdentities();

        // Without identities no pooled match is possible, so an empty list is returned without a
        // query, and the IN parameter is never bound to an empty collection.
        if (currentIdentities.size() == 0) {
            taskInstances = new ArrayList<TaskInstance>();
        } else {
            // Open, unassigned, unsuspended, unarchived tasks of unarchived processes that are
            // pooled to the caller directly or through the pooled actor of their swimlane
            // instance. Distinct drops duplicates that the left join on the swimlane instance can
            // produce.
            Query query = QueryHelper.createQuery("select distinct ti from "
                            + TaskInstance.class.getName()
                            + " ti left join ti.swimlaneInstance si where ti.open = true and ti.actor is null and ( ti.pooledActor in (:pooledActors) or (ti.swimlaneInstance != null and si.pooledActor in (:pooledActors)) ) and ti.suspended != true and ( ti.archive = false) and ti.processInstance.archive = false",
                    wsContext,
                    entityManager);
            query.setParameter("pooledActors", currentIdentities);
            taskInstances = query.getResultList();
        }

        return taskInstances;
    }

    /**
     * find TaskInstances, which have task instance date has reached.
     */
    @Override
    @WebMethod
    public List<TaskInstance> getMyPooledCriticalTaskInstances() {
        List<TaskInstance> taskInstances = null;
        List<Identity> currentIdentities = identityManager.getCurrentIdentities();

        if (currentIdentities.size() == 0) {
            taskInstances = new ArrayList<TaskInstance>();
        } else {
            // The pooled query of getMyPooledTaskInstances plus the critical condition: the node
            // instance's calSEZ is past and the node instance has not ended.
            Query query = QueryHelper.createQuery("select distinct ti from "
                            + TaskInstance.class.getName()
                            + " ti left join ti.swimlaneInstance si where ti.open = true and ti.actor is null and ( ti.pooledActor in (:pooledActors) or (ti.swimlaneInstance != null and si.pooledActor in (:pooledActors)) ) and ti.suspended != true and ( ti.archive = false) and ti.processInstance.archive = false and ti.nodeInstance.calSEZ < current_timestamp() and ti.nodeInstance.realEnd = null",
                    wsContext, entityManager);
            query.setParameter("pooledActors", currentIdentities);
            taskInstances = query.getResultList();
        }

        return taskInstances;
    }

    @Override
    @WebMethod
    @Interceptors({
            EntityViewInterceptor.class,
            SortingInterceptor.class,
            BPMPropertyInterceptor.class,
            EscalationStatusCalculator.class
    })
    public List<TaskInstance> findMyOpenAndMyPooledTaskInstancesByNodeInstanceID(Long nodeInstanceID) {
        List<TaskInstance> taskInstances = null;

        User user = identityManager.getCurrentUser();
        Collection<Identity> pooldActor = identityManager.getCurrentIdentities();
        // A task counts when the caller is its actor, or when it is pooled to one of the caller's
        // identities and nobody holds it. In both cases it must be open, on this node instance, in
        // a running, unarchived process.
        String strQuery = "select distinct ti from "
                          + TaskInstance.class.getName()
                + " ti "
                + "  left join ti.task.translations trans "
                + " where (ti.actor = :actor "
                + "        or (ti.pooledActor in (:pooledActor) "
                + "            and ti.pooledActor != null "
                + "           and ti.actor = null)"
                + "       ) "
                + "   and ti.nodeInstance.id = :nodeInstanceID "
                + "   and ti.open = true  "
                + "  and ti.processInstance.archive = false  "
                + "  and ti.processInstance.end is null";
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("actor", user);
        queryParameter.put("pooledActor", pooldActor);
        queryParameter.put("nodeInstanceID", nodeInstanceID);
        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);

        taskInstances = query.getResultList();

        return taskInstances;
    }

    /**
     * This method finds my open and my pooled task instances.
     *
     * @return list of task instances of my tasks (including pooled tasks)
     */
    @Override
    @WebMethod
    @Interceptors({
            EntityViewInterceptor.class,
            BPMPropertyInterceptor.class
    })
    public List<TaskInstance> findMyOpenAndPooledTaskInstances() {

        // Actor and identities are read once and reused by every branch of the query.
        User actor = identityManager.getCurrentUser();
        PerformanceLogger perflog = new PerformanceLogger();

        perflog.qLog("current user fetched");

        List<Identity> currentIdentities = identityManager.getCurrentIdentities();
        List<Long> pooledIds = EntityHelper.extractIdsAsList(currentIdentities);
        perflog.qLog("current identities fetched");

        // Translation joins are added only when sorting or the active view filter needs them,
        // which keeps two extra joins out of the common query.
        String strJoinTranslations = "  left join ti.task.defaultTranslations localeDef  left join ti.task.translations localeMatch ";
        // The where clause has four alternatives: tasks of the caller on an active node instance;
        // unassigned tasks pooled to a caller identity on an active node instance; adhoc tasks the
        // caller created; and adhoc tasks held by the caller whose node instance has ended. All
        // four then need an open, unarchived task in a running, unarchived process.
        StringBuilder queryBuilder = new StringBuilder("select ti from "
                                                       + TaskInstance.class.getName()
                + " ti "
                + (needTranslationForOrdering() ? strJoinTranslations : "")
                + " left join ti.pooledActor pooledActor where ((ti.actor = :actor and ti.nodeInstance.realEnd is null "
                + "       OR (" + QueryHelper.chunkINList("(", ")", "ti.pooledActor",
                pooledIds) + "           "
                + "  and ti.pooledActor != null"
                + "           and ti.actor = null"
                + "            and ti.nodeInstance.realEnd is null)"
                + "       ) "
                + " \t    OR ("
                + "\t\t \tti.creationUser = :actor"
                + "\t\t \tAND ti.task.isAdhoc = true"
                + "\t\t) "
                + "\t\tOR ("
                + "\t\t \tti.actor = :actor"
                + "\t\t \tAND ti.task.isAdhoc = true"
                + "\t\t \tAND ti.nodeInstance.realEnd is not null"
                + "       ))  "
                + " and ti.open = true  "
                + " and ti.archive = false  "
                + "and ti.processInstance.archive = false "
                + " and ti.processInstance.end is null ");

        queryBuilder = WsContextHelper.sorting(wsContext, queryBuilder, "ti");

        perflog.qLog("sorting initialized");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("actor", actor);

        perflog.log("done");
        return QueryHelper.createQuery(queryBuilder.toString(), params, this, false, false, false, false,
                false, false, false).getResultList();
    }

    @Override
    public List<TaskInstanceDto> findMyOpenAndPooledTaskInstancesExport() {
        String strJoinTranslations = "  left join ti.task.defaultTranslations localeDef  left join ti.task.translations localeMatch ";
        // Export variant. Actor and pooled actor are explicit left joins, so an unassigned pooled
        // task still yields a row with empty actor names. The where clause lacks the fourth
        // alternative of findMyOpenAndPooledTaskInstances, adhoc tasks of the caller on ended node
        // instances.
        StringBuilder strQuery = new StringBuilder(
                "select new org.jbpm.taskmgmt.dto.TaskInstanceDto(ti.name, "
                        + "tactor.namelast, "
                        + "tactor.namefirst,"
                        + "tactor.name,"
                        + "pactor.name,"
                        + "ti.processInstance.name, "
                        + "ti.processInstance.processDefinition.name,"
                        + "ti.end,"
                        + "ti.creationTimeStamp, "
                        + "ti.processInstance.processVariableIndex.value1, "
                        + "ti.processInstance.processVariableIndex.value2, "
                        + "ti.processInstance.processVariableIndex.value3, "
                        + "ti.processInstance.processVariableIndex.value4, "
                        + "ti.processInstance.processVariableIndex.value5, "
                        + "ti.processInstance.processVariableIndex.value6, "
                        + "ti.processInstance.processVariableIndex.value7, "
                        + "ti.processInstance.processVariableIndex.value8, "
                        + "ti.processInstance.processVariableIndex.value9, "
                        + "ti.processInstance.processVariableIndex.value10, "
                        + "ti.countBlogEntries, "
                        + "ti.processInstance.processDefinition.xmlForm.id,"
                        + "ti.progress, "
                        + "ti.archive) from "
                        + TaskInstance.class.getName() + " ti "
                        + (needTranslationForOrdering() ? strJoinTranslations : "")
                        + "    left join ti.pooledActor pactor    left join ti.actor tactor "
                        + "where ((ti.actor = :actor and ti.nodeInstance.realEnd is null "
                        + "        or (ti.pooledActor in (:pooled)"
                        + "             and ti.pooledActor != null"
                        + "            and ti.actor = null"
                        + "            and ti.nodeInstance.realEnd is null)"
                        + "       ) "
                        + "        OR (ti.creationUser = :actor "
                        + " AND ti.task.isAdhoc = true"
                        + "        ))"
                        + "   and ti.open = true"
                        + "   and ti.archive = false"
                        + "   and ti.processInstance.archive = false"
                        + "    and ti.processInstance.end is null ");
        strQuery = WsContextHelper.sorting(wsContext, strQuery, "ti");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("actor", identityManager.getCurrentUser());
        // Pooled identities are bound as entities for the IN list rather than as chunked ids.
        params.put("pooled", identityManager.getCurrentIdentities());
        Query query = QueryHelper.createQuery(strQuery.toString(), params, this,
                false, false, false, false, false, false, false, null, "ti");

        return query.getResultList();
    }

    @Override
    @WebMethod
    public Long getNumberOfTasksByCurrentUserAndProcessInstanceId(Long processInstanceId) {
        User actor = identityManager.getCurrentUser();
        Collection<Identity> pooledActor = identityManager.getCurrentIdentities();
        // Counts with the first two alternatives of findMyOpenAndPooledTaskInstances: the caller's
        // tasks and unassigned pooled tasks, both on active node instances, open, unarchived, in
        // unarchived processes. Ended processes are not excluded here.
        String query = "select count(*) from "
                       + TaskInstance.class.getName()
                + " ti "
                + "  left join ti.pooledActor pooledActor "
                + " where ((ti.actor = :actor "
                + "and ti.nodeInstance.realEnd is null "
                + "       or (ti.pooledActor in (:pooledActor)"
                + "             and ti.pooledActor != null"
                + "            and ti.actor = null"
                + "            and ti.nodeInstance.realEnd is null)"
                + "       ) " + ") "
                + " and ti.open = true  "
                + "  and ti.archive = false  "
                + "and ti.processInstance.archive = false ";

        // A null or zero id counts across all process instances; any other id limits the count to
        // that instance. The same test guards the parameter below, so the condition and its
        // binding are always added together: 0 gives the global count, 57 the count for instance
        // 57.
        if (processInstanceId != null && !processInstanceId.equals(0L)) {
            query += " and ti.processInstance.id = :processInstanceId";
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pooledActor", pooledActor);
        params.put("actor", actor);
        if (processInstanceId != null && !processInstanceId.equals(0L)) {
            params.put("processInstanceId", processInstanceId);
        }

        return (Long) QueryHelper.createQuery(query, params, this, false, false, false, false,
                false, false, false).getSingleResult();
    }

    /**
     * check for single sort field, if the task name should be related to
     * translation the auto-formatting is not very smart. It is not looking for
     * double columns like "name localeDef.name localeMatch.name". We don't know
     * what we really need in this case (localeDef.name or localeMatch.name) We
     * need sometimes localeDef.name/iso and localeMatch.name/iso both.
     *
     * @return true if the translations have to be joined for sorting or for the active view filter
     */
    private boolean needTranslationForOrdering() {
        boolean res = false;
        Map<String, Object> mapREQUEST_HEADERS = null;
        try {
            // Outside a SOAP request there is no message context, so the call throws; the
            // exception is logged at debug level and the map stays null.
            MessageContext messageContext = wsContext.getMessageContext();
            mapREQUEST_HEADERS = (Map<String, Object>) messageContext
                    .get(MessageContext.HTTP_REQUEST_HEADERS);
        } catch (Exception ex) {
            logger.debug("No MessageContext in Servlet call - irgnore sort fields");
        }
        // Falls back to the thread-bound ContextHolder map when the request headers are missing or
        // empty, as for calls that do not come through the web service.
        if (mapREQUEST_HEADERS == null || mapREQUEST_HEADERS.isEmpty()) {
            mapREQUEST_HEADERS = ContextHolder.getMap();
        }
        try {
            @SuppressWarnings("unchecked")
            List<String> colFieldNames = (List<String>) mapREQUEST_HEADERS
                    .get("sortfields");
            // Each sortfields header value may hold several fields separated by commas or
            // semicolons, each written as "field direction", and only the field part is compared.
            // "name asc;priority desc" yields name and priority, and name sets the result to true.
            if (colFieldNames != null) {
                for (String strFieldTemp : colFieldNames) {
                    for (String strField : strFieldTemp.split(",|;")) {
                        if (strField != null) {
                            strField = strField.trim();
                            String strFieldAr[] = strField.split(" ");
                            String strOrderByField = strFieldAr[0].trim();
                            // Columns whose sorting needs the translated text of the task.
                            String colsToTranslate[] = {"name", "description", "content", "subject"};
                            if (Arrays.asList(colsToTranslate).indexOf(strOrderByField) > -1) {
                                res = true;
                            }
                        }
                    }
                }
            }

            // view-filter
            @SuppressWarnings("unchecked")
            List<String> viewNameHeaders = (List<String>) mapREQUEST_HEADERS
                    .get("view-name");
            // Only a single view-name header is considered. The active filter of that view forces
            // the joins when any rule's column name contains "name" in any case, for example
            // "processInstance.Name".
            if (viewNameHeaders != null && viewNameHeaders.size() == 1) {
                String viewName = viewNameHeaders.get(0);
                if (StringUtils.isNotBlank(viewName)) {
                    FilterDto filter = filterManager.findActiveByViewName(viewName);
                    if (filter != null) {
                        for (FilterRuleDto filterRule : filter.getFilters()) {
                            if (filterRule.getColumnName() != null
                                    && filterRule.getColumnName().toLowerCase().contains("name")) {
                                // Returns at once, since one matching rule is enough.
                                return true;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
        }

        // Any exception in the header evaluation, a null map included, is swallowed, and the value
        // found so far is returned; with no headers at all the result is false.
        return res;
    }

    /**
     * find TaskInstances by current user and ProcessDefinitionID.
     *
     * @param processDefinitionIDGot id of container
     * @return a list of TaskInstances found
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findMyTaskInstancesByProcessDefinitionID(Long processDefinitionIDGot) {
        // Binds the definition entity; every task of the caller under that definition is returned,
        // open or done.
        ProcessDefinition processDefinition = temporaryJBPMManager.getProcessDefinition(processDefinitionIDGot);

        Query query = QueryHelper.createQuery(
                "select o from TaskInstance o where o.task.processDefinition = :pdID AND o.actor = :actorID",
                wsContext, entityManager);
        query.setParameter("actorID", identityManager.getCurrentUser());
        query.setParameter("pdID", processDefinition);
        Collection<TaskInstance> taskInstances = query.getResultList();

        return (List<TaskInstance>) taskInstances;
    }

    /**
     * find TaskInstances by current user and ProcessInstanceID.
     *
     * @param processInstanceIDGot
     * @return a list of TaskInstances found
     */
    @Override
    @WebMethod
    public List<TaskInstance> findMyTaskInstancesByProcessInstanceID(Long processInstanceIDGot) {
        // Every task of the caller in this process instance, open or done.
        ProcessInstance processInstance = temporaryJBPMManager.getProcessInstance(processInstanceIDGot);

        Query query = QueryHelper.createQuery(
                "select o from TaskInstance o where o.processInstance = :piID AND o.actor = :actorID",
                wsContext, entityManager);

        query.setParameter("actorID", identityManager.getCurrentUser());
        query.setParameter("piID", processInstance);
        Collection<TaskInstance> taskInstances = query.getResultList();

        return (List<TaskInstance>) taskInstances;
    }

    @Override
    @WebMethod
    @Interceptors({
            SortingInterceptor.class,
            CommonContextualRoleInterceptor.class
    })
    @ContextualRolesAllowed({
            // The contextual role annotations declare the roles on the process instance, or owner
            // on its definition, for CommonContextualRoleInterceptor; the annotated parameter
            // marks which process instance they refer to.
            @ContextualRole(name = "participant", target = ProcessInstance.class),
            @ContextualRole(name = "starter", target = ProcessInstance.class),
            @ContextualRole(name = "team-manager", target = ProcessInstance.class),
            @ContextualRole(name = "owner", target = ProcessDefinition.class)
    })
    public List<SwimlaneInstance> findSwimlanesInstancesByProcessInstanceID(
            @ContextParameter(Class = ProcessInstance.class) Long processInstanceIDGot) {
        List<SwimlaneInstance> swimlaneInstances = null;

        // All swimlane instances of the process instance; the two translation joins add no
        // condition.
        String strQuery = "select o from "
                          + SwimlaneInstance.class.getName()
                + " o  left join o.swimlane.defaultTranslations localeDef  left join o.swimlane.translations localeMatch " +
                " where o.processInstance.id = :pi";
        Map<String, Object> queryParameter = new HashMap<String, Object>();
        queryParameter.put("pi", processInstanceIDGot);
        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);

        swimlaneInstances = query.getResultList();

        return swimlaneInstances;
    }

    @Override
    @WebMethod
    public SwimlaneInstance findSwimlanesInstanceByNameAndProcessInstanceID(String strSwimlaneInstanceName,
                                                                            Long processInstanceIDGot) {
        SwimlaneInstance swimlaneInstances = null;

        // Name and process instance together select one swimlane instance; the result goes through
        // QueryHelper.getSingleResult rather than Query.getSingleResult.
        Query query = QueryHelper.createQuery("select o from "
                + SwimlaneInstance.class.getName()
                + " o where o.processInstance.id = :pi AND o.name = :siName", this);

        query.setParameter("pi", processInstanceIDGot);
        query.setParameter("siName", strSwimlaneInstanceName);

        swimlaneInstances = (SwimlaneInstance) QueryHelper.getSingleResult(query);
        return swimlaneInstances;
    }

    /**
     * find TaskInstances by user name.
     *
     * @param userNameGot
     * @return
     */
    @Override
    @WebMethod
    public List<TaskInstance> findTaskInstancesByUserName(String userNameGot) {
        // Delegates to the jBPM context's task list for the given actor name.
        return jbpmContext
                .getTaskList(userNameGot);
    }

    /**
     * Assign the user (provided in the webservice context) to the given swimlane instance.
     *
     * @param swimLaneInstanceIDGot the id of the swimlane instance
     * @return the assigned swimlane instance
     */
    @Override
    @WebMethod
    public SwimlaneInstance assignMeToSwimlaneInstance(Long swimLaneInstanceIDGot) {
        User user = identityManager.getCurrentUser();

        SwimlaneInstance swimlaneInstance = entityManager.find(SwimlaneInstance.class,
                swimLaneInstanceIDGot);
        // Assigns the caller without mail; false lets the participant permission move from the
        // previous actor to the caller.
        assigneActorWithoutMail(swimlaneInstance, user, false);
        return swimlaneInstance;
    }

    /**
     * Assign the user (provided in the webservice context) to the given task instance.
     *
     * @param taskInstanceIDGot the id of the task instance
     * @return always null
     */
    @Override
    @WebMethod(exclude = true)
    public List<TaskInstance> assignMeToTaskInstance(Long taskInstanceIDGot) {

        // Closed tasks are left untouched, and the method returns null in every case.
        TaskInstance taskInstance = entityManager.find(TaskInstance.class,
                taskInstanceIDGot);
        if (taskInstance.isOpen()) {
            User user = identityManager.getCurrentUser();
            // The previous actor is kept to decide below whether reminders must follow the new
            // actor.
            User oldActor = taskInstance.getActor();

            // The caller becomes actor without mail, and the participant permission moves to the
            // caller.
            assigneActorWithoutMail(taskInstance, user, false);
            // Boolean.parseBoolean gives true only for "true" in any case, so an absent property
            // keeps the swimlane in step with the task.
            Boolean ignoreSwimlaneActor = Boolean
                    .parseBoolean(DefaultConfiguration.getPropertyValue("ignore-swimlane-actor"));
            if (!ignoreSwimlaneActor) {
                // also immediate swimlane
                SwimlaneInstance swimlaneInstance = taskInstance.getSwimlaneInstance();
                if (swimlaneInstance != null) {
                    // The swimlane gets the same actor; true skips the permission step, since the
                    // task assignment above already granted the participant role on the same
                    // process instance.
                    assigneActorWithoutMail(swimlaneInstance, user, true);
                }
            }

            // Reminders are rescheduled for the new actor only on non-adhoc tasks that have a task
            // management instance, and only when the actor actually changed; taking a task one
            // already holds leaves them as they are.
            if (!taskInstance.isAdhoc() && taskInstance.getTaskMgmtInstance() != null &&
                    (user != null && !user.equals(oldActor))) {
                taskInstance.getTaskMgmtInstance().updateRemindersOnlyActor(taskInstance, entityManager);
            }
        }
        return null;
    }

    /**
     * Assign the user (provided in the webservice context) to the given task instance.
     *
     * @param taskInstanceIDGot the id of the task instance
     * @return always null
     */
    @Override
    @WebMethod
    public List<TaskInstance> assignMeToTaskInstance(Long taskInstanceIDGot, boolean confirm) {
        TaskInstance taskInstance = entityManager.find(TaskInstance.class,
                taskInstanceIDGot);
        // Section locks of the process instance are loaded before the open check, so even a closed
        // task needs its process instance.
        List<SectionLock> locks = sectionNodeMappingManager.getLocksOfProcessInstance(taskInstance.getProcessInstance().getId());

        if (taskInstance.isOpen()) {
            User user = identityManager.getCurrentUser();

            // Locks block the caller only when at least one was created by another user, and the
            // first such lock names that user in the error. Locks that were all created by the
            // caller do not block.
            if (!locks.isEmpty()) {
                boolean isPILockedByMe = true;
                User lockUser = null;

                for (SectionLock lock : locks) {
                    if (!user.equals(lock.getCreationUser())) {
                        lockUser = lock.getCreationUser();
                        isPILockedByMe = false;
                        break;
                    }
                }

                if (!isPILockedByMe) {
                    GenericException exception = new GenericException("msgTaskLockedBySomeoneElse");
                    exception.addParameter("user", lockUser.getLabel());
                    throw exception;
                }
            }

            User currentActor = taskInstance.getActor();
            // Without confirm, taking over a task held by someone else fails with a message
            // carrying that user's label, so the client can ask and retry with confirm set to
            // true. Unassigned tasks and tasks the caller already holds pass.
            if (!confirm && (currentActor != null && !currentActor.equals(user))) {
                GenericException exception = new GenericException("msgTaskAssignedToSomeoneElseConfirm");
                exception.addParameter("user", currentActor.getLabel());
                throw exception;
            }

            // With the checks passed, the one-argument variant reloads the task and assigns it.
            assignMeToTaskInstance(taskInstanceIDGot);
        }
        return null;
    }

    /**
     * removes the assigned actor from the given task instance.
     *
     * @param taskInstanceIDGot task instance id
     * @return an empty list
     */
    @Override
    @WebMethod
    @Interceptors(WSReturnInterceptor.class)
    public List<TaskInstance> unassigneTaskInstance(Long taskInstanceIDGot) {
        TaskInstance taskInstance = entityManager.find(TaskInstance.class,
                taskInstanceIDGot);
        if (taskInstance.isOpen()) {
            // Clearing the actor goes through assigneActor, which skips absence handling for a
            // null user; the previous actor's participant permission is archived unless it is
            // immutable.
            assigneActor(taskInstance, null, false);
            SwimlaneInstance swimlaneInstance = taskInstance.getSwimlaneInstance();
            if (swimlaneInstance != null) {
                // The swimlane is cleared too; true skips a second permission change for the same
                // process instance.
                assigneActor(swimlaneInstance, null, true);
            }
        }
        return new ArrayList<TaskInstance>();
    }

    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findTaskInstancesByProcessDefinitionID(Long processDefinitionIDGot) {
        // Loads every task instance and keeps those whose task definition equals the requested
        // definition, filtering in memory rather than in the query.
        ProcessDefinition processDefinition = temporaryJBPMManager.getProcessDefinition(processDefinitionIDGot);

        Query query = QueryHelper.createQuery("select o from TaskInstance o", wsContext, entityManager);

        Collection<TaskInstance> taskInstances = query.getResultList();

        List<TaskInstance> returnedTaskInstances = new ArrayList<TaskInstance>();

        for (TaskInstance taskInstance : taskInstances) {
            if (taskInstance.getTask().getProcessDefinition().equals(
                    processDefinition)) // only find taskIntances belonging to
            // the process definition
            {
                returnedTaskInstances.add(taskInstance);
            }
        }
        return returnedTaskInstances;
    }

    /**
     * Find the task instances of a process instance.
     *
     * @param processInstanceIDGot the id of the process instance
     * @return all non-suspended task instances
     */
    @Override
    @Interceptors({
            BPMPropertyInterceptor.class
    })
    @WebMethod
    public List<TaskInstance> findTaskInstancesByProcessInstanceID(Long processInstanceIDGot) {
        List<TaskInstance> loomTaskInstances = null;

        try {
            // Every non-suspended task instance of the process instance, open or done.
            Query query = QueryHelper.createQuery("select ti from "
                    + TaskInstance.class.getName()
                    + " ti where ti.processInstance.id = :processInstance and ti.suspended != true ",
                    wsContext,
                    entityManager);
            query.setParameter("processInstance", processInstanceIDGot);
            loomTaskInstances = query.getResultList();

        } catch (RuntimeException e) {
            // A runtime failure is logged, and the method then returns null instead of a list.
            logger.error(e.getMessage() + ": " + e.getStackTrace());
        }
        return loomTaskInstances;
    }

    /**
     * End task.
     *
     * @param taskInstanceIDGot id of taskinstance
     * @return an empty list
     * @throws NoTransitionSelectedException when the task node has more than one leaving transition
     *                                       and none is selected (or default) to decide which leaving transition should be used.
     */
    @Override
    @WebMethod
    @Remove
    public List<TaskInstance> setTaskInstanceToDone(Long taskInstanceIDGot) throws NoTransitionSelectedException {
        // The acting user comes from the jBPM context, not the identity manager; this user is made
        // actor and participant before the task ends.
        User user = jbpmContext.getUser();
        TaskInstance taskInstance = entityManager.find(TaskInstance.class, taskInstanceIDGot);

        // adhoc tasks may have already ended nodes but may have open task instances
        if (!(taskInstance.isAdhoc()) && (!taskInstance.isOpen() ||
                (taskInstance.getNodeInstance() != null && taskInstance.getNodeInstance().getRealEnd() != null))) {

            // Non-adhoc tasks must still be open, with a node instance that has not ended. Adhoc
            // tasks skip this check because they may outlive their node.
            throw new GenericException("msgTaskInstanceAlreadyClosedException");
        }
        if (!taskInstance.isAdhoc() && taskInstance.getNodeInstance().getRealEnd() != null) {
            throw new GenericException("nodeInstanceAlreadyLeftException");
        }
        // The adhoc flag of the task definition drives the branching below, while the checks above
        // used the instance flag.
        boolean isAdhocTask = taskInstance.getTask().isAdhoc();
        // The assignee before completion is kept for the notification at the end, sent when
        // someone else finishes their task.
        User assignee = taskInstance.getActor();
        // A pessimistic write lock on the task row serializes concurrent completions of the same
        // task for the rest of the transaction.
        entityManager.lock(taskInstance, LockModeType.PESSIMISTIC_WRITE);

        // Progress 1.0 marks the task as fully done before it is ended.
        taskInstance.setProgress(1.0);

        SwimlaneInstance swimlaneInstance = taskInstance.getSwimlaneInstance();

        // Leaving transitions come from the task definition's task node when there is one, else
        // from the node of the node instance; adhoc tasks made by addAdhocTaskInstance have a Task
        // with no task node.
        TaskNode taskNode = taskInstance.getTask().getTaskNode();
        List<Transition> leavingTransitions = taskInstance.getNodeInstance().getNode().getLeavingTransitions();
        if (taskNode != null) {
            leavingTransitions = taskNode.getLeavingTransitions();
        }

        // Participant permissions are ensured for the acting user and, if set, for the task's
        // pool.
        List<Identity> identities = new ArrayList<Identity>();
        identities.add(user);
        if (taskInstance.getPooledActor() != null) {
            identities.add(taskInstance.getPooledActor());
        }

        for (Identity one : identities) {
            // Latest participant permission on this process instance for the identity; when none
            // exists, a new one is created and persisted.
            ContextRolePermission crp = PermissionHelper.findLatestCRP(identityManager
                            .getCurrentClient().getId(),
                    ProcessInstance.class.getSimpleName(), taskInstance
                            .getProcessInstance().getId(), "participant", one.getId(), false, entityManager);

            if (crp == null) {
                crp = PermissionHelper.createContextRolePermission(
                        "participant",
                        ProcessInstance.class.getSimpleName(), taskInstance
                                .getProcessInstance().getId(), one,
                        identityManager.getCurrentUser(), identityManager
                                .getCurrentClient(), logger);
                entityManager.persist(crp);
            }

            // Marked immutable so later reassignments never archive it, since
            // reassignParticipantCRP skips immutable permissions.
            crp.setImmutable(true);
        }

        // Non-adhoc tasks with a choice of transitions need a transition decision; adhoc tasks and
        // single-transition nodes take the else branch.
        if (!isAdhocTask && leavingTransitions.size() > 1) {
            NodeInstance nodeInstance = taskInstance.getNodeInstance();
            boolean hasUserDefaultTransition = false;

            // Open tasks on the node instance, counted before this one is ended.
            int iOpenTasksOnNode = getOpenTasksCountPerNodeInstance(nodeInstance.getId());

            // A default leaving transition on the node instance, for example one set by signalTo
            // or enforceSignallingByProcessInstance, counts as the user's choice.
            if (nodeInstance.getDefaultLeavingTransition() != null) {
                hasUserDefaultTransition = true;
            }

            if (taskInstance != null) {

                // The finisher becomes actor of the task, and of the swimlane, if not already,
                // without mail.
                if (!user.equals(taskInstance.getActor())) {
                    assigneActorWithoutMail(taskInstance, user, false);

                }
                if (swimlaneInstance != null) {
                    if (!user.equals(swimlaneInstance.getActor())) {
                        assigneActorWithoutMail(swimlaneInstance, user, true);
                    }
                }

                if (taskInstance.isOpen()) {
                    // Ends with the node instance's default transition, null if none was chosen,
                    // when a choice exists or other open tasks remain. With three open tasks the
                    // count is 3, so this task ends without a choice; only the last open task
                    // without a default raises NoTransitionSelectedException, whose parameters ask
                    // the client for an XOR choice.
                    if (hasUserDefaultTransition || iOpenTasksOnNode > 1) {
                        taskInstance.end(nodeInstance.getDefaultLeavingTransition(), jbpmContext);
                    } else {
                        NoTransitionSelectedException exception = new NoTransitionSelectedException(
                                "No transition selected for NodeInstance: " + nodeInstance.getName() + "["
                                        + nodeInstance.getId() + "]");
                        exception.addParameter("EXCEPTION_TYPE", "NO_TRANSITION_SELECTED");
                        exception.addParameter("fork-type", "XOR");
                        exception.addParameter("nodeInstance-id", String.valueOf(nodeInstance.getId()));
                        exception.addParameter("nodeInstance-name", nodeInstance.getName());
                        throw exception;
                    }
                }
            }
        } else //no more than one leaving transition, or an adhoc task instance
        {
            // Single transition or adhoc: the finisher is made actor unconditionally, which writes
            // an assignment log even when nothing changes.
            if (taskInstance != null) {
                assigneActorWithoutMail(taskInstance, user, false);
                Boolean ignoreSwimlaneActor = Boolean
                        .parseBoolean(DefaultConfiguration.getPropertyValue("ignore-swimlane-actor"));
                // The swimlane follows unless the configuration says to ignore the swimlane actor
                // or the task is adhoc; true skips a second permission change.
                if (ignoreSwimlaneActor == false && !isAdhocTask && swimlaneInstance != null) {
                    assigneActorWithoutMail(swimlaneInstance, user, true);
                }
                if (taskInstance.isOpen()) {
                    // Ends the task without naming a transition.
                    taskInstance.end(jbpmContext);
                }
            }
        }
        // sending email to the previous assignee
        if (assignee != null && !user.getId().equals(assignee.getId())) {
            // send email
            if (assignee.getSystemConfiguration().getNotifyAsignee() != null &&
                    assignee.getSystemConfiguration().getNotifyAsignee()) {
                // Sent only when someone else finished the task and the assignee's configuration
                // asks for it. The subject is looked up for the assignee's language, the text
                // without a language key, and both have task variables replaced.
                String lang = assignee.getLocale().getLanguage().toLowerCase();
                String mailSubject = DefaultConfiguration.getPropertyValueByPath(
                        "notification-assignee-mail-subject", lang);
                String mailText = DefaultConfiguration.getPropertyValueByPath("notification-assignee-mail-text");
                Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(taskInstance);
                mailSubject = VariablesHelper.replaceVariablesFromProperties(mailSubject,
                        taskInstance.getContextInstance(),
                        variablesMap);
                mailText = VariablesHelper.replaceVariablesFromProperties(mailText, taskInstance.getContextInstance(),
                        variablesMap);
                // The sender address is the default email of the current client profile.
                SystemConfigurationInterface clientProfile = identityManager
                        .getCurrentClientProfile();
                EMailMessageDto emailMessageDto = new EMailMessageDto(taskInstance);
                emailMessageDto.setFrom(clientProfile.getDefaultEmail());
                emailMessageDto.addContactTo(assignee.getEmail());
                emailMessageDto.setSubject(mailSubject);
                emailMessageDto.setContent(mailText);
                emailManager.sendEMail(emailMessageDto);
            }
        }

        // When the process keeps a buffer and this was the last task of its activity, the CPM
        // buffer is recalculated.
        if (taskInstance.getProcessInstance().getKeepBuffer() && CPMPIHelper.isLastTaskInActivity(taskInstance)) {
            CPMPIHelper.calculateBuffer(taskInstance);
        }
        // if task is adhoc - retract backward transition!
        if (taskInstance.isAdhoc()) {
            // Adhoc completion gives time back. The name of the node's default leaving transition
            // is read as a whole-number delta, and the duration of the latest node instance of
            // that transition's target node becomes accumulateTimeNumbers(-delta, duration). A
            // name of "3" passes -3; a non-numeric name is logged and leaves durations unchanged.
            Transition backTransition = taskInstance.getNodeInstance().getNode().getDefaultLeavingTransition();

            try {
                String strDelta = backTransition.getName();
                int delta = Integer.parseInt(strDelta);

                Node original = backTransition.getTo();

                NodeInstance latestLoopedNI = nodeManager.findLastNodeInstanceByProcessInstanceAndNode(
                        taskInstance.getProcessInstance().getId(), original.getId());

                int newDuration = BusinessCalendar.accumulateTimeNumbers((-1 * delta), latestLoopedNI.getDuration());
                latestLoopedNI.setDuration(newDuration);
            } catch (NumberFormatException ex) {
                logger.warn(ex);
            }
        }

        // Pending reminders of the task are removed.
        if (taskInstance.getTaskMgmtInstance() != null) {
            taskInstance.getTaskMgmtInstance().removeAllReminders(taskInstance, entityManager);
        }
        // Releases the section locks on the process instance that the section manager attributes
        // to the caller.
        sectionNodeMappingManager.releaseAllMyLocksOnProcessInstance(taskInstance.getProcessInstance().getId());
        // Returns an empty list whenever completion succeeds.
        return new ArrayList<TaskInstance>();
    }

    /**
     * Find unassigned task instances for a given process instance.
     *
     * @param processInstanceIDGot process instance id
     * @return list of task instances of the given process instance which have no actor assigned
     */
    @Override
    @WebMethod
    public List<TaskInstance> findUnassignedTaskInstancesByProcessInstanceID(Long processInstanceIDGot) {
        List<TaskInstance> unassignedTaskInstances = null;
        // Matches task instances whose actorId is null, whatever their pool or state.
        Query query = QueryHelper.createQuery(
                "select o from TaskInstance o where o.processInstance.id = :pi_id and o.actorId is null",
                wsContext, entityManager);
        query.setParameter("pi_id", processInstanceIDGot);
        unassignedTaskInstances = query.getResultList();
        return unassignedTaskInstances;
    }

    @Override
    @WebMethod
    @Interceptors({CommonContextualRoleInterceptor.class})
    @ContextualRolesAllowed({
            @ContextualRole(name = "owner", target = ProcessDefinition.class)
    })
    public List<SwimlaneInstance> assignSwimlaneInstance(
            @ContextParameter(Class = SwimlaneInstance.class) Long swimlaneInstanceIDGot, Long idUserGot)
            throws RuntimeException {
        // Precondition: both ids must exist. The user goes through assigneActor, so an absent user
        // may be replaced by a representative.
        User user = entityManager.find(User.class, idUserGot);

        SwimlaneInstance si = entityManager.find(SwimlaneInstance.class,
                swimlaneInstanceIDGot);
        assigneActor(si, user, false);

        // Returns the refreshed swimlane list; the call is made on this, so that method's
        // interceptors and role check do not run again.
        return findSwimlanesInstancesByProcessInstanceID(si.getTaskMgmtInstance().getProcessInstance().getId());
    }

    /**
     * find all TaskInstances assigned to the identity.
     */
    @Override
    @WebMethod
    public List<TaskInstance> findTaskInstancesByIdentity(Long idIdentityGot) {
        List<TaskInstance> taskInstances = null;
        // Tasks where the identity is the actor or the pooled actor, suspended ones excluded, in
        // any open or archive state.
        Query query = QueryHelper.createQuery("select ti from "
                + TaskInstance.class.getName()
                + " ti "
                + "where ( ti.actor.id = :identity or ti.pooledActor.id = :identity ) and ti.suspended != true",
                wsContext, entityManager);
        query.setParameter("identity", idIdentityGot);
        taskInstances = query.getResultList();

        return taskInstances;
    }

    @WebMethod
    public Set<Transition> findLeavingTransitionsByNodeInstanceID(Long nodeInstanceIDGot) {
        NodeInstance instanceNode = entityManager.find(NodeInstance.class, nodeInstanceIDGot);
        // Copied into a TreeSet, so the transitions come back in their natural order, and entries
        // that compare equal collapse into one.
        return new TreeSet<Transition>(instanceNode.getNode().getLeavingTransitions());
    }

    @SuppressWarnings("unused")
    @Override
    @WebMethod
    public TreeNode getMyCurrentTaskInstanceTree(String strClassNameGot, Long idGot) {
        TreeNode node = null;

        // An empty, "root" or null selector returns the full tree; otherwise the full tree is
        // built and only the subtree matching type and id is wrapped in a new node.
        if (strClassNameGot != null && !strClassNameGot.equalsIgnoreCase("")
                && !strClassNameGot.equalsIgnoreCase("root")
                && idGot != null) {
            node = new TreeNode(getMyCurrentTaskInstanceTree().getTreeNodeByTypeAndId(strClassNameGot, idGot));
        } else {
            node = getMyCurrentTaskInstanceTree();
        }
        return node;
    }

    /**
     * get a tree of my open and pooled task instances, grouped by process definition,
     * process instance and node instance.
     *
     * @return tree
     */
    @SuppressWarnings("unchecked")
    private TreeNode getMyCurrentTaskInstanceTree() {
        // The root node has id 0, an empty name and type root, which the public overload treats as
        // a whole-tree request.
        TreeNode nodeRoot = new TreeNode();
        nodeRoot.setId(Long.valueOf(0));
        nodeRoot.setName("");
        nodeRoot.setType("root");
        nodeRoot.setImage("root.gif");

        Map<ProcessDefinition, Map<ProcessInstance, Map<NodeInstance, Set<TaskInstance>>>> processInstancesByPD = new HashMap<ProcessDefinition, Map<ProcessInstance, Map<NodeInstance, Set<TaskInstance>>>>();
        // Both sources are direct calls on this, so the interceptors of getMyOpenTaskInstances and
        // getMyPooledTaskInstances do not run.
        Set<TaskInstance> setTaskInstancesOpen = new HashSet<TaskInstance>(getMyOpenTaskInstances());
        Set<TaskInstance> setTaskInstancesPool = new HashSet<TaskInstance>(getMyPooledTaskInstances());
        // setTaskInstances is the same set object as setTaskInstancesOpen, so addAll also puts the
        // pooled tasks into the open set.
        Set<TaskInstance> setTaskInstances = setTaskInstancesOpen;
        setTaskInstances.addAll(setTaskInstancesPool);
        // Groups each task under definition, process instance and node instance, creating each map
        // level on first use and storing it back.
        for (TaskInstance taskInstance : setTaskInstances) {
            NodeInstance nodeInstance = taskInstance.getNodeInstance();
            ProcessInstance processinstance = nodeInstance.getProcessInstance();
            ProcessDefinition processDefnition = processinstance.getProcessDefinition();

            Map<ProcessInstance, Map<NodeInstance, Set<TaskInstance>>> nodeInstancesByPI = processInstancesByPD
                    .get(processDefnition);
            if (nodeInstancesByPI == null) {
                nodeInstancesByPI = new HashMap<ProcessInstance, Map<NodeInstance, Set<TaskInstance>>>();
            }
            Map<NodeInstance, Set<TaskInstance>> taskINstancesByNodeInstance = nodeInstancesByPI.get(processinstance);
            if (taskINstancesByNodeInstance == null) {
                taskINstancesByNodeInstance = new HashMap<NodeInstance, Set<TaskInstance>>();
            }
            Set<TaskInstance> ti = taskINstancesByNodeInstance.get(nodeInstance);
            if (ti == null) {
                ti = new HashSet<TaskInstance>();
            }
            ti.add(taskInstance);
            taskINstancesByNodeInstance.put(nodeInstance, ti);
            nodeInstancesByPI.put(processinstance, taskINstancesByNodeInstance);
            processInstancesByPD.put(processDefnition, nodeInstancesByPI);
        }

        // Builds the tree levels definition, process instance, node instance and task from the
        // grouping; HashMap key order sets sibling order, so that order is unspecified.
        for (ProcessDefinition processDefinition : processInstancesByPD.keySet()) {
            TreeNode nodePDOpen = new TreeNode(processDefinition);
            nodePDOpen.setDescription(processDefinition.getDescription());
            nodePDOpen.setContextmenu("properties");
            Map<ProcessInstance, Map<NodeInstance, Set<TaskInstance>>> processInstancesNew = processInstancesByPD
                    .get(processDefinition);
            for (ProcessInstance processInstance : processInstancesNew.keySet()) {
                TreeNode nodePIOpen = new TreeNode(processInstance);
                nodePIOpen.setDescription(processInstance.getParameter());
                nodePIOpen.setContextmenu("");
                Map<NodeInstance, Set<TaskInstance>> nodeInstancesNew = processInstancesNew.get(processInstance);
                for (NodeInstance nodeInstance : nodeInstancesNew.keySet()) {
                    TreeNode nodeNIOpen = new TreeNode(nodeInstance);
                    nodeNIOpen.setDescription(nodeInstance.getTextComment());
                    nodeNIOpen.setContextmenu("");
                    Set<TaskInstance> taskInstancesNew = nodeInstancesNew.get(nodeInstance);
                    for (TaskInstance taskInstance : taskInstancesNew) {
                        TreeNode nodeTIOpen = new TreeNode(taskInstance);
                        String strContextMenu = "";
                        nodeTIOpen.setDescription(taskInstance.getDescription());
                        nodeTIOpen.setContextmenu("");
                        // Pool membership is tested first, so a task in both lists shows the pool
                        // icon and the assignMe menu. Task A from the personal list gets Open.gif
                        // with setToDone,unassignMe; task B from the pool gets Pool.gif with
                        // assignMe.
                        if (setTaskInstancesPool.contains(taskInstance)) {
                            nodeTIOpen.setImage(TaskInstance.class.getSimpleName() + "Pool.gif");
                            strContextMenu += "assignMe";
                        } else if (setTaskInstancesOpen.contains(taskInstance)) {
                            nodeTIOpen.setImage(TaskInstance.class.getSimpleName() + "Open.gif");
                            strContextMenu += "setToDone,unassignMe";
                        } else {
                            nodeTIOpen.setImage("error.gif");
                        }
                        nodeTIOpen.setContextmenu(strContextMenu);
                        nodeNIOpen.addChild(nodeTIOpen);
                    }
                    nodePIOpen.addChild(nodeNIOpen);
                }
                nodePDOpen.addChild(nodePIOpen);
            }
            nodeRoot.addChild(nodePDOpen);
        }

        return nodeRoot;
    }

    /**
     * get all ProcessDefinitions of current user.
     *
     * @return always null
     */
    @SuppressWarnings("unused")
    private Set<ProcessDefinition> getMyCurrentProcessDefinitions() {
        return null;
    }

    /**
     * get all ProcessInstances of current user.
     *
     * @param idProcessDefinitionGot
     * @return always null
     */
    @SuppressWarnings("unused")
    private Set<ProcessInstance> getMyCurrentProcessInstancesByProcessDefinition(Long idProcessDefinitionGot) {
        return null;
    }

    /**
     * get all NodeInstances of current user.
     *
     * @param idProcessInstanceGot
     * @return always null
     */
    @SuppressWarnings("unused")
    private Set<NodeInstance> getMyCurrentNodeInstancesByProcessInstance(Long idProcessInstanceGot) {
        return null;
    }

    /**
     * get all TaskInstances of current user.
     *
     * @param idProcessInstanceGot
     * @return always null
     */
    @Interceptors({WSReturnInterceptor.class})
    private Set<TaskInstance> getMyCurrentTaskInstancesByNodeInstance(Long idProcessInstanceGot) {
        return null;
    }

    /**
     * assign a TaskInstance to a user / group.
     *
     * @param assignabelGot TaskInstance to assign
     * @param userGot       user to assign
     * @param poolGot       group to assign
     */
    @Override
    @WebMethod(exclude = true)
    public void assigne(Assignable assignabelGot, User userGot, Identity poolGot) {
        // With no user and no pool both are cleared; otherwise each given value is set, actor
        // first, so one call can set both. Passing only a pool leaves the current actor unchanged.
        if (userGot == null && poolGot == null) {
            assigneActor(assignabelGot, null, false);
            assignePool(assignabelGot, null, false);
        }
        if (userGot != null) {
            assigneActor(assignabelGot, userGot, false);
        }
        if (poolGot != null) {
            assignePool(assignabelGot, poolGot, false);
        }
    }

    @Override
    @WebMethod
    public void assigneSwimlaneAndTaskInstanceByNameAndProcessInstance(String swimlaneName, Long processInstanceId,
                                                                       Long actor) {
        // The swimlane instance is found by name within the process instance whose id is written
        // into the query text.
        Query swimlaneQuery = QueryHelper.createQuery(
                "SELECT o FROM " + SwimlaneInstance.class.getName()
                        + " o WHERE o.name = :swimlaneName AND o.processInstance = "
                        + processInstanceId, this);
        swimlaneQuery.setParameter("swimlaneName", swimlaneName);
        SwimlaneInstance swimlaneInstance = (SwimlaneInstance) QueryHelper.getSingleResult(swimlaneQuery);
        User user = null;
        // A null actor id leaves user null, which unassigns the swimlane and its tasks.
        if (actor != null) {
            user = entityManager.find(User.class, actor);
        }

        // With no matching swimlane instance the method returns silently.
        if (swimlaneInstance == null) {
            return;
        }
        // The swimlane goes first with its permission change, then each of its task instances with
        // true so the participant permission is not moved again; each task assignment may send a
        // task mail.
        assigneActor(swimlaneInstance, user, false);
        Query q = QueryHelper.createQuery(
                "SELECT o FROM " + TaskInstance.class.getName() + " o WHERE o.swimlaneInstance = :swimlaneInstance", this);
        q.setParameter("swimlaneInstance", swimlaneInstance);
        List<TaskInstance> taskInstances = QueryHelper.getResultList(q);
        for (TaskInstance instance : taskInstances) {
            assigneActor(instance, user, true);
        }
    }

    @Override
    @WebMethod
    public void assigneSwimlaneAndTaskInstanceByNameAndProcessInstancePool(String swimlaneName,
                                                                           Long processInstanceId, Long poolActor) {
        Query swimlaneQuery = QueryHelper.createQuery(
                "SELECT o FROM " + SwimlaneInstance.class.getName()
                        + " o WHERE o.name = :swimlaneName AND o.processInstance = "
                        + processInstanceId, this);
        swimlaneQuery.setParameter("swimlaneName", swimlaneName);
        SwimlaneInstance swimlaneInstance = (SwimlaneInstance) QueryHelper.getSingleResult(swimlaneQuery);
        Group group = null;
        if (poolActor != null) {
            group = entityManager.find(Group.class, poolActor);
        }
        if (swimlaneInstance == null) {
            return;
        }
        // Same pattern for pools: the swimlane's pool is set with permission and team-manager
        // handling, then each task instance's pool without them.
        assignePool(swimlaneInstance, group, false);
        Query q = QueryHelper.createQuery(
                "SELECT o FROM " + TaskInstance.class.getName() + " o WHERE o.swimlaneInstance = :swimlaneInstance", this);
        q.setParameter("swimlaneInstance", swimlaneInstance);
        List<TaskInstance> taskInstances = QueryHelper.getResultList(q);
        for (TaskInstance instance : taskInstances) {
            assignePool(instance, group, true);
        }
    }

    /**
     * Really send an email from the server. The replacement content is populated
     * by the following objects
     *
     * @param taskInstance
     * @param identityGot
     */
    private void sendTaskMailToUser(TaskInstance taskInstance, Identity identityGot) {
        // Users get a personal mail; any other identity is handled as a group below.
        boolean isUser = identityGot instanceof User;
        Client client = identityManager.getCurrentClient();
        ClientProfile clientProfile = client.getClientProfile();
        ContextInstance ctx = taskInstance.getContextInstance();
        String nodeName = taskInstance.getNodeInstance().getNode().getName();
        Map<String, String> variables = VariablesHelper.fillVariablesMap(taskInstance);
        String definitionName = taskInstance.getNodeInstance().getProcessDefinition().getName();
        String parameter = DefaultConfiguration.getClientProperty(client,
                "parameter");
        String taskLink = LinkHelper.getBaseUrl(taskInstance.getClient()) + "client/todo/index.htm?TaskInstance="
                + taskInstance.getId();
        if (parameter != null) {
            taskLink += "&" + parameter;
        }
        variables.put("${SYS.TASKLINK}", taskLink);

        // The client default language is the fallback for every lookup, so the profile must have
        // one.
        String defaultLangKey = clientProfile.getDefaultLanguage()
                .getLanguage().toLowerCase();
        String langKey = null;
        // Recipient language: the user's locale, or for a group the default language of the
        // group's client, else the system default.
        if (isUser) {
            langKey = ((User) identityGot).getLocale().getLanguage().toLowerCase();
        } else {
            langKey = identityGot.getClient().getClientProfile().getDefaultLanguage() != null ? identityGot.getClient()
                    .getClientProfile().getDefaultLanguage().getLanguage().toLowerCase() :
                    DefaultConfiguration.SYSTEM_DEFAULT_LOCALE.getLanguage().toLowerCase();
        }

        // One message object is reused; in the group member loop its recipients are cleared before
        // each send.
        EMailMessageDto emailMessageDto = new EMailMessageDto(taskInstance);
        emailMessageDto.setFrom(clientProfile.getDefaultEmail());

        if (isUser) {
            // send email

            User user = (User) identityGot;
            // Users get mail only when notification by mail is switched on.
            if (user.getSystemConfiguration() != null && user.getSystemConfiguration().getNotifyByMail() != null &&
                    user.getSystemConfiguration().getNotifyByMail()) {
                // True when the recipient is the caller, which happens when a user assigns a task
                // to themselves; with NotifyByMailIfNotPreviousActor on, that case sends nothing.
                boolean isPreviousActor = identityManager.getCurrentUser().equals(user);

                if ((user.getSystemConfiguration().getNotifyByMailIfNotPreviousActor() != null) &&
                        user.getSystemConfiguration().getNotifyByMailIfNotPreviousActor() &&
                        isPreviousActor) {
                    return;
                }

                // Absent recipients get no mail.
                if (identityManager.getCurrentAbsence(user.getId()) != null) {
                    return;
                }

                // Lookup order for subject and text: key, language, definition and node, first for
                // the recipient's language, then for the client default language.
                String uSubj = DefaultConfiguration.getPropertyValueByPath("taskmail-subject", langKey,
                        definitionName, nodeName);
                String uMsg = DefaultConfiguration.getPropertyValueByPath("taskmail-text", langKey,
                        definitionName, nodeName);
                if (StringUtils.isBlank(uSubj)) {
                    uSubj = DefaultConfiguration.getPropertyValueByPath("taskmail-subject", defaultLangKey,
                            definitionName, nodeName);
                }
                if (StringUtils.isBlank(uMsg)) {
                    uMsg = DefaultConfiguration.getPropertyValueByPath("taskmail-text", defaultLangKey,
                            definitionName, nodeName);
                }

                // A reference comparison: the result is dropped only when it is the very String
                // object the key-only lookup returns, which the existing comment treats as the
                // unmatched default.
                if (uSubj == DefaultConfiguration.getPropertyValueByPath("taskmail-subject")) {
                    uSubj = null; // default not matching string is returned -
                    // ignore it
                }
                if (uMsg == DefaultConfiguration.getPropertyValueByPath("taskmail-text")) {
                    uMsg = null; // default not matching string is returned -
                    // ignore it
                }
                // Older property layout with the language before the key, tried for the recipient
                // language and then the default language; a hit is logged as deprecated.
                if (StringUtils.isBlank(uSubj)) {
                    // this is the old block for a property without client key and lang, as fallback
                    uSubj = DefaultConfiguration.getPropertyValueByPath(langKey,
                            "taskmail-subject", definitionName, nodeName);
                    if (!StringUtils.isBlank(uSubj)) {
                        logger.info("This type of property " +
                                "shouldn't be used anymore, but still works for reason of backwards-compatibility");
                    }
                    if (StringUtils.isBlank(uSubj)) {
                        uSubj = DefaultConfiguration.getPropertyValueByPath(defaultLangKey,
                                "taskmail-subject", definitionName, nodeName);
                    }
                }
                if (StringUtils.isBlank(uMsg)) {
                    // this is the old block for a property without client key and lang - as fallback
                    uMsg = DefaultConfiguration
                            .getPropertyValueByPath(langKey, "taskmail-text", definitionName, nodeName);
                    if (!StringUtils.isBlank(uMsg)) {
                        logger.info("This type of property " +
                                "shouldn't be used anymore, but still works for reason of backwards-compatibility");
                    }
                    if (StringUtils.isBlank(uMsg)) {
                        uMsg = DefaultConfiguration.getPropertyValueByPath(defaultLangKey,
                                "taskmail-text", definitionName, nodeName);
                    }
                }

                // Last fallback: key, definition and node with no language.
                if (StringUtils.isBlank(uSubj)) {
                    uSubj = DefaultConfiguration.getPropertyValueByPath("taskmail-subject",
                            definitionName, nodeName);
                }
                if (StringUtils.isBlank(uMsg)) {
                    uMsg = DefaultConfiguration.getPropertyValueByPath("taskmail-text",
                            definitionName, nodeName);
                }

                emailMessageDto.addContactTo(user.getEmail());
                // Variables are translated to the user's locale before they replace the
                // placeholders in the CDATA-stripped subject and text.
                variables = translationManager.getTranslatedVariablesMap(variables, user.getLocale());
                emailMessageDto.setSubject(VariablesHelper.replaceVariablesFromProperties(
                        stripCdata(uSubj), ctx, variables));
                emailMessageDto.setContent(VariablesHelper.replaceVariablesFromProperties(
                        stripCdata(uMsg), ctx, variables));
                emailManager.sendEMail(emailMessageDto);
            }

        } else {
            // Groups are notified only while the task has no actor, and the sender becomes the
            // current user profile's default email.
            if (taskInstance.getActor() == null) {
                emailMessageDto.setFrom(identityManager.getCurrentUserProfile().getDefaultEmail());
                // Same lookup chain as for users, with the group-taskmail keys.
                String gSubj = DefaultConfiguration.getPropertyValueByPath("group-taskmail-subject", langKey,
                        definitionName, nodeName);
                String gMsg = DefaultConfiguration.getPropertyValueByPath("group-taskmail-text", langKey,
                        definitionName, nodeName);

                if (StringUtils.isBlank(gSubj)) {
                    gSubj = DefaultConfiguration.getPropertyValueByPath("group-taskmail-subject", defaultLangKey,
                            definitionName, nodeName);
                }
                if (StringUtils.isBlank(gMsg)) {
                    gMsg = DefaultConfiguration.getPropertyValueByPath("group-taskmail-text", defaultLangKey,
                            definitionName, nodeName);

                }

                if (gSubj == DefaultConfiguration.getPropertyValueByPath("group-taskmail-subject")) {
                    gSubj = null; // default notmatching string is returned -
                    // ignore it
                }
                if (gMsg == DefaultConfiguration.getPropertyValueByPath("group-taskmail-text")) {
                    gMsg = null; // default notmatching string is returned -
                    // ignore it
                }
                if (StringUtils.isBlank(gSubj)) {
                    // this is the old block for a property withoud client key and lang - as fallback
                    gSubj = DefaultConfiguration.getPropertyValueByPath(langKey,
                            "group-taskmail-subject", definitionName, nodeName);
                    if (!StringUtils.isBlank(gSubj)) {
                        logger.info("This type of property " +
                                "shouldn't be used anymore, but still works for reason of backwards-compatibility");
                    }
                    if (StringUtils.isBlank(gSubj)) {
                        gSubj = DefaultConfiguration.getPropertyValueByPath(defaultLangKey,
                                "group-taskmail-subject", definitionName, nodeName);
                    }
                }
                if (StringUtils.isBlank(gMsg)) {
                    gMsg = DefaultConfiguration.getPropertyValueByPath(langKey,
                            "group-taskmail-text", definitionName, nodeName);
                    if (!StringUtils.isBlank(gMsg)) {
                        logger.info("This type of property " +
                                "shouldn't be used anymore, but still works for reason of backwards-compatibility");
                    }
                    if (StringUtils.isBlank(gMsg)) {
                        gMsg = DefaultConfiguration.getPropertyValueByPath(defaultLangKey,
                                "group-taskmail-text", definitionName, nodeName);
                    }
                }

                if (StringUtils.isBlank(gSubj)) {
                    gSubj = DefaultConfiguration.getPropertyValueByPath("group-taskmail-subject", definitionName,
                            nodeName);
                }
                if (StringUtils.isBlank(gMsg)) {
                    gMsg = DefaultConfiguration.getPropertyValueByPath("group-taskmail-text", definitionName,
                            nodeName);
                }

                Group group = (Group) identityGot;

                // Mail goes to the group address when the client profile enables this and the
                // group has a non-blank address; otherwise members are mailed one by one.
                Boolean notifyByGroupMailAdress = clientProfile.getNotifyByGroupEmailAddress();
                // the group mail is used when the group mail address is set
                // and the client property is set to send notifications to the group email address
                if (notifyByGroupMailAdress != null && notifyByGroupMailAdress &&
                        StringUtils.isNotBlank(group.getEmail())) {

                    emailMessageDto.addContactTo(group.getEmail());
                    emailMessageDto.setSubject(VariablesHelper.replaceVariablesFromProperties
                            (stripCdata(gSubj), ctx, variables));
                    emailMessageDto.setContent(VariablesHelper.replaceVariablesFromProperties
                            (stripCdata(gMsg), ctx, variables));
                    emailManager.sendEMail(emailMessageDto);
                } else {
                    // try sending a personal mail to each group member
                    for (IdentityComposite membership : group.getChildren()) {
                        // Each child of the group is treated as a Membership. A member gets mail
                        // only with notification on and no current absence, in the member's own
                        // language, with recipient name variables set and subject and text looked
                        // up again through the whole chain.
                        User user = ((Membership) membership).getUser();
                        if (user != null && user.getSystemConfiguration().getNotifyByMail() != null &&
                                user.getSystemConfiguration().getNotifyByMail() &&
                                identityManager.getCurrentAbsence(user.getId()) == null) {
                            langKey = user.getLocale().getLanguage().toLowerCase();

                            // Recipients are cleared so each member gets a separate mail from the
                            // same message object.
                            emailMessageDto.getListTo().clear();
                            emailMessageDto.addContactTo(user.getEmail());
                            variables.put("${SYS.RECIPIENT_NAME}", user.getName());
                            variables.put("${SYS.RECIPIENT_LASTNAME}", user.getNamelast());
                            variables.put("${SYS.RECIPIENT_FIRSTNAME}", user.getNamefirst());
                            gSubj = DefaultConfiguration.getPropertyValueByPath("group-taskmail-subject", langKey,
                                    definitionName, nodeName);
                            gMsg = DefaultConfiguration.getPropertyValueByPath("group-taskmail-text", langKey,
                                    definitionName, nodeName);
                            if (StringUtils.isBlank(gSubj)) {
                                gSubj = DefaultConfiguration.getPropertyValueByPath("group-taskmail-subject",
                                        defaultLangKey, definitionName, nodeName);
                            }
                            if (StringUtils.isBlank(gMsg)) {
                                gMsg = DefaultConfiguration.getPropertyValueByPath("group-taskmail-text",
                                        defaultLangKey, definitionName, nodeName);
                            }

                            if (gSubj == DefaultConfiguration.getPropertyValueByPath("group-taskmail-subject")) {
                                gSubj = null; // default not matching string is
                                // returned - ignore it
                            }
                            if (gMsg == DefaultConfiguration.getPropertyValueByPath("group-taskmail-text")) {
                                gMsg = null; // default not matching string is
                                // returned - ignore it
                            }
                            if (StringUtils.isBlank(gSubj)) {
                                // this is the old block for a property withoud client key and lang
                                gSubj = DefaultConfiguration.getPropertyValueByPath(langKey,
                                        "group-taskmail-subject", definitionName, nodeName);
                                if (!StringUtils.isBlank(gSubj)) {
                                    logger.info("This type of property " +
                                            "shouldn't be used anymore, but still works for reason of backwards-compatibility");
                                }
                                if (StringUtils.isBlank(gSubj)) {
                                    gSubj = DefaultConfiguration.getPropertyValueByPath(defaultLangKey,
                                            "group-taskmail-subject", definitionName, nodeName);
                                }
                            }
                            if (StringUtils.isBlank(gMsg)) {
                                gMsg = DefaultConfiguration.getPropertyValueByPath(langKey,
                                        "group-taskmail-text", definitionName, nodeName);
                                if (!StringUtils.isBlank(gMsg)) {
                                    logger.info("This type of property " +
                                            "shouldn't be used anymore, but still works for reason of backwards-compatibility"
                                    );
                                }
                                if (StringUtils.isBlank(gMsg)) {
                                    gMsg = DefaultConfiguration.getPropertyValueByPath(defaultLangKey,
                                            "group-taskmail-text", definitionName, nodeName);
                                }
                            }

                            if (StringUtils.isBlank(gSubj)) {
                                gSubj = DefaultConfiguration.getPropertyValueByPath("group-taskmail-subject",
                                        definitionName, nodeName);
                            }
                            if (StringUtils.isBlank(gMsg)) {
                                gMsg = DefaultConfiguration.getPropertyValueByPath("group-taskmail-text",
                                        definitionName, nodeName);
                            }
                            // The variables map carries over from member to member: recipient
                            // variables are overwritten each time, and translation is applied to
                            // the map left by the previous member.
                            variables = translationManager.getTranslatedVariablesMap(variables, user.getLocale());
                            emailMessageDto.setSubject(VariablesHelper.replaceVariablesFromProperties(
                                    stripCdata(gSubj), ctx, variables));
                            emailMessageDto.setContent(VariablesHelper.replaceVariablesFromProperties(
                                    stripCdata(gMsg), ctx, variables));
                            emailManager.sendEMail(emailMessageDto);
                        }
                    }
                }
            }
        }
    }


    @Override
    @WebMethod(exclude = true)
    public void assigneActor(Assignable assignabelGot, User userGot, boolean skipParticipantCRPForPI) {
        // A null assignable or a closed task instance is ignored.
        if (assignabelGot == null) {
            return;
        }
        if (TaskInstance.class.isAssignableFrom(assignabelGot.getClass()) && !((TaskInstance) assignabelGot).isOpen()) {
            return;
        }
        User user = identityManager.getCurrentUser();
        // Absence is checked only for a real user; null means unassign and goes straight to the
        // recursive step.
        boolean userGotIsAbsent = userGot == null ? false : identityManager.getCurrentAbsence(userGot.getId()) != null;
        if (!userGotIsAbsent) {
            assignActorRecursive(assignabelGot, userGot, false, false);
        } else {
            // When the target is absent, representatives are looked for. The check with the last
            // argument true runs only when the first finds none, and its result tells
            // assignActorRecursive to try the user's default representative first.
            boolean hasRepresentative = AssignementHelper.checkForAvailableRepresentatives(
                    assignabelGot,
                    entityManager,
                    identityManager, userGot,
                    logger, false);
            boolean hasDefaultRepresentative = hasRepresentative ? false :
                    AssignementHelper.checkForAvailableRepresentatives(
                            assignabelGot,
                            entityManager,
                            identityManager, userGot,
                            logger, true);

            // Three outcomes. No representative but an actor already set: for a task this throws
            // msgNoAvailableRepresentative unless the caller is the timer user, otherwise nothing
            // changes. A representative exists: the absent user is recorded first, except for the
            // timer user, and the recursive step passes the task to the representative. No actor
            // and no representative: the absent user is assigned anyway.
            if (assignabelGot.getActor() != null || hasRepresentative || hasDefaultRepresentative) {
                if ((!hasRepresentative && !hasDefaultRepresentative)) {
                    if (!user.getName().toLowerCase().equals(SystemManagerImpl.DEFAULT_TIMER_USER)
                            && TaskInstance.class.isAssignableFrom(assignabelGot.getClass())) {
                        throw new GenericException("msgNoAvailableRepresentative");
                    }
                } else {
                    if (!user.getName().toLowerCase().equals(SystemManagerImpl.DEFAULT_TIMER_USER)) {
                        assigneActorWithoutMail(assignabelGot, userGot, false);
                    }
                    assignActorRecursive(assignabelGot, userGot, false, hasDefaultRepresentative);
                }
            } else {
                assigneActorWithoutMail(assignabelGot, userGot, false);
                logger.info("Falling back to absent actor. Assigned actor is absent and has no available representatives.");
            }
        }
    }

    @WebMethod(exclude = true)
    public void assignActorRecursive(Assignable assignableGot, User userGot, boolean skipParticipantCRPForPI, boolean hasDefaultRepresentative) {
        // An absent target is replaced. With the default-representative flag, the user's default
        // representative is used if present, else the representative set for this process
        // definition. The replacement is assigned and checked again, so a chain of absences is
        // followed: A absent, then B absent, then C present ends with C.
        if (userGot != null && identityManager.getCurrentAbsence(userGot.getId()) != null) {
            String processDefinitionName = assignableGot.getProcessInstance().getProcessDefinition().getName();

            User defaultRepresentative = null;
            User representative = null;
            if (hasDefaultRepresentative) {
                defaultRepresentative = userGot.getSystemConfiguration().getDefaultRepresentative();
                if (defaultRepresentative != null && identityManager.getCurrentAbsence(defaultRepresentative.getId()) == null) {
                    representative = defaultRepresentative;
                } else {
                    representative = identityManager.getRepresentativeForProcessDefinitionAndUser(userGot.getId(), processDefinitionName);
                }
            } else {
                representative = identityManager.getRepresentativeForProcessDefinitionAndUser(userGot.getId(), processDefinitionName);
            }

            assigneActorWithoutMail(assignableGot, representative, skipParticipantCRPForPI);
            assignActorRecursive(assignableGot, representative, skipParticipantCRPForPI, hasDefaultRepresentative);
        } else {
            Identity oldActor = assignableGot.getActor();
            // For a present or null target, nothing happens when the actor is unchanged;
            // Objects.equal treats two nulls as equal.
            if (!Objects.equal(oldActor, userGot)) {
                assigneActorWithoutMail(assignableGot, userGot, skipParticipantCRPForPI);
                logger.debug("Assignment without Mailnotification done for " + userGot);

                // Only task instances with a real user get a task mail; swimlanes are assigned
                // silently.
                if (TaskInstance.class.isAssignableFrom(assignableGot.getClass()) && userGot != null) {
                    sendTaskMailToUser((TaskInstance) assignableGot, userGot);
                    logger.debug("Mailnotification sent to " + userGot.getEmail());
                } else {
                    logger.debug("Assignment is an Swimlane Assignment - no Mailnotification needed");
                }
            }
        }
    }

    /**
     * assign a TaskInstance to a user without mail notification. New user could be null.
     *
     * @param assignabelGot TaskInstance to assign
     * @param userGot       user to assign
     */

    @Override
    @WebMethod(exclude = true)
    public void assigneActorWithoutMail(Assignable assignabelGot, User userGot, boolean skipParticipantCRPForPI) {
        if (assignabelGot == null) {
            return;
        }
        if (TaskInstance.class.isAssignableFrom(assignabelGot.getClass()) && !((TaskInstance) assignabelGot).isOpen()) {
            return;
        }
        // An assignment log entry is written for every call that passes the guards, even when the
        // actor stays the same.
        AssignementHelper.createAssignmentLog(assignabelGot, userGot, null, entityManager, identityManager, logger, null);

        User oldSingleActor = assignabelGot.getActor();
        Group oldPooledActor = (Group) assignabelGot.getPooledActor();

        // The old actor is read before the change so its participant permission can be handed
        // over.
        assignabelGot.setActor(userGot);

        // Callers pass true when the permission on the same process instance was already moved by
        // a sibling assignment, as with a swimlane and its tasks.
        if (!skipParticipantCRPForPI) {
            reassignParticipantCRP(assignabelGot, oldSingleActor, userGot);
        }
    }

    @Override
    @WebMethod
    @Interceptors({CommonContextualRoleInterceptor.class})
    @ContextualRolesAllowed({
            @ContextualRole(name = "owner", target = ProcessDefinition.class)
    })
    public void assigneSwimlaneInstanceActor(
            @ContextParameter(Class = SwimlaneInstance.class) Long idAssignableGot, Long idUserGot) {
        // Task instances of the swimlane are collected before the change, with the id written into
        // the query.
        SwimlaneInstance assignable = entityManager.find(SwimlaneInstance.class, idAssignableGot);

        List<TaskInstance> taskInstances = QueryHelper.getResultList(QueryHelper.createQuery(
                "select o from " + TaskInstance.class.getSimpleName() + " o where o.swimlaneInstance.id = "
                        + assignable.getId(), this));

        User actor = null;
        if (idUserGot != null) {
            actor = entityManager.find(User.class, idUserGot);
        }

        // The swimlane goes first with its permission change, then its tasks with true, each
        // through the absence logic of assigneActor.
        assigneActor(assignable, actor, false);
        for (TaskInstance taskInstance : taskInstances) {
            assigneActor(taskInstance, actor, true);
        }
    }

    // Moves the participant permission on the process instance from the old assignee to the new
    // one.
    private void reassignParticipantCRP(Assignable assignable, Identity oldAssignee, Identity newAssignee) {
        if (oldAssignee != null) {
            boolean doArchive = true;
            if (newAssignee != null) {
                // A group replaced by a user keeps its permission, so a task taken from a pool
                // leaves the group's participation in place; any other change archives the old
                // permission.
                if (oldAssignee instanceof Group && newAssignee instanceof User) {
                    doArchive = false;
                }
            }

            if (doArchive) {
                ContextRolePermission crp = PermissionHelper.findLatestCRP(identityManager
                                .getCurrentClient().getId(),
                        ProcessInstance.class.getSimpleName(), assignable
                                .getProcessInstance().getId(), "participant", oldAssignee.getId(), false, entityManager);
                // Only the latest non-immutable permission is archived, with time stamp and
                // archiving user; permissions fixed by setTaskInstanceToDone stay. For example,
                // moving an unfinished task from U1 to U2 archives U1's permission and creates one
                // for U2.
                if (crp != null && !crp.getImmutable()) {
                    crp.setArchive(true);
                    crp.setArchivationTimeStamp(Calendar.getInstance());
                    crp.setArchivationUser(identityManager.getCurrentUser());
                }
            }
        }

        if (newAssignee != null) {
            ContextRolePermission crp = PermissionHelper.findLatestCRP(identityManager
                            .getCurrentClient().getId(),
                    ProcessInstance.class.getSimpleName(), assignable
                            .getProcessInstance().getId(), "participant", newAssignee.getId(), false, entityManager);
            // The new assignee gets a permission only when none is found, so repeated assignments
            // do not duplicate it.
            if (crp == null) {
                ContextRolePermission newCrp = PermissionHelper
                        .createContextRolePermission(
                                "participant", ProcessInstance.class
                                        .getSimpleName(), assignable
                                        .getProcessInstance().getId(), newAssignee,
                                identityManager.getCurrentUser(), identityManager
                                        .getCurrentClient(), logger);
                entityManager.persist(newCrp);
            }
        }
    }

    @Override
    @WebMethod
    @Interceptors({CommonContextualRoleInterceptor.class})
    @ContextualRolesAllowed({
            @ContextualRole(name = "owner", target = ProcessDefinition.class)
    })
    public void assigneSwimlaneInstancePool(
            @ContextParameter(Class = SwimlaneInstance.class) Long idAssignableGot, Long idIdentityGot) {
        SwimlaneInstance assignable = entityManager.find(SwimlaneInstance.class, idAssignableGot);
        List<TaskInstance> taskInstances = QueryHelper.getResultList(QueryHelper.createQuery(
                "select o from " + TaskInstance.class.getSimpleName() + " o where o.swimlaneInstance.id = "
                        + assignable.getId(), this));

        Identity identity = null;
        if (idIdentityGot != null) {
            identity = entityManager.find(Identity.class, idIdentityGot);
        }

        // The swimlane pool is set with permission and team-manager handling, then the task pools
        // without them.
        assignePool(assignable, identity, false);
        for (TaskInstance taskInstance : taskInstances) {
            assignePool(taskInstance, identity, true);
        }
    }

    @Override
    @WebMethod
    public void assigneTaskInstanceActor(Long idAssignableGot, Long idUserGot) {
        TaskInstance assignable = entityManager.find(TaskInstance.class,
                idAssignableGot);
        // The permission check runs before anything is changed.
        checkPermissionsDependingOnDelegation(assignable);
        User actor = null;
        if (idUserGot != null) {
            actor = entityManager.find(User.class, idUserGot);
        }

        // Any section lock on the process instance blocks reassignment, the caller's own locks
        // included, and the first lock's creator is named in the exception.
        Query query = entityManager
                .createQuery("select sl.creationUser from SectionLock sl where sl.processInstance.id = :processInstanceId");
        query.setParameter("processInstanceId", assignable.getProcessInstance().getId());
        List<User> users = query.getResultList();

        if (!users.isEmpty()) {
            for (User user : users) {
                throw new GenericException("Task is locked by user " + user.getName());
            }
        } else {
            User oldActor = assignable.getActor();
            // Assignment goes through assigneActor with its absence handling; reminders follow
            // only a changed, non-null actor on non-adhoc tasks.
            assigneActor(assignable, actor, false);
            if (!assignable.isAdhoc() && assignable.getTaskMgmtInstance() != null &&
                    (actor != null && !actor.equals(oldActor))) {
                assignable.getTaskMgmtInstance().updateRemindersOnlyActor(assignable, entityManager);
            }
        }
    }

    private void checkPermissionsDependingOnDelegation(TaskInstance assignable) {
        // For non-adhoc tasks, owner roles on the definition and team-manager roles on the
        // instance are summed.
        if (!assignable.isAdhoc()) { // For non-adhoc tasks check rights depending on 'active team management'(configurable setting)
            Long permissionSize = PermissionHelper.countPermissionsForUser(
                    identityManager.getCurrentClient().getId(),
                    ProcessDefinition.class.getSimpleName(), assignable.getProcessDefinition().getId(),
                    Arrays.asList("owner"),
                    identityManager.getCurrentUser().getId(), entityManager
            );

            permissionSize += PermissionHelper.countPermissionsForUser(
                    identityManager.getCurrentClient().getId(),
                    ProcessInstance.class.getSimpleName(), assignable.getProcessInstance().getId(),
                    Arrays.asList("team-manager"),
                    identityManager.getCurrentUser().getId(), entityManager
            );

            String errMsg = new StringBuilder("##Not enought rights - you need role '").append("owner")
                    .append("' on '").append(ProcessDefinition.class.getSimpleName())
                    .append(" (").append(assignable.getProcessDefinition().getId()).append(")'")
                    .append(" or role '").append("team-manager").append("' on '")
                    .append(ProcessInstance.class.getSimpleName()).append(" (")
                    .append(assignable.getProcessInstance().getId()).append(")'").toString();

            ClientProfile cp = identityManager.getCurrentClient().getClientProfile();
            // The client's delegation setting decides: processmanager needs owner or team-manager,
            // member also accepts participant, and any other value refuses. A null setting makes
            // the string switch throw NullPointerException. In member mode, a caller with only
            // participant has 0+0+1 = 1 and passes.
            switch (cp.getDelegationExpression()) {
                case "processmanager": { // process owner or team manager
                    if (permissionSize == 0) {
                        errMsg += "## msgInsufficentRights";
                        throw new SecurityException(errMsg);
                    }
                    break;
                }
                case "member": { // process owner, team manager or participant
                    permissionSize += PermissionHelper.countPermissionsForUser(
                            identityManager.getCurrentClient().getId(),
                            ProcessInstance.class.getSimpleName(), assignable.getProcessInstance().getId(),
                            Arrays.asList("participant"),
                            identityManager.getCurrentUser().getId(), entityManager
                    );

                    if (permissionSize == 0) {
                        errMsg += " or role '" + "participant" + "' on '"
                                + ProcessInstance.class.getSimpleName()
                                + " (" + assignable.getProcessInstance().getId() + ")'## msgInsufficentRights";
                        throw new SecurityException(errMsg);
                    }
                    break;
                }
                default: {
                    errMsg = "##Not enought rights## msgInsufficentRights";
                    throw new SecurityException(errMsg);
                }
            }
        } else { //For adhoc tasks
            // Adhoc tasks need only the participant role on the process instance.
            Long permissionSize = PermissionHelper.countPermissionsForUser(
                    identityManager.getCurrentClient().getId(),
                    ProcessInstance.class.getSimpleName(), assignable.getProcessInstance().getId(),
                    Arrays.asList("participant"),
                    identityManager.getCurrentUser().getId(), entityManager
            );
            if (permissionSize == 0) {
                String errMsg = "##Not enought rights - you need role '" + "participant" + "' on '"
                        + ProcessInstance.class.getSimpleName()
                        + " (" + assignable.getProcessInstance().getId() + ")'## msgInsufficentRights";
                throw new SecurityException(errMsg);
            }
        }
    }

    @Override
    @WebMethod
    public void assigneTaskInstancePool(
            @ContextParameter(Class = TaskInstance.class) Long idAssignableGot, Long idIdentityGot) {
        TaskInstance assignable = entityManager.find(TaskInstance.class,
                idAssignableGot);
        // Pool assignment ignores the delegation setting: non-adhoc tasks need owner or
        // team-manager, adhoc tasks need participant.
        checkPermissionsForPoolAssignment(assignable);

        Identity actor = null;
        if (idIdentityGot != null) {
            actor = entityManager.find(Identity.class, idIdentityGot);
        }

        // Any section lock blocks, as in assigneTaskInstanceActor.
        Query query = entityManager
                .createQuery("select sl.creationUser from SectionLock sl where sl.processInstance.id = :processInstanceId");
        query.setParameter("processInstanceId", assignable.getProcessInstance().getId());
        List<User> users = query.getResultList();

        if (!users.isEmpty()) {
            for (User user : users) {
                throw new GenericException("Task is locked by user " + user.getName());
            }
        } else {
            // Reminders follow only a changed, non-null pool on non-adhoc tasks.
            Identity oldActor = assignable.getPooledActor();
            assignePool(assignable, actor, false);
            if (!assignable.isAdhoc() && assignable.getTaskMgmtInstance() != null &&
                    (actor != null && !actor.equals(oldActor))) {
                assignable.getTaskMgmtInstance().updateRemindersOnlyPooledActor(assignable, entityManager);
            }
        }
    }

    private void checkPermissionsForPoolAssignment(TaskInstance assignable) {
        Long permissionSize = 0L;
        String errMsg = "";

        if (!assignable.isAdhoc()) {
            permissionSize = PermissionHelper.countPermissionsForUser(
                    identityManager.getCurrentClient().getId(),
                    ProcessDefinition.class.getSimpleName(), assignable.getProcessDefinition().getId(),
                    Arrays.asList("owner"),
                    identityManager.getCurrentUser().getId(), entityManager
            );

            permissionSize += PermissionHelper.countPermissionsForUser(
                    identityManager.getCurrentClient().getId(),
                    ProcessInstance.class.getSimpleName(), assignable.getProcessInstance().getId(),
                    Arrays.asList("team-manager"),
                    identityManager.getCurrentUser().getId(), entityManager
            );

            errMsg = new StringBuilder("##Not enought rights - you need role '").append("owner")
                    .append("' on '").append(ProcessDefinition.class.getSimpleName())
                    .append(" (").append(assignable.getProcessDefinition().getId()).append(")'")
                    .append(" or role '").append("team-manager").append("' on '")
                    .append(ProcessInstance.class.getSimpleName()).append(" (")
                    .append(assignable.getProcessInstance().getId()).append(")'## msgInsufficentRights")
                    .toString();
        } else {
            permissionSize = PermissionHelper.countPermissionsForUser(
                    identityManager.getCurrentClient().getId(),
                    ProcessInstance.class.getSimpleName(), assignable.getProcessInstance().getId(),
                    Arrays.asList("participant"),
                    identityManager.getCurrentUser().getId(), entityManager
            );
            errMsg = "##Not enought rights - you need role '" + "participant" + "' on '"
                    + ProcessInstance.class.getSimpleName()
                    + " (" + assignable.getProcessInstance().getId() + ")'## msgInsufficentRights";
        }

        // With zero matching permissions, a SecurityException is thrown whose message names the
        // required roles and ends with the msgInsufficentRights key.
        if (permissionSize == 0) {
            throw new SecurityException(errMsg);
        }
    }

    @Override
    @WebMethod(exclude = true)
    public void assignePool(Assignable assignabelGot, Identity poolGot, boolean skipParticipantCRPForPI) {
        // The actor, not the previous pool, is kept for the comparison below.
        Identity oldActor = assignabelGot.getActor();
        assignePoolWithoutMail(assignabelGot, poolGot, skipParticipantCRPForPI);
        // A task mail goes to the pool only when the assignable is a task instance, the pool is
        // set and differs from the former actor, and the task still has no actor; tasks held by a
        // user do not notify their group.
        if (TaskInstance.class.isAssignableFrom(assignabelGot.getClass()) && poolGot != null &&
                !poolGot.equals(oldActor) && assignabelGot.getActor() == null) {
            sendTaskMailToUser((TaskInstance) assignabelGot, poolGot);
        }
    }

    @Override
    @WebMethod(exclude = true)
    public void assignePoolWithoutMail(Assignable assignabelGot, Identity poolGot,
                                       boolean skipParticipantCRPForPI) {
        // The jBPM context user is passed to the assignment log.
        User userFromContext = jbpmContext.getUser();
        AssignementHelper.createAssignmentLog(assignabelGot, null, poolGot, true, entityManager, identityManager, logger, userFromContext);
        Identity oldPool = assignabelGot.getPooledActor();
        assignabelGot.setPooledActor(poolGot);

        if (!skipParticipantCRPForPI) {
            reassignParticipantCRP(assignabelGot, oldPool, poolGot);
            // For swimlanes the team-manager permissions move with the pool, so both pools must
            // then be groups because of the casts.
            if (assignabelGot instanceof SwimlaneInstance) {
                reassignTeamManagerCRP(((SwimlaneInstance) assignabelGot), (Group) oldPool,
                        (Group) poolGot);
            }
        }
    }

    // Team managers are the members of the group who hold the team-manager role in the current
    // client.
    private void reassignTeamManagerCRP(SwimlaneInstance si, Group oldPool, Group newPool) {
        // archive team managers of the old pool
        String strQuery = "select o.user from " + Membership.class.getName() +
                " o join o.roles r where o.parent = :gr and r.name = :strRoleGot and o.client = :clientGot";
        Query query = entityManager.createQuery(strQuery);
        query.setParameter("gr", oldPool);
        query.setParameter("strRoleGot", "team-manager");
        query.setParameter("clientGot", identityManager.getCurrentClient());
        List<User> users = query.getResultList();
        for (User one : users) {
            ContextRolePermission oldCRP = PermissionHelper.findLatestCRP(identityManager.getCurrentClient()
                            .getId(), ProcessInstance.class.getSimpleName(),
                    si.getProcessInstance().getId(), "team-manager",
                    one.getId(), false, entityManager);
            // The old pool's team managers have their latest permission archived, whether
            // immutable or not.
            if (oldCRP != null) {
                oldCRP.setArchive(true);
            }
        }

        // add crp's for all team managers of new pool
        query = entityManager.createQuery(strQuery);
        query.setParameter("gr", newPool);
        query.setParameter("strRoleGot", "team-manager");
        query.setParameter("clientGot", identityManager.getCurrentClient());
        users = query.getResultList();
        // Each team manager of the new pool gets a new permission, with no check for an existing
        // one.
        for (User one : users) {
            ContextRolePermission tmCRP = PermissionHelper.createContextRolePermission(
                    "team-manager", ProcessInstance.class.getSimpleName(),
                    si.getProcessInstance().getId(), one,
                    identityManager.getCurrentUser(), identityManager.getCurrentClient(),
                    logger);
            entityManager.persist(tmCRP);
        }
    }

    @Override
    @WebMethod
    @Interceptors({
            SortingInterceptor.class,
            CommonContextualRoleInterceptor.class
    })
    @ContextualRolesAllowed({
            @ContextualRole(name = "participant", target = ProcessInstance.class),
            @ContextualRole(name = "starter", target = ProcessInstance.class),
            @ContextualRole(name = "team-manager", target = ProcessInstance.class),
            @ContextualRole(name = "owner", target = ProcessDefinition.class)
    })

    public List<AssignmentLog> getAssignmentHistoryForSwimlaneInstance(Long idSwimlaneInstanceGot) {
        // Assignment log entries of the swimlane instance, with the id written into the query
        // text; the empty map means no bound parameters.
        Query query = QueryHelper.createQuery("select o from " + AssignmentLog.class.getName()
                        + " o "
                        + "where o.swimlaneInstance.id = " + idSwimlaneInstanceGot,
                new HashMap<String, Object>(), this);

        return query.getResultList();
    }

    @Override
    @WebMethod
    @Interceptors({
            SortingInterceptor.class,
            CommonContextualRoleInterceptor.class
    })
    @ContextualRolesAllowed({
            @ContextualRole(name = "participant", target = ProcessInstance.class),
            @ContextualRole(name = "starter", target = ProcessInstance.class),
            @ContextualRole(name = "team-manager", target = ProcessInstance.class),
            @ContextualRole(name = "owner", target = ProcessDefinition.class)
    })
    public List<AssignmentLog> getAssignmentHistoryForTaskInstance(Long idTaskInstanceGot) {
        Query query = QueryHelper.createQuery("select o from " + AssignmentLog.class.getName()
                        + " o "
                        + "where o.taskInstance.id = " + idTaskInstanceGot,
                new HashMap<String, Object>(), this);
        List<AssignmentLog> logs = query.getResultList();
        String noGroup = "-";
        for (AssignmentLog log : logs) {
            // The creation user proxy is initialized so the entity is complete when returned.
            log.setCreationUser((User) HibernateHelper.initProxy(log.getCreationUser()));
            if (log.getPooledActor() == null) {
                // Detached before the placeholder is set, so the "-" shown for a missing pool is
                // never written to the database.
                entityManager.detach(log);
                log.setPooledActor(noGroup);
            }
        }
        return logs;
    }

    public String stripCdata(String str) {
        // Null or blank input gives an empty string, and whitespace is trimmed before the wrapper
        // test.
        str = StringUtils.trimToEmpty(str);
        // The wrapper is removed only when both markers are present: "  <![CDATA[Hi]]> " gives
        // "Hi", while "<![CDATA[Hi" stays as it is.
        if (str.startsWith("<![CDATA[") && str.endsWith("]]>")) {
            str = str.substring("<![CDATA[".length());
            str = str.substring(0, str.lastIndexOf("]]>"));
        }
        return str;
    }

    @Override
    @WebMethod
    public List<TaskInstance> enforceSignallingByProcessInstance(Long idProcessInstanceGot) {
        long lDuration = System.currentTimeMillis();
        // Open task instances of the process instance, with the id written into the query text.
        List<TaskInstance> taskInstances = QueryHelper.performeSimpleQuery(
                "select o from TaskInstance o where o.processInstance.id = " + idProcessInstanceGot
                        + " AND o.open = true", entityManager
        );
        // Only the first open task is completed per call.
        if (taskInstances.size() > 0) {
            TaskInstance taskInstance = taskInstances.get(0);
            try {
                setTaskInstanceToDone(taskInstance.getId());
            } catch (NoTransitionSelectedException e) {
                // pick a random leaving transition and retry
                TaskNode taskNode = taskInstance.getTask().getTaskNode();
                NodeInstance nodeInstance = taskInstance.getNodeInstance();
                // When no transition was decided, one leaving transition of the task node is
                // picked at random, set as the node instance's default, and completion is retried.
                // A failure of the retry is not caught by the catch below and propagates.
                List<Transition> leavingTransitions = new ArrayList<Transition>(taskNode.getLeavingTransitions());
                Collections.shuffle(leavingTransitions);
                nodeInstance.setDefaultLeavingTransition(leavingTransitions.get(0));
                setTaskInstanceToDone(taskInstance.getId());
            } catch (Exception e) {
                // Other failures are logged, and the remaining open tasks are still returned.
                logger.error(e.getMessage() + ": " + e.getStackTrace());
            }
            taskInstances.remove(0);
        }
        lDuration = System.currentTimeMillis() - lDuration;
        logger.warn("enforceSignallingByProcessInstance[" + idProcessInstanceGot + "] in : " + lDuration
                + " millsec");

        // Returns the open tasks after this step through a call on this, so that method's
        // interceptors do not run.
        return getOpenTaskInstancesByProcessInstance(idProcessInstanceGot);
    }

    @Override
    @WebMethod
    public void enforceSignallingByProcessDefinition(Long idProcessDefinitionGot) {
        // Each process instance of the definition gets one signalling step.
        for (ProcessInstance processInstance : processInstanceManager
                .findProcessInstancesByProcessDefinitionID(idProcessDefinitionGot)) {
            enforceSignallingByProcessInstance(processInstance.getId());
        }
    }

    /**
     * get the transition between two nodes.
     *
     * @param nodeFromId
     * @param nodeToId
     * @return the transition, or null if there is none
     */
    @Override
    @WebMethod
    public Transition getTransitionBetweenNodes(Long nodeFromId, Long nodeToId) {
        // Transition whose from and to node ids match.
        Query q = entityManager.createQuery("SELECT t FROM " + Transition.class.getName()
                + " t WHERE t.from.id = :from AND t.to.id = :to");
        q.setParameter("from", nodeFromId);
        q.setParameter("to", nodeToId);
        return (Transition) QueryHelper.getSingleResult(q);
    }

    /**
     * signal from a node instance to the leaving node with the given name.
     *
     * @param nodeInstanceFromId id
     * @param strNodeNameTo      node to
     * @return Node
     */
    @Override
    @WebMethod
    @Deprecated
    public Node signalTo(Long nodeInstanceFromId, String strNodeNameTo) {
        // A null id returns null with no lookup.
        if (nodeInstanceFromId == null) {
            return null;
        }
        NodeInstance nodeInstanceFrom = entityManager.find(NodeInstance.class,
                nodeInstanceFromId);
        Node nodeFrom = nodeInstanceFrom.getNode();
        List<CPMNode> cpmNodesLeave = nodeFrom.getLeavingNodes();

        Node nodeTo = null;
        // Target selection: no name with exactly one leaving node takes that node; otherwise a
        // null name returns null; else the leaving node with exactly that name is used, so an
        // empty name with several leaving nodes matches none.
        if ((strNodeNameTo == null || "".equals(strNodeNameTo)) && cpmNodesLeave.size() == 1) {
            nodeTo = (Node) cpmNodesLeave.get(0);
        } else if (strNodeNameTo == null) {
            return null;
        } else {
            for (CPMNode cpmNode : cpmNodesLeave) {
                if (strNodeNameTo.equals(cpmNode.getName())) {
                    nodeTo = (Node) cpmNode;
                    break;
                }
            }
        }
        if (nodeTo == null) {
            return null;
        }

        Transition transition = getTransitionBetweenNodes(nodeInstanceFrom.getNode().getId(),
                nodeTo.getId());
        if (transition == null) {
            return null;
        }
        // The chosen transition becomes the node instance's default, which setTaskInstanceToDone
        // then uses.
        nodeInstanceFrom.setDefaultLeavingTransition(transition);

        // With task instances present, each open one is completed; without any, the token is
        // signalled along the transition directly.
        if (nodeInstanceFrom.getTaskInstances() != null && nodeInstanceFrom.getTaskInstances().size() > 0) {
            // finish all open task instances of this node instance
            for (TaskInstance taskInstance : nodeInstanceFrom.getTaskInstances()) {
                if (taskInstance.isOpen()) {
                    setTaskInstanceToDone(taskInstance.getId());
                }
            }
        } else {
            // no task instances - signal the token directly
            processInstanceManager.signal(nodeInstanceFrom.getToken().getId(), transition.getId());
        }

        return nodeTo;
    }

    @Override
    @WebMethod
    @Deprecated
    public Node signalToByProcessInstance(Long processInstanceId, String transitionName) {
        // Returns null when the id is null or no process instance is found.
        if (processInstanceId == null || processInstanceManager.findProcessInstanceByID(processInstanceId) == null) {
            logger.info("Method signalToByProcessInstance called with illegal parameters: "
                    + processInstanceId + "," + transitionName);
            return null;
        }

        List<Token> tokensByProcessInstance = getAllTokensByProcessInstance(processInstanceId);
        if (tokensByProcessInstance != null) {
            // Only the first token of the walk, the root token, is signalled, since the return
            // inside the loop ends the method.
            for (Token token : tokensByProcessInstance) {
                processInstanceManager.signalProcessInstanceByTransitionName(token.getProcessInstance().getId(), token
                        .getNode().getName(), transitionName);
                return token.getNode();
            }
        }

        // A null or empty token list ends in IllegalStateException.
        throw new IllegalStateException("No way to target node in current state");
    }

    @SuppressWarnings("unused")
    @Override
    @WebMethod(exclude = true)
    public List<Token> getAllTokensByProcessInstance(Long processInstanceId) {
        ProcessInstance processInstance = null;

        if (processInstanceId != null) {
            processInstance = temporaryJBPMManager.getProcessInstance(processInstanceId);
        }

        if (processInstance != null) {
            // The walk starts at the root token, and tokenList is reset first so the result holds
            // only this process instance's tokens.
            Token actualToken = processInstance.getRootToken();
            // start with an empty collection so tokens of earlier calls are not returned
            tokenList = new ArrayList<Token>();
            return getAllTokensByToken(actualToken);
        }
        // A null id or a missing process instance gives null.
        return null;
    }

    // Instance field filled by getAllTokensByToken; calling that method directly adds to whatever
    // earlier calls left in it.
    List<Token> tokenList = new ArrayList<Token>();

    @SuppressWarnings("unused")
    @Override
    @WebMethod(exclude = true)
    public List<Token> getAllTokensByToken(Token rootToken) {
        // Pre-order walk: the token is added, then each child subtree in the order of the children
        // map's values. Root R with children A, which has child A1, and B gives R, A, A1, B. The
        // returned list is the field itself.
        tokenList.add(rootToken);
        Collection<Token> children = rootToken.getChildren().values();

        for (Token token : children) {
            getAllTokensByToken(token);
        }
        return tokenList;
    }

    @Override
    @WebMethod(exclude = true)
    public List<TaskInstance> findOpenTaskInstancesOfUser(Long userIdGot) {
        // Open, unarchived tasks held by the given user on active node instances of running,
        // unarchived processes.
        Query q = entityManager.createQuery("SELECT o FROM " + TaskInstance.class.getName()
                + " o WHERE o.actor.id = :absentUserId AND o.archive = false " +
                "AND o.open = true and o.nodeInstance.realEnd is null and o.processInstance.end is null" +
                " and o.processInstance.archive = false");
        q.setParameter("absentUserId", userIdGot);

        return q.getResultList();
    }

    @Override
    @WebMethod
    public TaskInstance addAdhocTaskInstance(Long nodeInstanceId) {
        NodeInstance nodeInstance = entityManager.find(NodeInstance.class, nodeInstanceId);

        // A new Task definition is created for each adhoc task, named after the node instance,
        // marked adhoc and persisted first.
        Task task = new Task("Adhoc - " + nodeInstance.getName());
        task.setProcessDefinition(nodeInstance.getProcessDefinition());
        task.setAdhoc(true);
        entityManager.persist(task);

        TaskInstance taskInstance = EntityHelper.createBasicEntity(TaskInstance.class,
                "Adhoc - " + nodeInstance.getName(), identityManager, logger);

        taskInstance.setTask(task);
        taskInstance.setAdhoc(true);
        taskInstance.setNodeInstance(nodeInstance);
        taskInstance.setProcessDefinition(nodeInstance.getProcessDefinition());
        taskInstance.setProcessInstance(nodeInstance.getProcessInstance());
        // The caller is set as actor directly, with no assignment log or permission change.
        taskInstance.setActor(identityManager.getCurrentUser());
        // Marked non-signalling and started now.
        taskInstance.setSignalling(false);
        taskInstance.setStart(Calendar.getInstance().getTime());

        SwimlaneInstance swimlaneInstance = null;
        Set<TaskInstance> tis = nodeInstance.getTaskInstances();
        // Swimlane and pool are copied from whichever existing task instance of the node the set
        // iterator yields first.
        if (tis != null && !tis.isEmpty()) {
            swimlaneInstance = tis.iterator().next().getSwimlaneInstance();
            taskInstance.setSwimlaneInstance(swimlaneInstance);
            if (swimlaneInstance != null && swimlaneInstance.getPooledActor() != null) {
                taskInstance.setPooledActor(swimlaneInstance.getPooledActor());
            }
        }

        entityManager.persist(taskInstance);
        nodeInstance.getTaskInstances().add(taskInstance);

        // The token comes from the node instance or, failing that, from the first existing task
        // instance that has one; it may stay null.
        Token token = nodeInstance.getToken();
        if (token == null) {
            for (TaskInstance existingTI : nodeInstance.getTaskInstances()) {
                if (existingTI.getToken() != null) {
                    token = existingTI.getToken();
                    break;
                }
            }
        }
        taskInstance.setToken(token);
        return taskInstance;
    }

    @Override
    @WebMethod
    public List<Action> getExceptions(Long taskInstanceId) {
        TaskInstance ti = entityManager.find(TaskInstance.class, taskInstanceId);

        List<Action> result = new ArrayList<Action>();
        // Actions of the node's node-boundary-exception event, or an empty list when the node has
        // no such event.
        if (ti.getNodeInstance().getNode().getEvent("node-boundary-exception") != null) {
            result.addAll(ti.getNodeInstance().getNode().getEvent("node-boundary-exception").getActions());
        }

        for (Action action : result) {
            // Each action is initialized so no lazy proxy is returned.
            Hibernate.initialize(action);
        }
        return result;
    }

    @Override
    @WebMethod
    public void throwException(Long taskInstanceId, Long actionId) throws Exception {
        TaskInstance ti = entityManager.find(TaskInstance.class, taskInstanceId);
        Action action = entityManager.find(Action.class, actionId);

        // Builds an execution context on the node instance's token with the jBPM context and
        // records a CurrentlyProcessedAction for node instance, action and the context's event
        // before the action runs; exceptions from the action propagate.
        ExecutionContext executionContext = new ExecutionContext(ti.getNodeInstance().getToken(), jbpmContext);
        CurrentlyProcessedAction cpa = new CurrentlyProcessedAction(ti.getNodeInstance(), action,
                executionContext.getEvent());
        executionContext.setCurrentlyProcessedAction(cpa);

        action.execute(executionContext);
    }

    @Override
    @WebMethod
    @Interceptors({
            BPMPropertyInterceptor.class,
            EntityViewInterceptor.class,
            TimeInterceptor.class
    })
    public List<TaskInstance> getAllTaskInstances() {
        long time = System.currentTimeMillis();
        // All task instances of the caller, open or done, in unarchived processes, excluding
        // archived tasks, sorted as the call requests.
        StringBuilder queryBuilder = new StringBuilder("select ti from "
                                                       + TaskInstance.class.getName()
                + " ti "
                + "    left join ti.task.defaultTranslations localeDef    left join ti.task.translations localeMatch    "
                + "left join ti.pooledActor pooledActor where ti.actor = :actorID "
                + "   and ti.processInstance.archive = false    and ti.archive = false");

        queryBuilder = WsContextHelper.sorting(wsContext, queryBuilder, "ti");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("actorID", identityManager.getCurrentUser());
        List<TaskInstance> returnList = QueryHelper.createQuery(queryBuilder.toString(), params, this, false, false, false, false,
                false, false, false).getResultList();
        logger.debug("getAllTaskInstances size " + returnList.size());
        logger.debug("getAllTaskInstances took " + (System.currentTimeMillis() - time));
        return returnList;
    }
}
