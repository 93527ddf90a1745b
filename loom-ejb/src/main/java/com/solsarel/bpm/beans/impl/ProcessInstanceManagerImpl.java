package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.blog.beans.BlogManager;
import com.solsarel.bpm.beans.CPMManager;
import com.solsarel.bpm.beans.CPMManagerAsync;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.beans.TemporaryJBPMManager;
import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.graph.beans.GraphManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.BPMPropertyInterceptor;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.security.ContextualSubject;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.annotations.ContextualAspect;
import com.solsarel.util.calendar.TimTimeHelper;
import com.torvovia.messaging.TopicEventEnum;
import com.torvovia.messaging.TopicProducer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jms.JMSException;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.xml.ws.WebServiceContext;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import com.solsarel.base.LoomException;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.DocumentLog;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EDatabaseType;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.xml.FormXMLHelper;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TreeSet;
import javax.persistence.Query;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.MilestoneNode;
import org.jbpm.graph.node.StartState;
import org.jbpm.jpdl.exe.MilestoneInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.security.ContextualSubjectItem;
import com.solsarel.security.PermissionHelper;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.WsContextHelper;
import com.solsarel.util.miscs.PerformanceLogger;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.tree.TreeLeaf;
import com.solsarel.util.tree.TreeNode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.dto.ProcessInstanceDto;
import org.jbpm.taskmgmt.def.Swimlane;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.entities.Membership;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;
import javax.persistence.EntityNotFoundException;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.taskmgmt.exe.TaskInstance;
import com.solsarel.bpm.CreateProcessInstanceHandler;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.MailUtils;
import com.solsarel.util.webservice.WSEntityProperty;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import org.jbpm.context.exe.variableinstances.StringInstance;
import com.solsarel.util.TimeHelper;
import java.util.Date;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.mail.exception.LoomMailException;
import java.io.IOException;
import java.text.DateFormat;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import com.solsarel.mail.dto.EMailMessageDto;
import javax.persistence.NoResultException;
import org.jbpm.graph.node.TaskNode;


/**
 * The bean is stateless, so no call may rely on field values left behind by an earlier call. The
 * contextualSubject field is set and then cleared within a single method for that reason. The
 * interceptors listed on the class wrap every business call made through the container proxy.
 * Calls from one method of this class to another are plain Java calls and skip them, unless they
 * go through self or a JNDI lookup.
 */
@WebService(name = "ProcessInstanceManager", targetNamespace = "http://www.vendor.example/ProcessInstanceManager",
        portName = "ProcessInstanceManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class, LoomInjection.class})
public class ProcessInstanceManagerImpl implements ProcessInstanceManager {

    private Log logger = LogFactory.getLog(this.getClass());

    // Read once, when the bean instance is created, from the default-instance-handle-limit
    // property, with "5" as the fallback. It caps how many instances or mails one timer run
    // handles in the overloads that take no explicit limit. A value that is not an integer makes
    // Integer.parseInt throw while the bean is being constructed.
    int defaultLimit = Integer.parseInt(DefaultConfiguration.getPropertyValue("default-instance-handle-limit", "5"));

    // Container proxy of this same bean. Calling through it, rather than through this, makes the
    // container apply the callee's transaction attribute and interceptors. deleteProcessInstance,
    // for example, then runs REQUIRES_NEW once per instance, so one failed deletion does not roll
    // back the ones already done.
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
    private GraphManager graphManager;
    @EJB
    private LoomEmailManager emailManager;

    @EJB
    private BlogManager blogManager;

    @EJB
    private NodeManager nodeManager;
    @EJB
    private TaskManager taskManager;

    @EJB
    private ProcessVariableManager processVariableManager;

    // Web service request context. WsContextHelper.sorting reads it to add the caller's sort order
    // to the export queries.
    @Resource
    private WebServiceContext wsContext;

    @Resource
    private SessionContext sessionContext;

    @Resource
    private EJBContext ejbContext;

    @EJB
    private ProcessDefinitionManager processDefinitionManager;

    @EJB
    private TemporaryJBPMManager temporaryJBPMManager;

    @EJB
    private GenericEntityManager genericEntityManager;

    // Every JPQL query, find and bulk update or delete in this bean goes through this persistence
    // context.
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    // Engine context that every token signal here receives, and the source of the acting user and
    // task manager. This class reads it but never assigns it, so it must already be set when these
    // methods run.
    private JbpmContext jbpmContext;
    // Access filter for QueryHelper. The query methods fill it just before
    // QueryHelper.createQuery(…, this) and reset it to null right after, so it lives only while
    // one query is being built.
    @ContextualAspect
    private ContextualSubject contextualSubject;

    @Override
    public void deleteExpiredProcessInstances(String processDefinitionName, String expirationTime, int limit) {
        // The configured minimum holding time is a floor. A request for a shorter age is raised to
        // that minimum, with a warning, rather than refused.
        String minExpiration = DefaultConfiguration.getPropertyValue("delete-timer-keep-instances-min");
        Integer minSecsExpiration = TimTimeHelper.parseIntervalStringToSeconds(minExpiration);
        String interval = TimTimeHelper.pareseExpirationInterval(expirationTime);
        Integer expirationSeconds = TimTimeHelper.parseIntervalStringToSeconds(interval);
        Calendar expiration = null;
        // Example: if the minimum parses to 2592000 seconds and the requested interval to 604800,
        // then 2592000 > 604800 and the cutoff becomes now minus 2592000 seconds. Otherwise the
        // requested interval is used.
        if (minSecsExpiration > expirationSeconds) {
            logger.warn("Timer tries to delete instances that are " + expirationTime + " old, but current minimum holding time is " + minExpiration + ". Timer is executed with specified minimum time.");
            expiration = TimTimeHelper.addSecoundsToCurrentTime(-minSecsExpiration);
        } else {
            expiration = TimTimeHelper.addSecoundsToCurrentTime(-expirationSeconds);
        }

        // The caller writes * as a wildcard and the JPQL LIKE operator needs %. For example,
        // "Order*" becomes "Order%".
        String clearPDName = processDefinitionName.replace("*", "%");

        logger.debug("trying with " + EntityHelper.simpleDateFormat.format(expiration.getTime()));
        // Selects only top-level instances of the current client, with no super instance and no
        // super token, because deleteProcessInstance removes sub-instances itself. An instance
        // qualifies if it ended before the cutoff, or was archived before the cutoff, or was
        // archived by the default timer user at any time. The cutoff is bound twice, once as a
        // Date for pi.end and once as a Calendar for archivationTimeStamp.
        List<Long> expiredProcessInstances = entityManager.createQuery("select pi.id from ProcessInstance pi " +
                " where pi.client.id = :currentClientId and processDefinition.name like :pdName " +
                " and pi.superProcessInstance = null " +
                " and pi.superProcessToken = null " +
                " and ( " +
                "    (pi.end != null and pi.end < :nowMinusExpirationTimeDate) " +
                "    OR  " +
                "    (pi.archive = true and pi.archivationTimeStamp < :nowMinusExpirationTime) " +
                "    OR  " +
                "    (pi.archive = true and pi.archivationUser.name = :timerUserName) " +
                ")")
                .setParameter("pdName", clearPDName)
                .setParameter("currentClientId", identityManager.getCurrentClient().getId())
                .setParameter("nowMinusExpirationTime", expiration)
                .setParameter("nowMinusExpirationTimeDate", expiration.getTime()).setParameter("timerUserName", SystemManagerImpl.DEFAULT_TIMER_USER)
                .getResultList();

        // Only successful deletions count toward limit. When an exception is thrown, the instance
        // is skipped and the loop goes on. Once count reaches limit, the remaining ids are left
        // for a later run and the totals are logged.
        int count = 0;
        for (Long piId : expiredProcessInstances) {
            if (count < limit) {
                try {
                    // Goes through self, so the REQUIRES_NEW attribute gives every deletion its
                    // own transaction. The force flag is null, so the instance must have ended or
                    // be archived.
                    self.deleteProcessInstance(piId, null);
                    count++;
                } catch (Exception e) {
                    continue;
                }
            } else {
                logger.info("instance deletion stopped due to limit - deleted " + count + " out of " + expiredProcessInstances.size());
                break;
            }
        }
    }

    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public ProcessInstance deleteProcessInstance(Long processInstanceId, Boolean forceDeleteEvenIfNotEndedOrArchived) {
        logger.info("Deleting process instance " + processInstanceId);
        ProcessInstance pi = entityManager.find(ProcessInstance.class, processInstanceId);
        if (pi == null) {
            throw new GenericException("msgProcessInstanceNotFound");
        }
        // A running, non-archived instance is deleted only when the flag is exactly true. Both
        // null and false refuse with processInstanceNotEndedOrArchived.
        if (!pi.hasEnded() && !pi.isArchive() && (forceDeleteEvenIfNotEndedOrArchived == null || !forceDeleteEvenIfNotEndedOrArchived)) {
            throw new GenericException("processInstanceNotEndedOrArchived");
        }

        // Sub-instances are found two ways: directly through superProcessInstance, and through a
        // token of this instance that acts as superProcessToken. Both lists are merged and deleted
        // first, recursively and with force set to true, because a sub-process may still be
        // running while its parent is being removed.
        List<Long> subProcessInstances = entityManager.createQuery("select pi.id from ProcessInstance pi " +
                "  where pi.superProcessInstance.id = :piId ").setParameter("piId", processInstanceId).getResultList();

        List<Long> subProcessInstances2 = entityManager.createQuery("select pi.id from ProcessInstance pi " +
                "  where pi.superProcessToken.processInstance.id = :piId ").setParameter("piId", processInstanceId).getResultList();

        subProcessInstances.addAll(subProcessInstances2);
        for (Long piId : subProcessInstances) {
            deleteProcessInstance(piId, true);
        }

        StringBuilder sb = new StringBuilder();
        Long piId = pi.getId();
        sb.append("deleting instance: " + pi.getJAXBName());

        // Collects the instance's parent folder and every folder below it. Documents, blog
        // articles and efforts stored in any of these folders are deleted before the folders
        // themselves.
        Long parentFolderId = pi.getParentFolder().getId();
        List<Long> folderIds = findFolderIds(parentFolderId);
        folderIds.add(parentFolderId);
        List<Long> tokenIds = entityManager.createQuery("select o.id from Token o where processInstance.id = :piId").setParameter("piId", piId).getResultList();

        sb.append(", Document: " + entityManager.createQuery("delete Document where parentFolder.id in :folderIds").setParameter("folderIds", folderIds).executeUpdate());
        sb.append(", BlogArticle: " + entityManager.createQuery("delete BlogArticle where parentFolder.id in :folderIds").setParameter("folderIds", folderIds).executeUpdate());
        sb.append(", Effort: " + entityManager.createQuery("delete Effort where parentFolder.id in :folderIds").setParameter("folderIds", folderIds).executeUpdate());

        // Skipped when the instance has no tokens, so that no IN clause is run with an empty
        // parameter list.
        if (!tokenIds.isEmpty()) {
            sb.append(", ProcessLog: " + entityManager.createQuery("delete ProcessLog o where o.token.id in :tokens").setParameter("tokens", tokenIds).executeUpdate());
        }

        sb.append(", LinkInstance: " + entityManager.createQuery("delete LinkInstance where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());
        sb.append(", VariableInstance: " + entityManager.createQuery("delete VariableInstance where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        // Token variable maps point at context instances, so they are deleted by matching the
        // loaded ContextInstance entities rather than by the instance id.
        List<ContextInstance> contextInstances = entityManager.createQuery("select o from ContextInstance o where processInstance.id = :piId").setParameter("piId", piId).getResultList();
        sb.append(", TokenVariableMap: " + entityManager.createQuery("delete TokenVariableMap t where t.contextInstance in :contextInstances").setParameter("contextInstances", contextInstances).executeUpdate());

        // Assignment logs and entity views refer to task instances by id, so they are removed
        // before the task instances. The whole block is skipped when there are no tasks, which
        // keeps the IN lists non-empty.
        List<Long> taskInstances = entityManager.createQuery("select o.id from TaskInstance o where processInstance.id = :piId").setParameter("piId", piId).getResultList();
        if (!taskInstances.isEmpty()) {
            sb.append(", AssignmentLog (TI): " + entityManager
                    .createQuery("delete AssignmentLog where taskInstance.id in :taskInstances")
                    .setParameter("taskInstances", taskInstances).executeUpdate());

            sb.append(", EntityView: " + entityManager
                    .createQuery("delete EntityView where entityId in :taskInstances")
                    .setParameter("taskInstances", taskInstances).executeUpdate());

            sb.append(", TaskInstance: " + entityManager
                    .createQuery("delete TaskInstance where id in :taskInstances")
                    .setParameter("taskInstances", taskInstances).executeUpdate());
        }
        // Same pattern for swimlanes: their assignment logs go first, then the swimlane instances.
        List<Long> swimlaneInstances = entityManager.createQuery("select o.id from SwimlaneInstance o where processInstance.id = :piId").setParameter("piId", piId).getResultList();
        if (!swimlaneInstances.isEmpty()) {
            sb.append(", AssignmentLog (SL): " + entityManager
                    .createQuery("delete AssignmentLog a where  a.swimlaneInstance.id in :swimlaneInstances")
                    .setParameter("swimlaneInstances", swimlaneInstances).executeUpdate());

            sb.append(", SwimlaneInstance: " + entityManager
                    .createQuery("delete SwimlaneInstance where id in :swimlaneInstances")
                    .setParameter("swimlaneInstances", swimlaneInstances).executeUpdate());
        }

        sb.append(", ModuleInstance: " + entityManager.createQuery("delete ModuleInstance where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        // Tokens, node instances and the instance refer to each other. These updates clear the
        // start node, each token's node instance, each token's parent and any token naming this
        // instance as its sub-process before the rows are deleted. The numbers appended to the log
        // are the affected row counts, with no label.
        sb.append(entityManager.createQuery("update ProcessInstance set startNode = null where id = :piId").setParameter("piId", piId).executeUpdate());
        sb.append(entityManager.createQuery("update Token set nodeInstance = null where id in :tokenIds").setParameter("tokenIds", tokenIds).executeUpdate());
        sb.append(entityManager.createQuery("update Token set parent = null where id in :tokenIds").setParameter("tokenIds", tokenIds).executeUpdate());
        sb.append(entityManager.createQuery("update Token set subProcessInstance = null where subProcessInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        // Safe only now, because no token or instance still references a node instance of this
        // process.
        sb.append(", NodeInstance: " + entityManager.createQuery("delete NodeInstance where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        // The root token reference is cleared so that the Token rows can be deleted before the
        // ProcessInstance row.
        sb.append(entityManager.createQuery("update ProcessInstance set rootToken = null where id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", Token: " + entityManager.createQuery("delete Token where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        // Permissions are keyed by context name and id, not by a foreign key, so they are removed
        // by the literal context name 'ProcessInstance' plus the id.
        sb.append(", ContextRolePermission: " + entityManager.createQuery("delete ContextRolePermission where contextName = 'ProcessInstance' and contextId = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", SectionLock: " + entityManager.createQuery("delete SectionLock where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", DelayedMail: " + entityManager.createQuery("delete DelayedMail where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        // The instance row goes before its ProcessVariableIndex because the instance refers to the
        // index. The index id is read from the pi object loaded at the start, which the bulk
        // delete does not change.
        sb.append(", ProcessInstance: " + entityManager.createQuery("delete ProcessInstance where id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", ProcessVariableIndex: " + entityManager.createQuery("delete ProcessVariableIndex where id = :varIndexId").setParameter("varIndexId", pi.getProcessVariableIndex().getId()).executeUpdate());

        // Parent links inside the folder tree are cleared first, so the single delete below can
        // remove all of the folders in any order.
        sb.append(entityManager.createQuery("update Folder set parentFolder = null where parentFolder.id in :folderIds").setParameter("folderIds", folderIds).executeUpdate());

        sb.append(", Folder: " + entityManager.createQuery("delete Folder where id in :folderIds").setParameter("folderIds", folderIds).executeUpdate());

        logger.info(sb.toString());
        // The deletion is announced on the messaging topic with the in-memory pi as payload. If
        // the topic cannot be reached, a GenericException is raised instead of returning the
        // instance.
        try {
            TopicProducer.sendMessage(pi, TopicEventEnum.DELETED);
            return pi;
        } catch (JMSException | NamingException e) {
            e.printStackTrace();
            throw new GenericException("instance was not deleted as topic could not be created!");
        }

    }

    // Returns the ids of every folder below parentId, excluding parentId itself. Each child's own
    // descendants come before that child. Example: for A with child B and grandchild C,
    // findFolderIds(A) recurses into B, gets [C], and then appends B, giving [C, B]. The caller
    // adds A.
    private List<Long> findFolderIds(Long parentId) {
        List<Long> result = new ArrayList<Long>();

        List<Long> children = entityManager.createQuery("select o.id from Folder o where parentFolder.id = :folderId").setParameter("folderId", parentId).getResultList();

        for (Long id : children) {
            result.addAll(findFolderIds(id));
        }

        result.addAll(children);
        return result;
    }

    @Override
    @WebMethod(exclude = true)
    @RolesAllowed(value = {"administrator", "timer"})
    public void archiveExpiredProcessInstances(String pdName, String timeSpan, String varName, String varValue, int limit, boolean mailNotification) {
        // Same minimum-holding-time rule as deleteExpiredProcessInstances, read from the
        // archive-timer-keep-instances-min property. Here the cutoff applies to the start time,
        // not to the end or archive time.
        String minExpiration = DefaultConfiguration.getPropertyValue("archive-timer-keep-instances-min");
        Integer minSecsExpiration = TimTimeHelper.parseIntervalStringToSeconds(minExpiration);
        Integer secs = TimTimeHelper.parseIntervalStringToSeconds(timeSpan);
        Calendar expTS = null;
        if (minSecsExpiration > secs) {
            logger.warn("Timer tried to archive instances that are " + timeSpan + " old, but current minimum holding time is " + minExpiration + ". Timer is executed with specified minimum time.");
            expTS = TimTimeHelper.addSecoundsToCurrentTime(-minSecsExpiration);
        } else {
            expTS = TimTimeHelper.addSecoundsToCurrentTime(-secs);
        }

        // Turns the * wildcard into % for LIKE. For example, "Order*" becomes "Order%".
        String clearPDName = pdName.replace("*", "%");

        logger.debug("trying with " + EntityHelper.simpleDateFormat.format(expTS.getTime()));
        // Top-level, non-archived instances of the current client that started before the cutoff
        // and whose definition name matches.
        java.util.List<java.lang.Long> found = entityManager.createQuery("select pi.id from ProcessInstance pi " +
                " where pi.client.id = :currentClientId and processDefinition.name like :pdName " +
                " and pi.superProcessInstance = null " +
                " and pi.superProcessToken = null " +
                " and pi.start < :timeSpanTS " +
                " and pi.archive = false")
                .setParameter("pdName", clearPDName)
                .setParameter("currentClientId", identityManager.getCurrentClient().getId())
                .setParameter("timeSpanTS", expTS.getTime())
                .getResultList();

        int cnt = 0;
        java.util.Iterator<Long> iter = found.iterator();
        // Stops as soon as cnt reaches limit. The iterator advances even when archiving fails, so
        // a failing instance is skipped and not counted.
        while (iter.hasNext() && cnt < limit) {
            try {
                // An optional variable pair is handed to the archiver only when varName is not
                // blank. A blank name passes null.
                DefaultKeyValue var = null;
                if (StringUtils.isNotBlank(varName)) {
                    var = new DefaultKeyValue(varName, varValue);
                }
                // Archiving is delegated to GenericEntityManager for each instance id.
                // mailNotification is passed through, and the boolean passed as false is fixed for
                // timer runs.
                genericEntityManager.archiveProcessInstance(iter.next(), false, mailNotification, var);
                cnt++;
            } catch (Exception e) {
                logger.info(e.getMessage());
                e.printStackTrace();
            }

            // Logged when the limit is reached while ids are still pending; the while condition
            // then ends the loop.
            if (cnt == limit) {
                logger.info("instance archivation stopped due to limit - archived " + cnt + " out of " + found.size());
            }
        }
    }

    /**
     * This method creates a new <code>ProcessInstance</code> object as a sub
     * instance of the given <code>Token</code> object.
     * The SuperProcessToken attribute of the new process instance will be
     * pointing to the given super token. The context role permissions are
     * created from the process definition of the parent instance, and the
     * process variable index and swimlane assignments are copied from it.
     *
     * @param processDefinitionGot Must be the ProcessDefinition of the current Process.
     * @param calProcessStartTimeGot Date when the process instance will be started.
     * @param calProcessEndTimeGot Date when the process instance is expected to be finished.
     * @param parentTokenGot Token the new sub process instance is working for.
     * @return The created <code>ProcessInstance</code> object.
     */
    @Override
    @Interceptors(value = BPMPropertyInterceptor.class)
    @TransactionAttribute(value = TransactionAttributeType.SUPPORTS)
    @WebMethod
    public ProcessInstance createSubProcessInstance(ProcessDefinition processDefinitionGot, Calendar calProcessStartTimeGot, Calendar calProcessEndTimeGot, Token parentTokenGot) {

        // Created with calculateCPM 0, so the CPM calculation runs asynchronously. The name is
        // built from the parent instance's name with a fixed prefix. No parameter string is
        // passed.
        ProcessInstance processInstance = createNewProcessInstance(processDefinitionGot.getId(), calProcessStartTimeGot, calProcessEndTimeGot, "Sub-Process von: " + parentTokenGot.getProcessInstance().getName(), null, 0);

        // The permissions are built from the parent instance's definition, not from
        // processDefinitionGot. Users who could see the parent therefore become participants and
        // starters of the sub-instance.
        createContextRolePermissions(parentTokenGot.getProcessInstance().getProcessDefinition(), processInstance);

        /* Setting of BPM - Specific properties */
        processInstance.setSuperProcessToken(parentTokenGot);

        // Links both directions. The parent token points to the new instance, and the parent
        // instance lists it among its cascade instances.
        parentTokenGot.setSubProcessInstance(processInstance);
        processInstance.setSuperProcessToken(parentTokenGot);
        parentTokenGot.getProcessInstance().addCascadeProcessInstance(processInstance);

        /* set index values */
        ProcessVariableIndex index = processInstance.getProcessVariableIndex();
        // All 20 field/value pairs of the parent's variable index are copied one by one. The
        // sub-instance then shows the same index columns in lists and exports.
        ProcessVariableIndex superIndex = parentTokenGot.getProcessInstance().getProcessVariableIndex();
        index.setField1(superIndex.getField1());
        index.setField2(superIndex.getField2());
        index.setField3(superIndex.getField3());
        index.setField4(superIndex.getField4());
        index.setField5(superIndex.getField5());
        index.setField6(superIndex.getField6());
        index.setField7(superIndex.getField7());
        index.setField8(superIndex.getField8());
        index.setField9(superIndex.getField9());
        index.setField10(superIndex.getField10());
        index.setField11(superIndex.getField11());
        index.setField12(superIndex.getField12());
        index.setField13(superIndex.getField13());
        index.setField14(superIndex.getField14());
        index.setField15(superIndex.getField15());
        index.setField16(superIndex.getField16());
        index.setField17(superIndex.getField17());
        index.setField18(superIndex.getField18());
        index.setField19(superIndex.getField19());
        index.setField20(superIndex.getField20());

        index.setValue1(superIndex.getValue1());
        index.setValue2(superIndex.getValue2());
        index.setValue3(superIndex.getValue3());
        index.setValue4(superIndex.getValue4());
        index.setValue5(superIndex.getValue5());
        index.setValue6(superIndex.getValue6());
        index.setValue7(superIndex.getValue7());
        index.setValue8(superIndex.getValue8());
        index.setValue9(superIndex.getValue9());
        index.setValue10(superIndex.getValue10());
        index.setValue11(superIndex.getValue11());
        index.setValue12(superIndex.getValue12());
        index.setValue13(superIndex.getValue13());
        index.setValue14(superIndex.getValue14());
        index.setValue15(superIndex.getValue15());
        index.setValue16(superIndex.getValue16());
        index.setValue17(superIndex.getValue17());
        index.setValue18(superIndex.getValue18());
        index.setValue19(superIndex.getValue19());
        index.setValue20(superIndex.getValue20());

        // Runs last, after the sub-instance's own swimlane instances exist, so that they can be
        // overwritten with the parent's actors.
        inheritSwimlaneInstances(parentTokenGot.getProcessInstance(), processInstance);
        return processInstance;
    }

    /**
     * This method initiates the inheritance of swimlanes to a sub-process.
     *
     * @param piSuper ProcessInstance of the main process.
     * @param piSub ProcessInstance of the sub-process.
     */
    private void inheritSwimlaneInstances(ProcessInstance piSuper, ProcessInstance piSub) {
        System.out.println("MAIN: " + piSuper.getName() + " / SUB: " + piSub.getName());
        // Returns early when the sub-instance has no swimlane map.
        if (piSub.getTaskMgmtInstance().getSwimlaneInstances() == null) {
            return;
        }
        SwimlaneInstance siSuper = null;
        // Swimlanes are matched by name. A sub swimlane with no same-named swimlane in the parent
        // keeps its own assignment. A matching one takes the parent's actor and pooled actor, but
        // only where the parent has a non-null value.
        for (SwimlaneInstance siSub : piSub.getTaskMgmtInstance().getSwimlaneInstances().values()) {
            siSuper = piSuper.getTaskMgmtInstance().getSwimlaneInstance(siSub.getName());
            if (siSuper == null) {
                continue;
            }
            if (siSuper.getActor() != null) {
                siSub.setActor(siSuper.getActor());
            }
            if (siSuper.getPooledActor() != null) {
                siSub.setPooledActor(siSuper.getPooledActor());
            }
            siSub.getActor();
            // Merged so that the changed actors are written back for the sub swimlane instance.
            entityManager.merge(siSub);
        }
    }

    /**
     * Creates a new process instance via {@link #createSimpleProcessInstance}
     * and signals its root token to start it.
     *
     * @param processDefinitionIDGot id of the process definition
     * @param calProcessStartTimeGot planned start time
     * @param calProcessEndTimeGot timestamp that serves as deadline
     * @param strNameGot name of the process instance
     * @param strParameterGot parameter string passed on to the instance creation
     * @return the started process instance
     */
    @Override
    @Interceptors(value = BPMPropertyInterceptor.class)
    @WebMethod
    public ProcessInstance createSimpleProcessInstanceWithStart(
            @ContextParameter(Class = ProcessDefinition.class) Long processDefinitionIDGot,
            Calendar calProcessStartTimeGot, Calendar calProcessEndTimeGot, String strNameGot, String strParameterGot) {

        ProcessInstance processInstance = null;

        // Goes through self, so the contextual "starter" role check and the interceptors of
        // createSimpleProcessInstance apply before the instance exists. The root token is
        // signalled only after that call returns.
        processInstance = self.createSimpleProcessInstance(processDefinitionIDGot, calProcessStartTimeGot, calProcessEndTimeGot, strNameGot, strParameterGot);

        // Moves the new instance out of its start state, using the default leaving transition.
        processInstance.getRootToken().signal(jbpmContext);

        return processInstance;
    }

    @Override
    @ContextualRolesAllowed(
            @ContextualRole(name = "starter", target = ProcessDefinition.class))
    @Interceptors(value = {BPMPropertyInterceptor.class, CommonContextualRoleInterceptor.class})
    @WebMethod
    public ProcessInstance createSimpleProcessInstance(
            @ContextParameter(Class = ProcessDefinition.class) Long processDefinitionIDGot,
            Calendar calProcessStartTimeGot, Calendar calProcessEndTimeGot, String strNameGot, String strParameterGot) {

        ProcessInstance processInstance = null;

        // calculateCPM 1 runs the CPM calculation synchronously, inside this call.
        processInstance = createNewProcessInstance(processDefinitionIDGot, calProcessStartTimeGot, calProcessEndTimeGot, strNameGot, strParameterGot, 1);

        return processInstance;
    }

    @Override
    @ContextualRolesAllowed(@ContextualRole(name = "starter", target = ProcessDefinition.class))
    @Interceptors(value = { BPMPropertyInterceptor.class, CommonContextualRoleInterceptor.class })
    @WebMethod
    public ProcessInstance createSimpleProcessInstanceWithoutCPM(
            @ContextParameter(Class=ProcessDefinition.class) Long processDefinitionIDGot, Calendar calProcessStartTimeGot,
            Calendar calProcessEndTimeGot, String strNameGot, String strParameterGot)
    {
        ProcessInstance processInstance = null;
        // calculateCPM -1 matches neither case of the switch in createNewProcessInstance, so no
        // CPM calculation is done.
        processInstance = createNewProcessInstance(processDefinitionIDGot, calProcessStartTimeGot, calProcessEndTimeGot,
                strNameGot, strParameterGot, -1);
        
        return processInstance;
    }
    
    @ContextualRolesAllowed(@ContextualRole(name = "starter", target = ProcessDefinition.class))
    private ProcessInstance createNewProcessInstance(@ContextParameter(Class=ProcessDefinition.class) Long processDefinitionIDGot,
            Calendar calProcessStartTimeGot, Calendar calProcessEndTimeGot, String strNameGot, String strParameterGot,
            int calculateCPM)
    {
        // Prefers the user bound to the engine context and falls back to the identity manager's
        // current user. A user without a client is refused with a LoomException.
        User user = jbpmContext.getUser();
        if (user == null)
            user = identityManager.getCurrentUser();
        Client client = user.getClient();
        Calendar calNow = Calendar.getInstance();

        if (client == null)
        {
            throw new LoomException("the current user: " + user.getName() + " has no client!");
        }

        // The engine actor id is the user's email address, so engine-side assignment and logging
        // see that address.
        jbpmContext.setActorId(user.getEmail());

        ProcessDefinition pd = entityManager.find(ProcessDefinition.class, processDefinitionIDGot);

        logger.info("user: " + user.getName() + " starts instance of def: " + pd.getName() + ", version: " + pd.getVersion()
                + ", deployed by: " + pd.getCreationUser().getName() + " on: "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(pd.getCreationTimeStamp().getTime()));

        // The ProcessInstance constructor sets up the engine runtime state, including the root
        // token. The folder is created next, so the instance has a parent folder before anything
        // is stored in it.
        ProcessInstance processInstance = new ProcessInstance(pd, jbpmContext);
        EntityHelper.createFolderForBasicEntity(processInstance, entityManager, logger);

        // The root token is placed on the definition's start state before anything is saved, which
        // is where the later signal leaves from.
        Node n = pd.getStartState();
        processInstance.getRootToken().setNode(n);


        // Default name: "<id> - Instance of <definition>" when an id is already assigned,
        // otherwise just "Instance of <definition>". A non-empty strNameGot replaces it below.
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

        // Saved before the node instances are created, because those, the CPM calculation and the
        // permissions all refer to the instance and its id.
        jbpmContext.save(processInstance);

        // create node instances
        Set<NodeInstance> nodeInstances = new TreeSet<NodeInstance>();
        // One NodeInstance per node of the definition. MilestoneNode nodes get a MilestoneInstance
        // subclass. Duration, critical flag and description are copied from the node, so later
        // scheduling reads the instance and not the definition.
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
            // An exact class comparison, so only a plain StartState becomes the start node and
            // gets realStart set to now. Subclasses of StartState do not match.
            if (StartState.class.equals(node.getClass()))
            {
                processInstance.setStartNode(nodeInstance);
                nodeInstance.setRealStart(calNow);

            }
            nodeInstances.add(nodeInstance);
        }

        processInstance.setNodeInstances(nodeInstances);
        // Swimlanes are created after the node instances and before CPM, so that assignment runs
        // with the instance fully set up.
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
        
        // Stores the id as a String process variable, which forms and expressions can read like
        // any other variable.
        processInstance.getContextInstance().setVariable("processInstanceId", processInstance.getId().toString());
        createContextRolePermissions(processInstance.getProcessDefinition(), processInstance);
        
        // create and merge process variables defined in smart forms
        FormXMLHelper.createProcessVariables(processInstance, user, client, entityManager);

        return processInstance;
    }

    // Parses the submitted instance fields and creates the instance through
    // createSimpleProcessInstance. It then merges the remaining fields and the form values, redoes
    // the swimlane assignment, adopts an optional temporary folder and an optional soft link, and
    // finally signals the root token. Parse and reflection failures are turned into a
    // LoomException marked INVALID_FORMAT and naming the field being parsed.
    @ContextualRolesAllowed(@ContextualRole(name = "starter", target = ProcessDefinition.class))
    @Interceptors(value = CommonContextualRoleInterceptor.class)
    private ProcessInstance createProcessInstanceTransactional(
            @ContextParameter(Class=ProcessDefinition.class) Long processDefinitionIDGot, WSEntity wsEntityProcessInstanceGot,
            WSEntity wsEntitySmartFormGot)
    {
        ProcessInstance processInstance = null;
        // The tmp_pi_folder property carries the id of a temporary folder that was filled before
        // the instance existed.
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
            // An empty or missing time leaves the Calendar null, so the instance gets no scheduled
            // start. If both the raw and the URL-decoded parse fail, the ParseException reaches
            // the outer catch, which names "process start time".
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

            // Same handling as for the start time. strPropertyName is updated first, so a parse
            // error names "process end time".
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
            

            // A direct Java call, not through self. It runs in this method's transaction, with no
            // interceptor of its own, and creates the instance with synchronous CPM.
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
            // A form cannot be merged without a start node instance, because the form values are
            // attached to its id.
            if (processInstance.getStartNode() == null) {
                throw new IllegalStateException("There is no start node for the selected process definition - " +
                		"process instance can't be created");
            }
            // The form entity is addressed by the start node instance id, and processInstanceId is
            // added so that mergeProcessVariable can find the owning instance.
            wsEntitySmartFormGot.setId(processInstance.getStartNode().getId());
            wsEntitySmartFormGot.addPropertie("processInstanceId", processInstance.getId() + "");
            EntityHelper.mergeProcessVariable(wsEntitySmartFormGot, sectionNodeMappingManager, entityManager, user);
            
    		// Swimlane assignment runs again here, after the form values are merged. Assignment
    		// handlers evaluated now see the submitted variables, which createSwimlaneInstances
    		// could not see.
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
            
            
            // A temporary folder that has been deleted in the meantime is ignored silently. An id
            // that is not a number raises NumberFormatException, which the catch below reports as
            // INVALID_FORMAT.
            if(StringUtils.isNotBlank(strFolderGot)){
            	Folder tmpFolder = entityManager.find(Folder.class, Long.valueOf(strFolderGot));
            	if(tmpFolder != null){
            		// copy the temporary folder into the process instance and use the copy as its parent folder
            		Long tmpFolderId = tmpFolder.getId();
            		// The copy replaces the instance's folder and takes the original folder's
            		// name. The temporary folder itself is left as it is.
            		tmpFolder = documentManager.copyFolder(tmpFolderId, processInstance.getId(), true);
            		Folder originalfolder = processInstance.getParentFolder();
            		tmpFolder.setName(originalfolder.getName());
            		processInstance.setParentFolder(tmpFolder);
            		
            		
            		 // the documentLogs are linked to the tmp folder, they should be linked to the process token
                    String queryStr = "select d from " + DocumentLog.class.getName() + " d where d.token.name = :nm"; 
                    // Document logs written while the files sat in the temporary folder carry a
                    // token whose name is that folder's id. They are moved to the instance's root
                    // token.
                    Query query = entityManager.createQuery(queryStr);
                    query.setParameter("nm", tmpFolderId + "");
                    List<DocumentLog> dlList = query.getResultList();
                    for (DocumentLog dl : dlList){
                    	dl.setToken(processInstance.getRootToken());
                    }
            	}
            }    
            //check if there is an INTERNAL_SOFT_LINK in the wsEntity:
            String softlinkStr = wsEntitySmartFormGot.getPropertyStringValue("INTERNAL_SOFT_LINK");
            // A numeric INTERNAL_SOFT_LINK value makes the referenced instance this one's super
            // instance. If the id does not exist, findProcessInstanceByID returns null and the
            // super instance is set to null.
            if (StringUtils.isNotBlank(softlinkStr))
            	processInstance.setSuperProcessInstance(findProcessInstanceByID(Long.valueOf(softlinkStr)));            
            // Pending inserts and updates are written before the signal, so the engine's actions
            // work against stored rows.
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

    // Looks up the definition only to get its name, then delegates by name. The instance is
    // therefore created from the latest startable version with that name, which may not be the
    // version whose id was passed. The events are initialized first, while the session is open,
    // because the definition is used after that.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Interceptors(value = BPMPropertyInterceptor.class)
    @WebMethod
    public ProcessInstance createProcessInstance(Long processDefinitionIDGot, WSEntity wsEntityProcessInstanceGot,
            WSEntity wsEntitySmartFormGot)
    {
    	ProcessDefinition pd = entityManager.find(ProcessDefinition.class, processDefinitionIDGot);
    	HibernateHelper.initProxy(pd.getEvents());
    	return createProcessInstanceByPDName(pd.getName(), wsEntityProcessInstanceGot, wsEntitySmartFormGot);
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
		// Overload that clones no documents.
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
    	// Overload with neither an archive flag nor documents to clone.
    	return createSoftLinkProcessInstance(mainProcessInstanceId, softLinkProcessDefinitionName, processInstanceEntity,
				processVariableEntity, null, null);
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @WebMethod(exclude = true)
    public ProcessInstance createSoftLinkProcessInstance(Long mainProcessInstanceId, String softLinkProcessDefinitionName,
			WSEntity processInstanceEntity, WSEntity processVariableEntity, Boolean archiveWithMainInstance,
			Set<Long> documentIdsToClone){
    	// Creates a soft-linked instance of the named definition whose variables point back to the
    	// main instance. Optionally it clones documents from the main instance's folder. A missing
    	// main instance raises GenericException.
    	ProcessInstance originalProcessInstance = entityManager.find(ProcessInstance.class, mainProcessInstanceId);
    	if (originalProcessInstance == null)
    		throw new GenericException("Main ProcessInstance not found! id: " + mainProcessInstanceId);
    	
    	if (processInstanceEntity == null)
    		processInstanceEntity = new WSEntity();

    	// Any soft-link markers the caller passed in are removed first, so the new instance links
    	// only to mainProcessInstanceId. The variable entity must not be null.
    	processVariableEntity.removeProperty("processInstanceId");
    	processVariableEntity.removeProperty("INTERNAL_SOFT_LINK");
    	processVariableEntity.removeProperty("INTERNAL_SOFT_LINK_ARCHIVATION");
    	
        processVariableEntity.addPropertie("INTERNAL_SOFT_LINK", mainProcessInstanceId.toString());
        // INTERNAL_SOFT_LINK_ARCHIVATION is written only when a flag was given. With null, the
        // instance gets no such variable.
        if (archiveWithMainInstance != null)
            processVariableEntity.addPropertie("INTERNAL_SOFT_LINK_ARCHIVATION", archiveWithMainInstance.toString());
        ProcessInstance softLinkProcessInstance = createProcessInstanceByPDName(softLinkProcessDefinitionName, 
        		processInstanceEntity, processVariableEntity);
        // Each document must sit directly in the main instance's parent folder; otherwise
        // GenericException is raised, listing both ids. Clones are moved into the new instance's
        // folder. A document whose clone fails is logged and skipped.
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
    	// Has REQUIRES_NEW itself, so a call through the bean proxy creates the instance in a
    	// separate transaction that commits on its own.
    	return createProcessInstanceByPDName(processDefinitionNameGot, wsEntityProcessInstanceGot, wsEntitySmartFormGot);
    }

    @Override
    @WebMethod
	public ProcessInstance createProcessInstanceByPDName(String processDefinitionNameGot, WSEntity wsEntityProcessInstanceGot,
			WSEntity wsEntitySmartFormGot) {
  
	// One-element array so the anonymous Work class, which can only capture effectively final
	// variables, can store the old isolation level for the finally block.
	int[] backup = new int[1];
	
    // On SQL Server only, the JDBC connection is switched to READ_UNCOMMITTED while the instance
    // is created. Every other database keeps its isolation level.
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
		try {
		// Only the latest startable version of the named definition is used. A null result is
		// reported as missing "starter" rights on that definition.
		ProcessDefinition latestStartable = processDefinitionManager.findLatestStartableProcessDefinitionByName(processDefinitionNameGot);
		if(latestStartable != null){
			pi = createProcessInstanceTransactional(latestStartable.getId(), wsEntityProcessInstanceGot,
					wsEntitySmartFormGot);

		    return pi;
		}else{
			String errMsg = "##Not enought rights - you need role 'starter' on latest '" + ProcessDefinition.class.getSimpleName()
	    	 + " (" + processDefinitionNameGot + ")'## msgInsufficentRights";
	    	throw new SecurityException(errMsg);
		}
		} finally {
		    // Restores the saved isolation level on every exit, including exceptions. On SQL
		    // Server this keeps the connection from going back to its pool at the lowered level.
		    if (HibernateHelper.getDBType(entityManager) == EDatabaseType.MSSQL) {
		    	Session session = (Session) entityManager.getDelegate();
				session.doWork(new Work() {
					@Override
					public void execute(Connection connection) throws SQLException {
						connection.setTransactionIsolation(backup[0]);
					}
				});
		    }
		}
	}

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
        // The task management instance is persisted before any swimlane instance that refers to
        // it.
        entityManager.persist(taskMgmtInstance);
        ExecutionContext executionContext = new ExecutionContext(processInstanceGot.getRootToken(), jbpmContext);
        // first : collect
        Map<Long,Identity> iMap = new HashMap<Long,Identity>();
        // One swimlane instance per swimlane of the definition. performAssignment fills its actor
        // or pooled actor using the swimlane's assignment delegation, in an execution context
        // built on the root token.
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
                // Actors and pooled actors are collected in a map keyed by identity id, so an
                // identity that appears in several swimlanes yields one participant permission.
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
        
        // Example: actors user 5 and group 9, where user 5 already holds a participant permission.
        // The map is then {5: null, 9: group}, so only group 9 gets a new permission. Client
        // identities never get one.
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

    // Non-archived permissions of the current client that have the given role on the given context
    // name and id. Both permission builders use it so they do not create duplicates.
    private List<ContextRolePermission> getExistingCRPsForRoleAndContext(String ctxRole, String ctxName, Long ctxId) {
        return entityManager.createQuery(
                "select crp from " + ContextRolePermission.class.getSimpleName()
                        + " crp where crp.client.id = :clientId " + "and crp.archive = :archive "
                        + "and crp.contextName = :ctxName " + "and crp.contextId = :ctxId " + "and crp.role = :role ")
                .setParameter("clientId", identityManager.getCurrentClient().getId())
                .setParameter("role", (ctxRole)).setParameter("ctxName", ctxName).setParameter("ctxId", ctxId)
                .setParameter("archive", false).getResultList();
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

        // sysdate() is passed through to the database, so "overdue" means scheduledEnd before the
        // database server's time. There is no client or permission filter.
        Query q = entityManager.createQuery("SELECT o from " + ProcessInstance.class.getName()
                + " o WHERE o.scheduledEnd < sysdate() AND o.processDefinition.name = :pdname");
        q.setParameter("pdname", strProcessDefinitionNameGot);
        return (List<ProcessInstance>) q.getResultList();

    }

    /**
     * Finds a process instances by id
     */
    @Override
    @Interceptors(BPMPropertyInterceptor.class)
    @WebMethod
    public ProcessInstance findProcessInstanceByID(Long processInstanceIDGot) {
        // Returns null, and does not throw, when the id does not exist. Several callers depend on
        // that.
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

        // QueryHelper builds the query with this bean as context and supplies the single result.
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

        // Access rule for the query: the caller must hold participant, team-manager, starter or
        // viewer on the instance, or owner on its definition. The aliases "o" and
        // "o.processDefinition" must match the aliases in the JPQL below.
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

        // contextualSubject is already reset at this point. Only the query built above carries the
        // access filter.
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
    	// Times each build step through PerformanceLogger. LogStart is not used afterwards.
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
        // The boolean flags are QueryHelper options. One of them depends on isCurrentSuperClient,
        // so a super client and an ordinary client get differently filtered queries.
        perflog.qLog("Query created");
        
        // finished to create the query, so reset the contextualsubject
        contextualSubject = null;

        processInstances = (List<ProcessInstance>) query.getResultList();

        perflog.log("PI query done");
        return processInstances;
    }
    
    @Override
    public List<ProcessInstanceDto> findProcessInstancesByProcessDefinitionNameExport(String pdName) {
    	// Builds DTOs directly in JPQL for export, limited to non-archived, non-deleted instances
    	// of the current client. This constructor form also carries countDocuments, unlike the
    	// other export queries.
    	StringBuilder strQuery =  new StringBuilder("select new org.jbpm.graph.dto.ProcessInstanceDto" +
    			"(pi.name, pi.processDefinition.name,pi.start,pi.end,pi.scheduledEnd,pi.creationUser.name,pi.creationUser.namefirst,pi.creationUser.namelast, pi.processVariableIndex.value1, pi.processVariableIndex.value2, pi.processVariableIndex.value3, pi.processVariableIndex.value4, pi.processVariableIndex.value5, pi.processVariableIndex.value6, pi.processVariableIndex.value7, pi.processVariableIndex.value8, pi.processVariableIndex.value9, pi.processVariableIndex.value10, pi.countBlogEntries, pi.countDocuments)" +
    			" from "
                + ProcessInstance.class.getName()
                + " pi WHERE pi.client = :cli AND pi.archive = false AND pi.deleted = false AND pi.processDefinition.name = :pdname");
    	
        // Appends the caller's sort order from the web service context before the query is built.
        strQuery=WsContextHelper.sorting(wsContext, strQuery, "pi");                
        Map<String,Object> params = new HashMap<String,Object>();        
        params.put("pdname", pdName);
        params.put("cli", identityManager.getCurrentClient());
        
        Query q = QueryHelper.createQuery(strQuery.toString(), params, this,false,false,false,false,false,false,false,null,"pi");
    	return (List<ProcessInstanceDto>)q.getResultList();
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
        // The user's own instances are those the user created or that were created by one of the
        // user's groups. Without groups, the OR clause is left out.
        List<Long> groupIds = EntityHelper.extractIdsAsList(groupsByUser);

        String strQuery = "select o from " + ProcessInstance.class.getName() + " o where (o.creationUser = :userID";

        // if the user is in at least one group => lets extend our where next clause
        if (groupIds.size() > 0) {
            // chunkINList splits the id list into several IN clauses, which keeps each clause
            // below database limits on list length.
            strQuery += " OR " + QueryHelper.chunkINList("(", ")", "o.creationGroup", groupIds);
        }
        strQuery += ")";

        // if we have a property, which indicates, that we should only return processinstances of the main process
        // we add this condition
        if (DefaultConfiguration.getPropertyValue("my-instances-mainprocess-only").equalsIgnoreCase("true")) {
            // When my-instances-mainprocess-only is "true", sub-instances linked by token or by
            // super instance are excluded.
            strQuery += " AND o.superProcessToken is null AND o.superProcessInstance is null";
        }

        Map<String,Object> queryParameter = new HashMap<String,Object>();
        // creationUser is compared with the Identity entity loaded from userIDGot, not with the
        // raw id.
        queryParameter.put("userID", entityManager.find(Identity.class, userIDGot));

        // prepare explicit prosso-rights
        contextualSubject = new ContextualSubject(identityManager.getCurrentUser());
        // Unlike the other list queries, "viewer" is not accepted here. Read access needs
        // participant, team-manager or starter on the instance, or owner on the definition.
        contextualSubject.add(new ContextualSubjectItem(ProcessInstance.class, "o", Arrays.asList(new String[] {
                "participant", "team-manager", "starter" })));
        contextualSubject.add(new ContextualSubjectItem(ProcessDefinition.class, "o.processDefinition", Arrays
                .asList(new String[] { "owner" })));

        Query query = QueryHelper.createQuery(strQuery, queryParameter, this);

        // finished to create the query, so reset the contextualsubject
        contextualSubject = null;

        return (List<ProcessInstance>) query.getResultList();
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
        return null;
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
        return null;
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
        // Removes a trailing " (L:…" part before comparing. For example, "Review (L:2)" is
        // searched as "Review". Names are compared case-insensitively, and the search goes depth
        // first through the child tokens.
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

        // Tree used as the response of the signal methods. Each token becomes a node named after
        // its current node, and only tokens without children list the transitions they could leave
        // by.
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
        // Reads the instance through TemporaryJBPMManager and not through the entity manager here.
        ProcessInstance bean = temporaryJBPMManager.getProcessInstance(processInstanceIDGot);

        return bean.getRootToken();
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

        // A null or 0 transition id means the token takes its node's default leaving transition.
        // Any other id is loaded and taken explicitly.
        if (transitionIDGot == null || transitionIDGot == 0) {
            token.signal(jbpmContext);
        } else {
            Transition transition = entityManager.find(Transition.class, transitionIDGot);
            token.signal(transition, jbpmContext);
        }

        ProcessInstance processInstance = token.getProcessInstance();
        // The tree is built from the root token after the signal, so it shows where the execution
        // stopped.
        pathOfExecution = getTokenRekursive(processInstance.getRootToken());

        return pathOfExecution;
    }

    @Override
    @WebMethod    
    public String setProcessVariableAndSignalProcessInstanceByTransitionName(Long processInstanceIDGot, String strVariableNameGot, String strDecision, String strNodeNameGot, String transitionNameGot) {
        // Delegates with the current user, who will be assigned to the open tasks at the node when
        // a transition name is given.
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
        
        // REQUIRES_NEW, so every call through a proxy signals in its own transaction. The timer
        // and mail methods rely on this.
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
        
        // The variable is set after the signal, so actions run during the signal still see the old
        // value.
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
        
        // The variable is set before the signal, so decisions and actions reached by this signal
        // already see the new value.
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
        // Returns null without signalling when no token waits at the node. An ended or archived
        // instance raises LoomException, whose text can be replaced through
        // signal-failed-pi-ended-response.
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
		// Returns a user-facing message rather than throwing. Missing and archived instances give
		// configurable texts, and an ended instance is not checked here.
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
		
		// token is null when no token waits at that node. The dereference below then throws
		// NullPointerException, which the catch treats as an instance that was already answered.
		Token token = getTokenForNode(processInstance.getRootToken(),strNodeNameGot);		

		logger.warn("setProcessVariableAndSignalProcessInstanceByTransitionName setting " + strVariableNameGot + " to " + strDecision + " on token " + processInstance.getRootToken().getId());
		ContextInstance context = processInstance.getContextInstance();
		// The decision is stored before the signal, so a decision node reached by it can read the
		// variable.
		context.setVariable(strVariableNameGot, strDecision);
		
		// Names for property lookup. Node "Approve Order" becomes "approve_order", definition
		// "Leave Request" becomes "leave-request", and the most specific failure key becomes
		// signal-failed-response-leave-request-approve_order.
		String cleanNodeName = strNodeNameGot.toLowerCase().replaceAll("[^A-Za-z0-9]", "_");
		String cleanDefinitionName = processInstance.getProcessDefinition().getName().toLowerCase().replaceAll("[^A-Za-z0-9]", "-");		
		try {
			if (transitionNameGot != null && !transitionNameGot.equalsIgnoreCase("")) {				
				Query query = entityManager.createQuery("select tr from " + Transition.class.getName() + " as tr where tr.name = :name and tr.from = :fromnode");
				query.setParameter("fromnode", token.getNode());
				query.setParameter("name", transitionNameGot);
				// The transition must leave the token's current node and have exactly this name.
				// getSingleResult throws NoResultException when none matches.
				Transition singleTransition =  (Transition) query.getSingleResult();
				TaskManager taskManager = SessionBeanHelper.getManagerBean(jbpmContext.getCurrentSessionBean(), TaskManager.class);
				//Hier bei der Transition aus allen Tasks und Swimlane - Instances die Assignments suchen
				Set<NodeInstance> nodes = singleTransition.getFrom().getNodeInstances();
				logger.info("Setting " + userForTaskAssignment + " on tasks");
				// Before leaving the node, every open task of the node instances of the
				// transition's source node is given to userForTaskAssignment without mail. So is
				// its swimlane instance, passing false instead of true.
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
						
			// Failure text fallback: first the property for definition and node, then for the
			// definition, then the generic property, then a built-in default. Placeholders are
			// then replaced from the instance's variables.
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
		
		// The success text can use ${nodeInstance}, which holds the cleaned node name.
		Map<String, String> executionVariables = VariablesHelper.fillVariablesMap(processInstance);
		executionVariables.put("${nodeInstance}", cleanNodeName);
		
		// Reads the success text by a path of keys: signal-succeed-response, then the definition,
		// then the node.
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
		// STRINGVALUE_ is a column name inside JPQL. Exactly one variable instance may match,
		// because getSingleResult throws if there are none or several. The token owning that
		// variable is the one signalled.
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
		// Signals at the node where the root token currently is, then returns the node the root
		// token has moved to.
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

		// Ended and archived instances are refused above with LoomException. A node name with no
		// waiting token leaves token null.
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
		// "Active" means the end is null. Archived instances are included; the next method leaves
		// them out.
		Client client = identityManager.getCurrentClient();	
		Map<String, Object> queryParameters = new HashMap<String, Object>();
		queryParameters.put("pdName", strProcessDefinitionNameGot);
		queryParameters.put("clientGot", client);
		Query query = QueryHelper.createQuery("select o from " + ProcessInstance.class.getName() + " o where o.end is null AND o.processDefinition.name = :pdName and o.client = :clientGot", queryParameters, this);
		return (List<ProcessInstance>)query.getResultList();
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
		return (List<ProcessInstance>)query.getResultList();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	@WebMethod
	public List<Node> getPredecessorsByNodeID(Long loomNodeIDGot) {
		// Fork and Join nodes are looked through. Example: for A → Fork → B, the predecessors of B
		// are [A], because the fork is replaced by its own predecessors through recursion.
		ArrayList<Node> predecessors = new ArrayList<Node>();
		Node node = entityManager.find(Node.class, loomNodeIDGot);
		if(node != null) {
			Iterator arrivingTransitions = node.getArrivingTransitions().iterator();

			while(arrivingTransitions.hasNext()) {
				Node nextNode = ((Transition)arrivingTransitions.next()).getFrom();
				Fork fork = null;
				Join join = null;
				try {
					fork = entityManager.find(Fork.class, nextNode.getId());
				} catch(EntityNotFoundException e) {
					logger.warn("kein fork-node");
				}

				try {
					join = entityManager.find(Join.class, nextNode.getId());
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
		// Mirror of getPredecessorsByNodeID. For A → Join → C, the successors of A are [C].
		ArrayList<Node> successors = new ArrayList<Node>();
		Node node = entityManager.find(Node.class, loomNodeIDGot);
		if(node != null) {
			Iterator leavingTransitions = node.getLeavingTransitions().iterator();

			while(leavingTransitions.hasNext()) {
				Node nextNode = ((Transition)leavingTransitions.next()).getTo();
				Fork fork = null;
				Join join = null;
				try {
					fork = entityManager.find(Fork.class, nextNode.getId());
				} catch(EntityNotFoundException e) {
					logger.warn("kein fork-node");
				}

				try {
					join = entityManager.find(Join.class, nextNode.getId());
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
		// Gives the creation user and creation group a participant permission, unless one already
		// exists, and always a starter permission. Client identities are not made participants.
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
		// Collects users from four sources: task actors, members of task pooled groups, swimlane
		// actors and members of swimlane pooled groups. A set merges users found more than once,
		// as far as User equality allows.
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
		// Runs the CPM calculation synchronously for the instance.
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
		// Escalation levels: 0 when the instance has ended, 3 when any unfinished node instance is
		// past calSEZ, 2 when none is but one is past calSAZ, 1 otherwise. Example: two open
		// nodes, one past calSAZ only, give 2. The update timestamp is set in every case.
		ProcessInstance processInstanceGot = entityManager.find(ProcessInstance.class, processInstanceIDGot);
		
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
		// If parsing fails, the error is logged and calStart keeps the current time, so the next
		// escalation time becomes now.
		ProcessInstance processInstance = entityManager.find(ProcessInstance.class, processInstanceId);
		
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
		// Export of archived, non-deleted instances of the current client, with the same access
		// rule as the list queries plus the archiving user's names in each DTO.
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
        return q.getResultList();
	}

    @Override
    @WebMethod
    @Interceptors(SortingInterceptor.class)
    public List<ProcessInstance> getMyArchivedInstances() {
        // The query names only the client. The QueryHelper flags decide which further conditions
        // apply, and the elapsed time is logged at debug level.
        long start = System.currentTimeMillis();
        String instanceQuery = "SELECT pi FROM " + ProcessInstance.class.getName()
                + " pi WHERE pi.client = :QueryHelperClient";
        Map<String, Object> queryParameter = new HashMap<>();
        queryParameter.put("QueryHelperClient", identityManager.getCurrentClient());
        // handle the contextual subject to use ACL for processinstances and
        // processdefinitions
        contextualSubject = new ContextualSubject(identityManager.getCurrentUser());
        contextualSubject.add(new ContextualSubjectItem(ProcessInstance.class, "pi", Arrays.asList(new String[] {
                "participant", "team-manager", "starter", "viewer"})));
        contextualSubject.add(new ContextualSubjectItem(ProcessDefinition.class, "pi.processDefinition", Arrays
                .asList(new String[] {"owner"})));
        // create the query by using the ejbql helper
        Query q = QueryHelper.createQuery(instanceQuery, queryParameter, this, true, true, true, false, false, false,
                false);
        contextualSubject = null;
        List<ProcessInstance> result = q.getResultList();
        logger.debug("Archived query tooks: " + (System.currentTimeMillis() - start));
        return result;
    }

    @Override
    @WebMethod
    public void handleProcessVariables(WSEntity variables, Long processInstanceIdGot) {
        ProcessInstance processInstanceGot = entityManager.find(ProcessInstance.class, processInstanceIdGot);
        // Each property of the entity is handled as one process variable, by name and value.
        for (WSEntityProperty property : variables.getProperties()) {
            handleProcessVariable(property.getValue(), property.getName(), processInstanceGot);
        }
    }

    @Override
    @WebMethod
    public void handleProcessVariable(String strValue, String strPropertyName, ProcessInstance processInstance) {
        EntityHelper.handleProcessVariable(strValue, strPropertyName, processInstance, entityManager);
    }

    @Override
    @WebMethod
    public void addProcessVariableIndex(String strIndex, String strName, String strValue, Long iProcessInstanceID) {
        ProcessInstance instance = entityManager.find(ProcessInstance.class, iProcessInstanceID);
        ProcessVariableIndex index = instance.getProcessVariableIndex();
        // An instance without an index gets a new one, named after the instance. FormXMLHelper
        // decides which index slot strIndex refers to.
        if (index == null)
            index = EntityHelper.createBasicEntity(ProcessVariableIndex.class, instance.getName(), identityManager,
                    logger);
        FormXMLHelper.handleIndexField(index, strIndex, strName, strValue);
        index.setProcessInstance(instance);
        instance.setProcessVariableIndex(index);
        entityManager.merge(instance);
    }

    @Override
    @WebMethod
    public void createProcessInstancesByHandler(String strHandlerClassGot, String strParameterGot) {
        try {
            // The class is loaded without being initialized and must be a
            // CreateProcessInstanceHandler; otherwise asSubclass throws ClassCastException. It
            // needs an accessible no-argument constructor. Every failure is wrapped in
            // LoomException. The handler receives this bean, not the proxy.
            Class<? extends CreateProcessInstanceHandler> handlerClass = Class.forName(strHandlerClassGot, false,
                    ProcessInstanceManagerImpl.class.getClassLoader()).asSubclass(CreateProcessInstanceHandler.class);
            CreateProcessInstanceHandler handler = handlerClass.newInstance();
            handler.create(this, strParameterGot);
        } catch (ClassNotFoundException e) {
            throw new LoomException(e);
        } catch (InstantiationException e) {
            throw new LoomException(e);
        } catch (IllegalAccessException e) {
            throw new LoomException(e);
        } catch (Exception e) {
            throw new LoomException(e);
        }
    }

    @Override
    @WebMethod
    public ProcessInstance getSubProcessByNodeInstanceId(Long nodeInstanceIDGot) {
        // The node instance's id is concatenated into the query text.
        return (ProcessInstance) QueryHelper.performeSimpleQuerySingleResult("SELECT o.subProcessInstance FROM "
                + Token.class.getName() + " o WHERE o.nodeInstance.id = " + nodeInstanceIDGot, entityManager);
    }

    @Override
    @WebMethod
    public List<NodeInstance> getSoftLinkedSubprocessesNodeInstances(Long id) {
        // Soft-linked sub-instances are found through their String variable INTERNAL_SOFT_LINK,
        // which holds the main instance's id as text. Archived ones and other clients' ones are
        // left out.
        String query = "SELECT o.processInstance.nodeInstances FROM " + StringInstance.class.getName()
                + " o WHERE o.value = :id " + "AND o.name = :processvariable "
                + "AND o.processInstance.archive = false AND o.processInstance.client = :client";
        Query q = entityManager.createQuery(query);
        q.setParameter("processvariable", "INTERNAL_SOFT_LINK");
        q.setParameter("id", id.toString());
        q.setParameter("client", identityManager.getCurrentClient());

        return QueryHelper.getResultList(q);
    }

    @Override
    @WebMethod
    public ProcessInstance findMainProcess(Long id) {
        // Parent lookup order: the super token's instance, then the super instance, then the
        // stored soft-link variable. When the soft link is used, the found instance is also set as
        // superProcessInstance.
        ProcessInstance processInstance = findProcessInstanceByID(id);
        if (processInstance == null)
            return null;
        if (processInstance.getSuperProcessToken() != null)
            return processInstance.getSuperProcessToken().getProcessInstance();
        if (processInstance.getSuperProcessInstance() != null)
            return processInstance.getSuperProcessInstance();

        Long sl = processVariableManager.getInternalSoftlink(id);
        if (sl != null) {
            processInstance.setSuperProcessInstance(findProcessInstanceByID(sl));
            return processInstance.getSuperProcessInstance();
        }
        return null;
    }

    @Override
    @WebMethod
    public List<ProcessInstance> getSoftLinkedSubprocesses(Long id) {
        return getSoftLinkedSubprocessesHandleArchive(id, false);
    }

    @Override
    @WebMethod
    public List<ProcessInstance> getSoftLinkedSubprocessesHandleArchive(Long id, boolean showArchive) {
        // LIKE with the plain id text and no wildcard works like an equality test. Archived
        // soft-linked instances are added only when showArchive is true.
        String query = "SELECT o.processInstance FROM " + StringInstance.class.getName() + " o "
                + "WHERE o.value like :id " + "AND o.name = :processvariable "
                + "AND o.processInstance.client = :client";

        if (!showArchive)
            query += " AND o.processInstance.archive = false";

        Query q = entityManager.createQuery(query);
        q.setParameter("processvariable", "INTERNAL_SOFT_LINK");
        q.setParameter("id", id.toString());
        q.setParameter("client", identityManager.getCurrentClient());

        return QueryHelper.getResultList(q);
    }

    @Override
    @WebMethod(exclude = true)
    public List<ProcessInstance> getSubProcessInstances(ProcessInstance processInstance) {
        return getSubProcessInstances(processInstance, false);
    }

    @Override
    @WebMethod(exclude = true)
    public List<ProcessInstance> getArchivedSubProcessInstances(ProcessInstance processInstance) {
        return getSubProcessInstances(processInstance, true);
    }

    private List<ProcessInstance> getSubProcessInstances(ProcessInstance processInstance, boolean archived) {
        // Hard sub-instances are matched through their super token with the given archive flag.
        // Soft-linked ones come from getSoftLinkedSubprocesses, which leaves archived instances
        // out whatever archived is.
        String strQuery = "SELECT pi FROM " + ProcessInstance.class.getName() + " pi "
                + " WHERE pi.superProcessToken.processInstance = :processInstance " + " AND pi.archive = " + archived
                + " AND pi.client = :client";
        Query query = entityManager.createQuery(strQuery).setParameter("processInstance", processInstance)
                .setParameter("client", processInstance.getClient());
        List<ProcessInstance> resultList = QueryHelper.getResultList(query);
        resultList.addAll(getSoftLinkedSubprocesses(processInstance.getId()));
        return resultList;
    }

    @Override
    @WebMethod(exclude = true)
    public void signalByMail(String piIdRegex, String nodeNameRegex, String filterRegex, String email, String password,
            Integer port, String host) {
        signalByMailWithLimit(piIdRegex, nodeNameRegex, filterRegex, email, password, port, host, defaultLimit);
    }

    @Override
    @WebMethod(exclude = true)
    public void signalByMailWithLimitAndMoveMessage(String piIdRegex, String nodeNameRegex, String filterRegex,
            String email, String password, Integer port, String host, int limit, String moveFolder) {
        // Reads the unread mails of the inbox, finds an instance id and a node name in each and
        // signals those instances. Successfully signalled mails are then marked read and moved to
        // moveFolder if one is given. Errors are logged, never thrown. limit is only logged.
        Map<Long, String> signalMap = new HashMap<>();
        Map<Long, Message> messageMap = new HashMap<>();
        Set<Message> readMessages = new HashSet<>();
        logger.info("Checking " + email + " for unread messages.");
        MailUtils mailUtils = new MailUtils(email, password, port, host, identityManager.getCurrentClient());

        boolean foundMails = false;
        try {
            mailUtils.connect();
            mailUtils.openFolder("Inbox");
            int unreadMessages = mailUtils.getUnreadMessageCount();
            logger.warn("Unread messages = " + unreadMessages);
            if (unreadMessages > 0)
                foundMails = true;
            Message[] messages = mailUtils.getUnreadMessages();
            // Reading the content can mark a mail as seen, so the flag is cleared again. Only the
            // mails whose instance was signalled are marked read later.
            for (Message message : messages) {
                String sId = null;
                String nName = null;
                String subj = mailUtils.getSubject(message);
                String cont = mailUtils.getContent(message);
                // set message to unread
                message.setFlag(Flags.Flag.SEEN, false);
                logger.debug("Subject" + subj);
                logger.debug("Content" + cont);
                // The id is looked for in the subject first, then in the content. The node name is
                // searched only when an id was found.
                sId = findValueByPattern(subj, piIdRegex);
                // try in content
                if (sId == null)
                    sId = findValueByPattern(cont, piIdRegex);
                if (sId != null) {
                    // wir haben eine id also muss ein node Name gesucht
                    // werden
                    nName = findValueByPattern(subj, nodeNameRegex);
                    // not in subject? try in content
                    if (nName == null)
                        nName = findValueByPattern(cont, nodeNameRegex);
                } else {
                    logger.debug("No matches for PI ID pattern: " + piIdRegex + " in " + subj);
                }
                // wenn kein Node Name gefunden wurde wird als
                // Default der
                // Wert genommen
                if (nName == null)
                    nName = nodeNameRegex;
                // nur wenn der Node Name gefunden wurde und der
                // Pattern stimmt
                // wird signalisiert
                if (nName != null) {
                    // When nodeNameRegex matches nothing, the regex text itself is used as the
                    // node name. A filterRegex, when given, must match the subject or the content
                    // before the mail is used.
                    if (filterRegex == null
                            || ((findValueByPattern(subj, filterRegex) != null) || (findValueByPattern(cont,
                                    filterRegex) != null))) {
                        try {
                            logger.warn("Found following values: ID: " + sId + " NodeName: " + nName);
                            // The map is keyed by instance id, so a later mail for the same
                            // instance replaces the earlier node name and message.
                            long lId = Long.parseLong(sId);
                            signalMap.put(lId, nName);
                            messageMap.put(lId, message);
                        } catch (NumberFormatException e) {
                            logger.warn("Can't parse Long" + sId);
                        }
                    }
                }
            }
            for (Long piId : signalMap.keySet()) {
                int messagesRead = 0;
                try {
                    // The signal goes through a bean looked up in JNDI with the current
                    // client/user name and password, so signalProcessInstance runs REQUIRES_NEW,
                    // with full interception, once per instance.
                    JbpmContext jbpmcontext = SessionBeanHelper.getManagerBean(this, JbpmContext.class);
                    String nodeName = signalMap.get(piId);
                    String mandantAndUser = jbpmcontext.getCurrentClient().getName() + "/" + jbpmcontext.getUser().getName();
                    String pass = jbpmcontext.getUser().getPassword();
                    ProcessInstanceManager newProcessInstanceManager = JNDIHelper.<ProcessInstanceManager> getJNDIObject(ProcessInstanceManager.class, JNDIHelper.getJNDIContext(mandantAndUser, pass));
                    newProcessInstanceManager.signalProcessInstance(piId, nodeName, null);
                    readMessages.add(messageMap.get(piId));
                    logger.info("Signaling instance " + piId);
                    messagesRead++;
                } catch (Exception e) {
                    logger.warn("Could not signal instance #" + piId);
                    messagesRead++;
                }
                logger.info("Ich bin bei Nachricht " + messagesRead + " Limit ist: " + limit + ".");
            }
        } catch (Exception e) {
            logger.warn("Fehler beim abarbeiten der Mails f\u00fcr " + email, e);
        } finally {
            // Mail flags are changed only when unread mails existed and at least one instance was
            // signalled. Folder and connection are closed on every path.
            if (foundMails && readMessages.size() > 0) {
                try {
                    mailUtils.setMessagesAsRead(readMessages.toArray(new Message[0]));
                } catch (MessagingException e) {
                    logger.warn("Error setting mail messages to read/deleted");
                }
                try {
                    if (StringUtils.isNotBlank(moveFolder)) {
                        mailUtils.moveMessagesToFolder(readMessages, moveFolder);
                    }
                } catch (MessagingException e) {
                    logger.warn("Error moving mails to Folder: " + moveFolder, e);
                }
            }
            try {
                mailUtils.closeFolder();
            } catch (Exception e) {
                logger.debug(e);
            }
            try {
                mailUtils.disconnect();
            } catch (Exception e) {
                logger.debug(e);
            }
        }
    }

    @Override
    @WebMethod(exclude = true)
    public void signalByMailWithLimit(String piIdRegex, String nodeNameRegex, String filterRegex, String email,
            String password, Integer port, String host, int limit) {
        // Like the move variant, but it stops after limit mails and signals by calling
        // signalProcessInstance on this bean directly. It does not reset the seen flag of mails it
        // reads.
        Map<Long, String> signalMap = new HashMap<>();
        Map<Long, Message> messageMap = new HashMap<>();
        Set<Message> readMessages = new HashSet<>();
        MailUtils mailUtils = new MailUtils(email, password, port, host, identityManager.getCurrentClient());
        try {
            mailUtils.connect();
            mailUtils.openFolder("Inbox");
            int unreadMessages = mailUtils.getUnreadMessageCount();
            logger.info("Unread messages = " + unreadMessages);
            Message[] messages = mailUtils.getUnreadMessages();
            int count = 0;
            for (Message message : messages) {
                if (count >= limit) {
                    logger.info("reached limit for mails - skipping the rest - limit was: " + limit);
                    break;
                }
                count++;
                String sId = null;
                String nName = null;
                String subj = mailUtils.getSubject(message);
                String cont = mailUtils.getContent(message);
                logger.info("Subject" + subj);
                logger.debug("Content" + cont);
                sId = findValueByPattern(subj, piIdRegex);
                // try in content
                if (sId == null)
                    sId = findValueByPattern(cont, piIdRegex);
                if (sId != null) {
                    // wir haben eine id also muss ein node Name gesucht
                    // werden
                    nName = findValueByPattern(subj, nodeNameRegex);
                    // not in subject? try in content
                    if (nName == null)
                        nName = findValueByPattern(cont, nodeNameRegex);
                } else {
                    logger.info("No matches for PI ID pattern: " + piIdRegex + " in " + subj);
                }
                // wenn kein Node Name gefunden wurde wird als
                // Default der
                // Wert genommen
                if (nName == null)
                    nName = nodeNameRegex;
                // nur wenn der Node Name gefunden wurde und der
                // Pattern stimmt
                // wird signalisiert
                if (nName != null) {
                    if (filterRegex == null
                            || ((findValueByPattern(subj, filterRegex) != null) || (findValueByPattern(cont,
                                    filterRegex) != null))) {
                        try {
                            logger.info("Found following values: ID: " + sId + " NodeName: " + nName
                                    + " to signal.");
                            long lId = Long.parseLong(sId);
                            signalMap.put(lId, nName);
                            messageMap.put(lId, message);
                        } catch (NumberFormatException e) {
                            logger.warn("Can't parse Long" + sId);
                        }
                    }
                }
                for (Long piId : signalMap.keySet()) {
                    try {
                        String nodeName = signalMap.get(piId);
                        signalProcessInstance(piId, nodeName, null);
                        readMessages.add(messageMap.get(piId));
                    } catch (Exception e) {
                        logger.warn("Could not signal instance #" + piId);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(e);
        } finally {
            try {
                // Marks as read only the mails whose instance was signalled. This runs even when
                // reading failed, in which case the set may be empty.
                mailUtils.setMessagesAsRead(readMessages.toArray(new Message[0]));
            } catch (MessagingException e) {
                logger.warn("Error setting mail messages to read/deleted");
            }
            try {
                mailUtils.closeFolder();
            } catch (Exception e) {
            }
            try {
                mailUtils.disconnect();
            } catch (Exception e) {
            }
        }
    }

    private String findValueByPattern(String subj, String piIdRegex) {
        // Returns capture group 1, or the whole match when the regex has no group.
        return findValueByPattern2(subj, piIdRegex, 1);
    }

    private String findValueByPattern2(String subj, String piIdRegex, int group) {
        String res = null;
        if (StringUtils.isNotBlank(subj) && StringUtils.isNotBlank(piIdRegex)) {
            Pattern pattern;
            // A regex ending in "?s" has that suffix removed and is compiled with DOTALL, so that
            // "." also matches line breaks in multi-line mail bodies. Example: "ID:(\d+)" on "Re:
            // ID:42" yields "42".
            if (piIdRegex.endsWith("?s")) {
                piIdRegex = piIdRegex.replace("?s", "");
                pattern = Pattern.compile(piIdRegex, Pattern.DOTALL);
            } else {
                pattern = Pattern.compile(piIdRegex);
            }
            Matcher matcher = pattern.matcher(subj);
            if (matcher.find()) {
                // if group 1 does not exist, fall back to the whole match
                try {
                    res = matcher.group(group);
                } catch (IndexOutOfBoundsException e) {
                    logger.debug("findValueByPattern2 text:>" + subj + "< and regex:>" + piIdRegex + "< and group: "
                            + group, e);
                    if (group == 1) {
                        try {
                            group--;
                            res = matcher.group(group);
                        } catch (IndexOutOfBoundsException e2) {
                            logger.info("findValueByPattern2 text:>" + subj + "< and regex:>" + piIdRegex
                                    + "< and group: " + group, e2);
                        }
                    }
                }
            }
        }
        return res;
    }

    @Override
    @WebMethod(exclude = true)
    public void signalProcessInstancesByProcessDefinitionAndNodeName(String pdName, String nodeName) {
        // Uses the configured default limit.
        signalProcessInstancesByProcessDefinitionAndNodeNameWithLimit(pdName, nodeName, defaultLimit);
    }

    @Override
    @WebMethod(exclude = true)
    public void signalProcessInstancesByProcessDefinitionAndNodeNameWithLimit(String pdName, String nodeName, int limit) {
        List<ProcessInstance> processInstances = findActiveNotArchivedProcessInstancesByProcessDefinitionName(pdName);
        long processInstanceId = 0;
        int count = 0;
        int succeed = 0;
        int failed = 0;
        for (int i = 0; i < processInstances.size(); i++) {
            processInstanceId = processInstances.get(i).getId();
            Token piToken = getTokenForNode(processInstances.get(i).getRootToken(), nodeName);
            // Only instances with a token waiting at nodeName are tried. count rises before the
            // attempt, so failed signals also count toward limit.
            if (!processInstances.get(i).hasEnded() && piToken != null && count < limit) {
                try {
                    // A new transactional bean is fetched for each instance, so every signal
                    // commits or fails on its own.
                    ProcessInstanceManager newProcessInstanceManager = getProcessInstanceManagerTransactional();
                    try {
                        logger.info("Signalling: " + processInstanceId + " by node " + nodeName);
                        count++;
                        newProcessInstanceManager.signalProcessInstance(processInstanceId, nodeName, 0l);
                        succeed++;
                    } catch (Exception e) {
                        failed++;
                        logger.warn("Could not signal instance #" + processInstanceId);
                    }
                } catch (NamingException e) {
                    logger.warn("unable to create ProcessInstanceManager for Transaction");
                }
            }
        }
        logger.info("Tried instances: " + count + " / Succeed Instances: " + succeed + " / Failed Instances: "
                + failed);
    }

	@WebMethod(exclude=true)
	@Override
	public void signalAllWaitStateByTimeFromVariable(String pdName, String variableIdentifier, String nodeIdentifier) {
		// Uses the configured default limit.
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
				// The part of the node name after the identifier picks a numbered variable.
				// Example: identifier "Wait" and node "Wait2" try the variable
				// "<variableIdentifier>2" first, then the plain variableIdentifier.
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

				// Each call is made on a bean looked up in JNDI with the current user's
				// credentials. count is checked per instance, so the node instances of one
				// instance are all tried before the limit check.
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

		// Signals through a new transactional bean only when shouldBeSignaled finds the time
		// reached. realEnd is then set on this bean's copy of the node instance.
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

	// Signals first and then sets varName, in one new transaction.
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

	// Sets varName first and then signals, in one new transaction, so the path taken can depend on
	// the new value.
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
		// The limit arrives as text and must parse as an integer. It counts successful signals
		// across all configuration instances.
		int limit = Integer.parseInt(limitGot);

		List<ProcessInstance> liConfigInstances = findActiveProcessInstancesByProcessDefinitionName(strProcessDefinitionNameConfig);
		logger.debug("Starting instances from Timer. Found " + liConfigInstances.size() +" of "+ strProcessDefinitionNameConfig);

		for(ProcessInstance processInstanceConfig : liConfigInstances){

			// Instances whose cycle is disabled, or marked deleted, are skipped. Both variables
			// must exist, because their toString is called.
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
				// The due date must match EntityHelper.simpleDateFormat. An instance whose date
				// does not parse is logged and skipped.
				String startTime=  processInstanceConfig.getContextInstance().getVariable(dueDate).toString();
				try {
					// simple date format yyyy-MM-dd'T'HH:mm:ssZ
					dateDue = EntityHelper.simpleDateFormat.parse(startTime);
				} catch (ParseException e) {
					logger.error(processInstanceConfig.getName() + "'s date can't be parsed with simple date format yyyy-MM-dd'T'HH:mm:ssZ" + " - no signal done! - value used: " + startTime );
					continue;
				}

				Calendar calendarDue = Calendar.getInstance();
				calendarDue.setTime(dateDue);

				String strTimeSubtractWeeks=  processInstanceConfig.getContextInstance().getVariable(fieldTimeSubtract).toString();
				logger.debug("Subtract "+strTimeSubtractWeeks+" weeks from "+dueDate+" field");
				// Example: with fieldTimeSubtract holding "1" and fieldTimeAdd holding "4", the
				// instance fires once now is past the due date minus one week. The new due date is
				// the old one plus four weeks, so the next run waits for that.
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
					// The node is signalled through the decision path, with the variable
					// "<node>.signaled" set to "true".
					setProcessVariableAndSignalProcessInstanceByTransitionName(piId, strNodeNameGot +".signaled", "true", strNodeNameGot, null);
					alreadySignaled++;

				}
			} catch (RuntimeException e){
				logger.error("Unexpected Error, skipping: " + processInstanceConfig.getName());
				logger.error("Cause: " + e.getMessage(), e);
			}
		}
	}

	// Looks up a fresh proxy of this bean in JNDI, authenticated as "<client>/<user>" with the
	// engine user's password. Calls on it go through the container, so their transaction
	// attributes and interceptors apply.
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

		// A variable reference such as "${dueDate}" is reduced to "dueDate" before the lookup.
		if(durationOrVariableName != null && durationOrVariableName.startsWith("${"))
			durationOrVariableName = durationOrVariableName.replaceAll("\\$|\\{|\\}", "");

		// Open node instances of the current client whose name starts with nodeIdentifier, in
		// running, non-archived instances, oldest start first.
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
			// With no duration or variable, every found node instance is signalled. Otherwise only
			// those whose time is reached.
			if (durationOrVariableName != null && !shouldBeSignaled(nodeInstance.getProcessInstance(), durationOrVariableName,nodeInstance.getName(), nodeInstance)) continue;
			logger.info("signalling "+nodeInstance.getName() + " id: "+nodeInstance.getId());
			try {
				// Goes through self, so each signal runs in its own transaction, and only signals
				// that really happen count toward limit.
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

		// Refuses, returning false, unless the node instance's token currently sits at that same
		// node instance. This keeps a stale node instance from moving a token that has already
		// gone on.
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

		// realEnd marks the node instance as finished, so the timer queries, which select realEnd
		// IS null, no longer pick it up.
		nodeInstance.setRealEnd(Calendar.getInstance());
		return true;
	}

	private boolean shouldBeSignaled(ProcessInstance instance, String durationOrVariableName, String waitStateName, NodeInstance nodeInst){

		try {
			// The argument is first tried as a variable name. The variable's value, or else the
			// argument itself, may be an absolute date or a duration.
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
					// The duration text comes from the node instance's description when there is
					// no variable value, otherwise from the variable, and from the argument itself
					// when both are missing. It is split at '-', '.', whitespace, '/' and '\'.
					splitDate = nodeInst.getDescription().replaceAll("\\-|\\.|\\s|\\/|\\\\", ";").split(";");
				}else if(nodeInst.getDescription() != null && nodeInst.getDescription().isEmpty() && strDateVariable != null){
					splitDate = strDateVariable.replaceAll("\\-|\\.|\\s|\\/|\\\\", ";").split(";");
				}else if(StringUtils.isBlank(nodeInst.getDescription()) && strDateVariable == null){
					splitDate = durationOrVariableName.replaceAll("\\-|\\.|\\s|\\/|\\\\", ";").split(";");
				}else if(StringUtils.isBlank(nodeInst.getDescription()) && strDateVariable != null){
					splitDate = strDateVariable.replaceAll("\\-|\\.|\\s|\\/|\\\\", ";").split(";");
				}
		
				Calendar waitStateEnter = Calendar.getInstance();
				// Durations are counted from the moment the token entered its current node.
				waitStateEnter.setTime(nodeInst.getToken().getNodeEnter());
				Calendar modWaitStateEnter = Calendar.getInstance();
				modWaitStateEnter.setTime(waitStateEnter.getTime());
				Calendar rightNow = Calendar.getInstance();
			
				try{
					if(splitDate!=null && splitDate.length != 0)
						for(String part : splitDate){
							// Checks run in this order: "min", "s", "y", "m", "d", "h". "30min"
							// therefore adds minutes, not months, and "2m" adds months. Example:
							// "1d 3h" adds one day and three hours. Any part that is not a number
							// after its unit is removed makes the method return false.
							if(part.contains("min")) modWaitStateEnter.add(Calendar.MINUTE, Integer.parseInt(part.replace("min", "")));
							else if(part.contains("s")) modWaitStateEnter.add(Calendar.SECOND, Integer.parseInt(part.replace("s", "")));
							else if(part.contains("y")) modWaitStateEnter.add(Calendar.YEAR, Integer.parseInt(part.replace("y", "")));
							else if(part.contains("m")) modWaitStateEnter.add(Calendar.MONTH, Integer.parseInt(part.replace("m", "")));
							else if(part.contains("d")) modWaitStateEnter.add(Calendar.DAY_OF_MONTH, Integer.parseInt(part.replace("d","")));
							else if(part.contains("h")) modWaitStateEnter.add(Calendar.HOUR_OF_DAY, Integer.parseInt(part.replace("h","")));
							else if(part.contains("in")) modWaitStateEnter.add(Calendar.MINUTE, Integer.parseInt(part.replace("in","")));
						}
				}catch(NumberFormatException e){
					return false;
				}
		
				// When no unit part changed the time and there are exactly three parts, they are
				// read as day, month and year. The date keeps the current time of day minus one
				// millisecond, so it counts as reached from that day on.
				if(modWaitStateEnter.equals(waitStateEnter) && splitDate.length == 3){ // case of date dd.mm.yyyy
					waitStateEnter.setTime(new Date((rightNow.getTime().getTime())-1));
					waitStateEnter.set(Integer.parseInt(splitDate[2]), Integer.parseInt(splitDate[1])-1, Integer.parseInt(splitDate[0]));
		
					if(rightNow.after(waitStateEnter))
						return true;
					else 
						return false;
				}else{
					// A duration counts only if it moved the entry time and the moved time has
					// passed.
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

		// For each open node instance whose name starts with nodeIdentifier, the instance is
		// signalled and then the variable is set, once the time is reached. The method returns as
		// soon as limit node instances were signalled.
		List<ProcessInstance> processInstances = findActiveNotArchivedProcessInstancesByProcessDefinitionName(pdName);

		int nodeInstanceCount = 0;

		for (ProcessInstance instance : processInstances) {

			List<NodeInstance> nodeInstances = getActiveNodeInstancesByIdentifier(nodeIdentifier, instance);

			// Strips a "${…}" wrapper the same way as signalProcessInstanceByNodeNameAndTime.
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
					// dates holds entries joined by '-', each DD.MM or DD.MM.YYYY. An entry
					// without a year takes the current year.
					String[] dateList = dates.split("-");
					Date now = Calendar.getInstance().getTime();
					new SimpleDateFormat("dd.MM.yyyy");
					String year = Integer.toString(now.getYear() + 1900);
					for (int i = 0; i < dateList.length; i++){
						
						List<String> dateParts = Arrays.asList(dateList[i].split("\\."));
						
						// Today's day and month are padded to two digits, so they compare as text
						// with entries such as "05". An entry matches only if day, month and year
						// all equal today's.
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
							
							// A matching entry is passed on as a full DD.MM.YYYY string, which
							// shouldBeSignaled reads as a date. Once a signal succeeds, setting i
							// to the length ends the loop over the entries.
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

		// Same selection as signalProcessInstanceInWaitStateAndSetProcessVariable, but the
		// variable is set before the signal.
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
		// Node instances of the instance that have started and not ended and whose name starts
		// with nodeIdentifier.
		Query query = entityManager.createQuery("SELECT ni FROM "+NodeInstance.class.getName()+" ni" + " WHERE ni.processInstance.id = :id"
				+ " AND ni.realStart IS NOT null "
				+ " AND ni.realEnd IS null"
				+ " AND ni.name like :identifier||'%'");
		query.setParameter("id", instance.getId());
		query.setParameter("identifier", nodeIdentifier);
		return query.getResultList();
	}

	@Override
	@WebMethod(exclude = true)
	public void signalByMailReply(String userName, String password, Integer port, String host, String moveFolder, String pDName, String nodeNameRegExp,
	        String signalSuccessMail, String processVariable, String leavingTransition, String reasonRegExp)
	{
		// Works through the unread replies to decision mails. Each reply is matched to an
		// instance, a sender user and a node. The chosen decision is written into processVariable
		// and the node is signalled. A reply text, from a process variable, a property or a
		// default, goes back to the sender. Successful mails are marked read and moved to
		// moveFolder; failed ones are moved to "errorMessages".
		Set<Message> readMessages = new HashSet<Message>();
		Set<Message> errorMessages = new HashSet<Message>();
		String listOfSignaledPI = ""; // ProcessInstances, die über das Mail-Benutzerkonto
																	// erreicht werden konnten.
		int countIgnoredMessages = 0; // unbearbeitete Mails
		String listOfErrorIDs = ""; // ProcessInstances, die über das Mail-Benutzerkonto
																// erreicht werden konnten. Mit Fehermeldung!
		logger.debug("SignalByMailReply: With Parameters: port: " + port + ", host: >" + host + "< Checking >" + userName
		        + "< for unread messages f\u00fcr PD:" + pDName + ". Moving succesfull messages to >" + moveFolder + "<.");
    	MailUtils mailUtils = new MailUtils(userName, password, port, host, identityManager.getCurrentClient());
		Message[] messages = null;
		boolean foundMails = false;
		try
		{

			mailUtils.connect();
			// The inbox name can be configured and falls back to "Inbox".
			String inboxName = DefaultConfiguration.getPropertyValue("inbox-name-signal-by-mail-reply");
			if (StringUtils.isBlank(inboxName))
			{
				inboxName = "Inbox";
			}
			mailUtils.openFolder(inboxName);
			int unreadMessages = mailUtils.getUnreadMessageCount();

			logger.debug("SignalByMailReply: Unread messages: " + unreadMessages);
			int countTrys = 0;
			if (unreadMessages > 0)
			{
				foundMails = true;
				// Get the unread messages from the mail server
				messages = mailUtils.getUnreadMessages();
				// Per-run cap from the same property as defaultLimit, read again here. If it
				// cannot be parsed, 5 is used.
				int imapLimit;
				try
				{
					imapLimit = Integer.parseInt(DefaultConfiguration.getPropertyValue("default-instance-handle-limit",
					        "5"));
				}
				catch (Exception e)
				{
					imapLimit = 5;
				}
				// The instance id is written as digits in parentheses between runs of dashes. For
				// example, "---(123)---" yields 123. The content is searched before the subject.
				String pIIdRegExp = "\\-+\\(([0-9]+)\\)\\-+";
				for (Message message : messages)
				{
					// Stops when handled mails, read plus failed, reach the cap, or after more
					// than ten times the cap in tries. Mails skipped by the definition check below
					// use continue and do not raise countTrys.
					if (readMessages.size() + errorMessages.size() == imapLimit || countTrys > imapLimit * 10)
					{
						logger.debug("SignalByMailReply ended by readMessages=" + readMessages.size() + " and trys=" + countTrys);
						break; // for(Message message : messages)
					}

					boolean sendMailResponse = true;
					String subj = mailUtils.getSubject(message);
					String cont = mailUtils.getContent(message);
					logger.debug("SignalByMailReply: Subject: >" + subj + "<");
					logger.debug("SignalByMailReply: Content: >" + cont + "<");

					// Wenn die Process-Instance ermittelbar ist, dann ist alles Ok.
					boolean pIFound = false;
					ProcessInstance processInstance = null;
					Long pIId = null;
					try
					{
						pIId = Long.parseLong(findValueByPattern2(cont, pIIdRegExp, 1));
					}
					catch (NumberFormatException e) {}
					if (null == pIId)
					{
						try
						{
							pIId = Long.parseLong(findValueByPattern2(subj, pIIdRegExp, 1));
						}
						catch (NumberFormatException e)
						{
							logger.debug("SignalByMailReply: No PI-ID found in " + cont);
						}
					}
					ContextInstance contextInstance = null;
					if (null != pIId)
					{
						processInstance = findProcessInstanceByID(pIId);
						if (null == processInstance)
						{
							pIFound = false;
						}
						else
						{
							contextInstance = processInstance.getContextInstance();
							pIFound = true;
						}
					}
					// Wenn die Absenderadresse falsch ist, wird eine Fehlermail losgeschickt
					String emailFrom = message.getFrom()[0].toString();
					emailFrom = trimEmail(emailFrom);
					String mailTextAntwort = "";
					Map<String, String> varMap = new CaseInsensitiveMap();
					varMap.put("${emailFrom}", emailFrom);
					NodeInstance nodeInstance = null;
					// A mail with no known instance gets no reply, is not put into either set, and
					// is reset to unread at the end.
					if (!pIFound)
					{
						logger.debug("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
						        + " Keine Prozessinstanz gefunden. subject: " + subj + " mailFrom: " + emailFrom + " ID=" + pIId);
						mailTextAntwort = findMailtextForVariable("found-no-processinstance-for-signal-by-mail-reply", contextInstance,
						        varMap, "Hallo " + emailFrom
						                + ",\n\nkeine zugeh\u00f6rige Prozessinstanz gefunden, bitte antworten Sie auf die automatisch versandte E-Mail.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
						sendMailResponse = false;
						countIgnoredMessages++;
					}
					else
					{
						// The sender must be a user of the current client with exactly that email
						// address. Otherwise the mail fails and gets the "no account" reply.
						User user = findUserByEmailAndClient(emailFrom, identityManager.getCurrentClient().getName());
						if (user == null)
						{
							varMap.putAll(VariablesHelper.fillVariablesMap(processInstance));
							errorMessages.add(message);
							logger.debug("SignalByMailReply: Fehler beim Abarbeiten der Mails f\u00fcr "
							        + userName
							        + " Ung\u00fcltige Absendeadresse. subject: "
							        + subj
							        + " mailFrom: "
							        + emailFrom);
							// For POP-style access, failed mails are flagged deleted here. With
							// IMAP they are moved to the error folder later instead.
							if (!mailUtils.getIsImap())
							{
								message.setFlag(Flags.Flag.DELETED, true);
							}
							if (listOfErrorIDs.length() > 0)
							{
								listOfErrorIDs += ",";
							}
							listOfErrorIDs += pIId;
							mailTextAntwort = findMailtextForVariable("no-tim-user-found-for-signal-by-mail-reply", contextInstance, varMap,
							        "Hallo " + emailFrom
							                + ",\n\nSie besitzen keinen T!M-Account und k\u00f6nnen deshalb keine T!M-Aufgaben erledigen.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
						}
						else
						{
							// Hier wird geprüft, das der passende Timer für die Instanz verwendet wird
							if (!processInstance.getProcessDefinition().getName().equals(pDName))
							{
								// Mails for instances of another definition belong to another
								// timer. They are left alone and are reset to unread at the end.
								sendMailResponse = false;
								logger.debug("SignalByMailreply Das war keine Nachricht f\u00fcr diesen Timer: Timer ist f\u00fcr PD: >" + pDName
								        + "< die Instanz ist von der PD: >" + processInstance.getProcessDefinition().getName() + "<");
								countIgnoredMessages++;
								continue; // for(Message message : messages)
							}

							// Ein Timer-Instanz für eine bestimmte PD besteht auf einem bestimmten Mail-Account auf einem
							// Host bei einem bestimmten Namen.
							// Eine Nachricht kann anhand von ID und Entscheidungstext und von Absendeemailadresse
							// zugeordnet werden. Damit bestimmt die Absendeemailadrese den erlaubten Personenkreis der
							// auf die Instanz zugreifen darf.
							String nodeName = null;
							String transitionReply = "";
							String transition2Go = "";
							String leavingTransitionForThisNode = "";
							boolean foundTransition = false;
							// The node name is captured by nodeNameRegExp, from the content first
							// and then from the subject.
							if (StringUtils.isNotBlank(nodeNameRegExp))
							{
								nodeName = findValueByPattern2(cont, nodeNameRegExp, 1);
								if (StringUtils.isBlank(nodeName))
								{
									nodeName = findValueByPattern2(subj, nodeNameRegExp, 1);
								}
							}
							varMap.put("${userNameLast}", user.getNamelast());
							varMap.put("${userNameFirst}", user.getNamefirst());

							if (StringUtils.isNotBlank(nodeName))
							{
								varMap.put("${nodeName}", nodeName);
								if (processInstance.getProcessDefinition().getName().equals(pDName))
								{
									// No token at the named node means the decision was already
									// made or the name is wrong. The instance's node instances are
									// searched by name to tell the two apart.
									Token token = getTokenForNode(processInstance.getRootToken(), nodeName);
									if (null == token)
									{
										errorMessages.add(message);
										NodeInstance nodeInstTmp = null;
										String nodeEndDate = null;
										String nodeEndTime = null;
										for (NodeInstance ni : (Collection<NodeInstance>) processInstance.getNodeInstances())
										{
											if (nodeName.equals(ni.getName()))
											{
												DateFormat dfDate = new SimpleDateFormat("dd.MM.yyyy");
												DateFormat dfTime = new SimpleDateFormat("HH:mm");
												if (ni.getRealEnd() != null)
												{
													nodeEndDate = dfDate.format(ni.getRealEnd().getTime());
													nodeEndTime = dfTime.format(ni.getRealEnd().getTime());
													varMap.put("${nodeEndDate}", nodeEndDate);
													varMap.put("${nodeEndTime}", nodeEndTime);
												}
												nodeInstTmp = ni;
												break;
											}
										}
										if (nodeInstTmp == null)
										{
											varMap.putAll(VariablesHelper.fillVariablesMap(processInstance));
											errorMessages.add(message);
											logger.warn("SignalByMailReply: Fehler beim Abarbeiten der Mails f\u00fcr " + userName
											        + " Keinen Nodename gefunden. Betreff: " + subj + " mailFrom: " + emailFrom + " PIID:"
											        + pIId + " gesucht mit: " + nodeName);
											mailTextAntwort = findMailtextForVariable("found-no-node-for-signal-by-mail-reply", contextInstance,
											        varMap, "Hallo " + user.getNamefirst() + " " + user.getNamelast()
											                + ",\n\nIhre Entscheidungsmail war nicht vollst\u00e4ndig. Bitte antworten Sie auf die automatisch versandte E-Mail.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
											if (!mailUtils.getIsImap())
											{
												message.setFlag(Flags.Flag.DELETED, true);
											}
											if (listOfErrorIDs.length() > 0)
											{
												listOfErrorIDs += ",";
											}
											listOfErrorIDs += pIId;
										}
										else
										{
											varMap.putAll(VariablesHelper.fillVariablesMap(nodeInstTmp));
											// The previous decider is taken from
											// "<node>-lastActor", which an earlier successful
											// reply stored. Otherwise it is the first task actor
											// found. The reply names that person and the end time
											// when known.
											User lastUser = findUserByEmailAndClient((String) contextInstance.getVariable(nodeInstTmp
											        .getName() + "-lastActor"), identityManager.getCurrentClient().getName());
											if (null == lastUser)
											{
												for (TaskInstance taskInstTmp : nodeInstTmp.getTaskInstances())
												{
													if (taskInstTmp.getActor() != null)
													{
														lastUser = taskInstTmp.getActor();
														break;
													}
												}
											}
											String defaultText = "";
											if (null != lastUser)
											{
												varMap.put("${lastUserNameLast}", lastUser.getNamelast());
												varMap.put("${lastUserNameFirst}", lastUser.getNamefirst());
												defaultText = "Hallo " + user.getNamefirst() + " " + user.getNamelast()
												        + ",\n\ndie Entscheidung zu der Aktivit\u00e4t \"" + nodeInstTmp.getName()
												        + "\" wurde bereits von " + lastUser.getNamelast() + ", " + lastUser.getNamefirst()
												        + " am " + nodeEndDate + " um " + nodeEndTime + " erledigt.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System";
											}
											else
											{
												defaultText = "Hallo " + user.getNamefirst() + " " + user.getNamelast()
												        + ",\n\ndie Entscheidung zu der Aktivit\u00e4t \"" + nodeInstTmp.getName()
												        + "\" wurde bereits am " + nodeEndDate + " um " + nodeEndTime
												        + " erledigt.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System";
											}
											mailTextAntwort = findMailtextForVariable("signal-done-for-signal-by-mail-reply", contextInstance,
											        varMap, defaultText);
											logger.debug("SignalByMailReply: Fehler beim Abarbeiten der Mails f\u00fcr " + userName
											        + " Decision alredy made. subject: " + subj + " mailFrom: " + emailFrom + " for PI: "
											        + pIId);
											if (!mailUtils.getIsImap())
											{
												message.setFlag(Flags.Flag.DELETED, true);
											}
											if (listOfErrorIDs.length() > 0)
											{
												listOfErrorIDs += ",";
											}
											listOfErrorIDs += pIId;
										}
									}
									else
									{
										// The note that records the mail is created as a blog
										// article on the node instance before the actor check, so
										// it exists even when the sender may not decide.
										nodeInstance = token.getNodeInstance();
										if (null != nodeInstance)
										{
											DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											String currentDateTime = df.format(Calendar.getInstance().getTime());
											String note = "Decision by E-Mail\nFrom: " + emailFrom + "\nAt: " + currentDateTime
											        + "\nSubject: " + subj + "\nContent:\n" + cont;
											BlogArticle notiz = blogManager.createBlogArticle(NodeInstance.class, nodeInstance.getId());
											notiz.setContent(note);
											varMap.putAll(VariablesHelper.fillVariablesMap(nodeInstance));
											boolean actorFound = false;
											User actor = null;
											// The sender must be the node's task actor or a member
											// of its pooled group.
											actorFound = findIfUserIsActorOfNodeInstance(emailFrom, nodeInstance, user, actorFound, actor);
											if (!actorFound)
											{
												errorMessages.add(message);
												logger.debug("SignalByMailReply: Fehler beim Abarbeiten der Mails f\u00fcr " + userName
												        + " User nicht Actor der Task. subject: " + subj + " Absendeadresse: " + emailFrom
												        + " User=" + user);
												mailTextAntwort = findMailtextForVariable("user-not-actor-for-signal-by-mail-reply", contextInstance,
												        varMap, "Hallo " + user.getNamefirst() + " " + user.getNamelast()
												                + ",\n\nSie sind nicht f\u00fcr die Aufgabe zust\u00e4ndig und haben daher kein Recht, die Aufgabe zu erledigen.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
												if (!mailUtils.getIsImap())
												{
													message.setFlag(Flags.Flag.DELETED, true);
												}
												if (listOfErrorIDs.length() > 0)
												{
													listOfErrorIDs += ",";
												}
												listOfErrorIDs += pIId;
											}
											else
											{
												// Jetzt wird entweder die Entscheidung über die Alternativen der zum
												// Entscheidungsknoten
												// ausgehenden Transitionen vorgenommen (falls es mehrere Transitionen gibt)
												// oder automatisch der einzige ausgehende Pfad beschritten.
												leavingTransitionForThisNode = nodeInstance.getDefaultLeavingTransition().getName();
												// The alternatives are the transitions leaving the
												// first node after the current one, the decision
												// node. With exactly one, it is chosen without
												// reading the reply.
												List<Transition> leavingTransitions = ((Node) token.getNode().getLeavingNodes().get(0))
												        .getLeavingTransitions();
												if (leavingTransitions.size() == 1)
												{
													transition2Go = leavingTransitions.get(0).getName();
													foundTransition = true;
												}
												// The decision is read from "--[text]--" in the
												// content, or else from the first line of the mail.
												// It is then mapped to a transition name through
												// leavingTransition.
												transitionReply = findValueByPattern2(cont, "\\-+\\[(.*)\\]\\-+", 1);

												if (StringUtils.isBlank(transitionReply))
												{
													transitionReply = cont.split("\n")[0].trim();
												}
												if (StringUtils.isNotBlank(transitionReply))
												{
													transition2Go = findTransition(leavingTransition, transitionReply);
													for (Transition transition : leavingTransitions)
													{
														if (transition.getName().equalsIgnoreCase(transition2Go))
														{
															foundTransition = true;
															break;
														}
													}
												}
												if (foundTransition)
												{
													// Alle Tasks des Knotens dem antwortenden Benutzer zuweisen.
													for (TaskInstance task : nodeInstance.getTaskInstances())
													{
														task.setActor(user);
													}
													note = "Decision by E-Mail\nFrom: " + emailFrom + "\nAt: " + currentDateTime + "\nSubject: " + subj
													        + "\nContent:\n" + cont;
													// The extracted reason and the deciding user's
													// address and time are stored. A later duplicate
													// reply can then report who decided and when.
													contextInstance.setVariable(StringUtils.replace(nodeName, " ", "-")
													        + "-answer_successful", findValueByPattern2(cont, reasonRegExp, 1));
													contextInstance.setVariable(nodeInstance.getName() + "-lastActor", user.getEmail());
													contextInstance.setVariable(nodeInstance.getName() + "-signalDateTime", currentDateTime);
													// The chosen alternative becomes the value of
													// processVariable, while the token leaves through
													// the node's default transition. The decision node
													// that follows reads the variable.
													String signalReturn = setProcessVariableAndSignalProcessInstanceByTransitionName(pIId,
													        processVariable, transition2Go, nodeName, leavingTransitionForThisNode);
													if (!isTrue(signalSuccessMail))
													{
														sendMailResponse = false;
													}
													// Success is recognised by the phrase of the
													// built-in success text. A configured success text
													// without that phrase is treated as a failure.
													if (signalReturn.contains("wurde erfolgreich weitergeleitet"))
													{
														mailTextAntwort = findMailtextForVariable("signal-successful-signal-by-mail-reply",
														        contextInstance, varMap, "Hallo " + user.getNamefirst() + " "
														                + user.getNamelast() + ",\n\ndas Weiterleiten der Aktivit\u00e4t \""
														                + nodeInstance.getName() + "\" der Instanz: \""
														                + processInstance.getName()
														                + "\" war erfolgreich.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
														readMessages.add(message);
														if (listOfSignaledPI.length() > 0)
														{
															listOfSignaledPI += ",";
														}
														listOfSignaledPI += pIId;
													}
													else
													{
														mailTextAntwort = findMailtextForVariable("signal-failed-pi-ended-response",
														        contextInstance, varMap, "Hallo " + user.getNamefirst() + " "
														                + user.getNamelast() + ",\n\ndas Weiterleiten der Aktivit\u00e4t \""
														                + nodeInstance.getName() + "\" der Instanz: \""
														                + processInstance.getName()
														                + "\" war nicht erfolgreich. " + signalReturn
														                + "\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
														errorMessages.add(message);
														if (listOfErrorIDs.length() > 0)
														{
															listOfErrorIDs += ",";
														}
														listOfErrorIDs += pIId;
													}
													if (mailUtils.getIsImap())
													{
														message.setFlag(Flags.Flag.DELETED, true);
													}
												}
												else
												{
													errorMessages.add(message);

													logger.debug("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
													        + " No Transition found for Node. subject: " + subj + " mailFrom: " + emailFrom
													        + " FirstLine: >" + transitionReply + "< PIID:" + pIId);
													mailTextAntwort = findMailtextForVariable("found-no-transition-for-signal-by-mail-reply",
													        contextInstance, varMap, "Hallo " + user.getNamefirst() + " "
													                + user.getNamelast()
													                + ",\n\nbitte antworten Sie in der ersten Zeile mit einer g\u00fcltigen Entscheidung auf die E-Mail, damit der Prozess die Entscheidung verarbeiten kann.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
													if (!mailUtils.getIsImap())
													{
														message.setFlag(Flags.Flag.DELETED, true);
													}
													if (listOfErrorIDs.length() > 0)
													{
														listOfErrorIDs += ",";
													}
													listOfErrorIDs += pIId;
												}
											}
										}
									}
								}
								else
								{
									sendMailResponse = false;
									logger.debug("SignalByMailreply Das war keine Nachricht f\u00fcr diesen Timer: Timer ist f\u00fcr PD: >" + pDName
									        + "< die Instanz ist von der PD: >" + processInstance.getProcessDefinition().getName() + "<");
									countIgnoredMessages++;
								}
							}
							else
							{
								varMap.putAll(VariablesHelper.fillVariablesMap(processInstance));
								errorMessages.add(message);

								logger.debug("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
								        + " Keinen Nodename gefunden. Betreff: " + subj + " mailFrom: " + emailFrom + " PIID:" + pIId);
								mailTextAntwort = findMailtextForVariable("found-no-node-for-signal-by-mail-reply", contextInstance, varMap,
								        "Hallo " + user.getNamefirst() + " " + user.getNamelast()
								                + ",\n\nIhre Entscheidungsmail war nicht vollst\u00e4ndig. Bitte antworten Sie auf die automatisch versandte E-Mail.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
								if (!mailUtils.getIsImap())
								{
									sendMailResponse = false;
								}
								if (listOfErrorIDs.length() > 0)
								{
									listOfErrorIDs += ",";
								}
								listOfErrorIDs += pIId;
							}
						}
					}
					// The reply quotes the original mail below a separator and is sent from the
					// first recipient of the original, so it comes from the mailbox being read.
					if (sendMailResponse)
					{
						String[] mailTo = new String[1];
						mailTo[0] = emailFrom;
						if (StringUtils.isBlank(mailTextAntwort))
						{
							mailTextAntwort = "### No Mailtext found for Reply ###";
						}
						try
						{
							sendMailReply(subj, mailTextAntwort + "\n\n---------------------\nOriginal E-Mail:\n\n" + cont,
							        identityManager, mailTo, trimEmail(message.getAllRecipients()[0].toString()), processInstance);
						}
						catch (JMSException e)
						{
							logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
							        + " coudn't send ResponseEmail.", e);
						}
						catch (NamingException e)
						{
							logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
							        + " coudn't send ResponseEmail.", e);
						}
					}

					countTrys++;
				}
			}
		}
		catch (MessagingException me)
		{
			logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName, me);
		}
		catch (LoomMailException lmu)
		{
			logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName, lmu);
		}
		catch (IOException ioe)
		{
			logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName, ioe);
		}
		finally
		{
			// Mail flags and folders are changed only when something was handled. Connection
			// cleanup happens on every path.
			if (foundMails && (readMessages.size() > 0 || errorMessages.size() > 0))
			{
				try
				{
					// The successfully read messages are set as read
					mailUtils.setMessagesAsRead(readMessages.toArray(new Message[0]));
				}
				catch (MessagingException me)
				{
					logger.warn("SignalByMailReply Error setting mail messages to read/deleted");
				}
				try
				{
					if (!errorMessages.isEmpty())
					{
						// The messages with errors are moved to the error directory
						mailUtils.moveMessagesToFolder(errorMessages, "errorMessages");
					}
				}
				catch (MessagingException me2)
				{
					logger.warn("SignalByMailReply Error moving mails to Folder: " + moveFolder, me2);
				}
				try
				{
					// The successfully read messages are moved if a target folder is given.
					if (StringUtils.isNotBlank(moveFolder))
					{
						mailUtils.moveMessagesToFolder(readMessages, moveFolder);
					}
				}
				catch (MessagingException me2)
				{
					logger.warn("SignalByMailReply Error moving mails to Folder: " + moveFolder, me2);
				}
			}
			if (foundMails)
			{
				// Mails neither read nor failed, such as mails for other timers or without an
				// instance, are reset to unread, so that another timer or a later run still sees
				// them.
				List<Message> mailsNotForThisTimer = new ArrayList<Message>();
				mailsNotForThisTimer.addAll(Arrays.asList(messages));
				mailsNotForThisTimer.removeAll(readMessages);
				mailsNotForThisTimer.removeAll(errorMessages);
				if (mailsNotForThisTimer.size() > 0)
				{
					try
					{

						// The messages not relevant for this timer are set back to unread
						mailUtils.setMessagesAsUnread(mailsNotForThisTimer.toArray(new Message[0]));
						logger.debug("SignalByMailReply Found " + mailsNotForThisTimer.size() + " Mails not for this Timer. Setting as unread.");
					}
					catch (MessagingException me)
					{
						logger.warn("SignalByMailReply Error setting mail messages to unread");
					}
				}
			}
			try
			{
				mailUtils.closeFolder();
			}
			catch (Exception e)
			{
				logger.debug(e);
			}
			try
			{
				mailUtils.disconnect();
			}
			catch (Exception e)
			{
				logger.debug(e);
			}
			if (foundMails)
			{
				// Counts comma-separated ids. An empty list would split into one empty element, so
				// its count is forced to 0.
				int sizeListSignaledPI = listOfSignaledPI.split(",").length; // Anzahl der erfolgreich weitergeleiteten
																																				// Process-Instances
				if (listOfSignaledPI.length() < 1)
				{
					sizeListSignaledPI = 0;
				}
				String listSignaled = sizeListSignaledPI > 0 ? ", matched " + sizeListSignaledPI + "[ID: " + listOfSignaledPI + "],"
				        : "";
				String errorMessage = "";
				if (errorMessages != null && errorMessages.size() > 0)
				{
					int lengthListErrorIDs = listOfErrorIDs.split(",").length;
					if (listOfErrorIDs.length() < 1)
					{
						lengthListErrorIDs = 0;
					}
					errorMessage = " Message(s) with Error(s): [ID: " + listOfErrorIDs + "] total: " + lengthListErrorIDs;
				}
				logger.info("Total " + messages.length + " e-mail(s) found" + listSignaled + " ignoring " + countIgnoredMessages + "."
				        + errorMessage);
			}
			else
			{
				logger.debug("SignalByMailreply No Messages found for  With Parameters: port: " + port + ", host: >" + host
				        + "< Checking >" + userName + "< for unread messages f\u00fcr PD:" + pDName + ".");
			}
		}
	}

	private boolean findIfUserIsActorOfNodeInstance(String emailFrom,
			NodeInstance nodeInstance, User user, boolean actorFound,
			User actor) {
		// After the loop, actor holds the actor of the last task instance visited, and pooledActor
		// holds the pooled actor of the last one without an actor. A direct actor takes
		// precedence. Otherwise the sender's address is compared, ignoring case, with the emails
		// of the pooled group's members.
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
		// A blank address or client name returns null without a query. When several users share
		// the address, the first row wins, and no match returns null.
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
		// Text lookup order: the process variable named variableName, then the property with that
		// name, then defaultText. Placeholders are filled from variablesMap and the context.
		// Without a context, only ${emailFrom} is replaced.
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
			// A literal backslash-n sequence in the text becomes a line break. In texts that
			// contain "<body>", it becomes a run-break markup fragment; otherwise the platform
			// line separator.
			if (mailText.contains("<body>")){
				mailText=mailText.replace("\\n", "</w:t><w:br/><w:t xml:space=\"preserve\">");
			} else{
				mailText=mailText.replace("\\n", System.getProperty("line.separator"));
			}
		}
		return mailText;
	}

	private String findTransition(String leavingTransitions, String reply) {
		// leavingTransitions has the form "name:reply-reply;name:reply". For example,
		// "approve:yes-ok;reject:no" with reply " OK " returns "approve". No match, or blank
		// input, gives "".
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
		// An address written as display text followed by <mailbox> is reduced to the trimmed
		// mailbox part. Text without "<" is returned as it is.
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
		// The message DTO is built from the instance, so the reply is tied to it. Sending goes
		// through the mail manager, which may throw JMS or naming exceptions.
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
		// cache holds "from:to" id pairs separated by commas, for example "12:34,56:78", and each
		// pair sets a default transition in order. Only the list from the last pair is returned.
		// The task is marked done afterwards.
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
		// Through self, so the work runs in the new transaction opened by this method.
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
		// A manual signal is allowed only when the root token sits at this node instance and the
		// node has no tasks. Otherwise msgsignalnotallowed is raised.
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
			// Any soft-linked sub-instance that has not ended and is not archived blocks the
			// signal.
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
		// Without passdown, the new instance starts with only the soft-link variable. With
		// passdown, it gets all of the main instance's variables except processInstanceId, which
		// the new instance sets for itself.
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

		// pv must not be null, because INTERNAL_SOFT_LINK is added to it in any case. A copied
		// processInstanceId is removed so the new instance does not inherit the main id.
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
		// Example with suffixes "_date", "_note" and "_main": past "visit_date" and not
		// "visit_date_done" means "visit_date", "visit_date_note" and every "…_main" variable go
		// into one soft-link instance, and "visit_date_done" becomes "true". Only one soft link is
		// started per run, however many dates are due.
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
			// An instance with no date variables has 0 == 0 and is marked all done on its first
			// run. A date that cannot be parsed keeps doneDates below allDatesCount, so the
			// instance is checked again next time.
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
		// Only unfinished TaskNode instances are rescheduled. Resetting timesUpdateTS before
		// calculateTimesForThis makes the times be computed again from the new duration.
		ProcessInstance pi = entityManager.find(ProcessInstance.class, piId);
		if (pi != null) {
			if (pi.getUrgentLevel() != newValue) {
				if (newValue > 0) {
					Integer duFallback = null;
					String strDu = DefaultConfiguration
							.getPropertyValue("default-duration-urgent");
					try {
						// A missing or non-numeric default-duration-urgent leaves every duration
						// unchanged, but the urgent level is still raised below.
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
		// Creates the temporary folder that a form can fill before the instance exists.
		// createProcessInstanceTransactional later copies it through tmp_pi_folder.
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
		// Only the folder's creator can remove it, and only while no instance uses it as parent
		// folder. getSingleResult throws NoResultException exactly in that case, and that is the
		// branch that deletes.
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
		// Returns the instance only if the current user is a participant of it or an owner of its
		// definition, and null otherwise. The permission count runs even when the instance does
		// not exist.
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
		// The owner check is done by the interceptor before this body runs. A null id returns
		// null.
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
			// Entities of any other class are ignored without error.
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
				"o", Arrays.asList(new String[] { "participant",
						"team-manager", "starter", "viewer" })));
		contextualSubject.add(new ContextualSubjectItem(ProcessDefinition.class,
				"o.processDefinition", Arrays.asList(new String[] { "owner" })));

		// Same access rule and QueryHelper options as findProcessInstancesByProcessDefinitionName,
		// without a definition filter.
		Query query = QueryHelper.createQuery(strQuery, queryParameter, this,
				true, false, true, false, !identityManager
						.isCurrentSuperClient(), true, false);

		contextualSubject = null;

		processInstances = query.getResultList();

		return processInstances;
	}


	@Override
	public List<ProcessInstanceDto> findProcessInstancesByProcessDefinitionIDExport(
			Long processDefinitionIDGot) {
		// Export of non-archived, non-deleted instances of one definition for the current client.
		// It uses the DTO form without countDocuments and skips both QueryHelper and sorting.
		StringBuilder strQuery = new StringBuilder(
				"select new org.jbpm.graph.dto.ProcessInstanceDto(pi.name, pi.processDefinition.name,pi.start,pi.end,pi.scheduledEnd,pi.creationUser.name,pi.creationUser.namefirst,pi.creationUser.namelast," +
				" pi.processVariableIndex.value1, pi.processVariableIndex.value2, pi.processVariableIndex.value3, pi.processVariableIndex.value4, pi.processVariableIndex.value5," +
				" pi.processVariableIndex.value6, pi.processVariableIndex.value7, pi.processVariableIndex.value8, pi.processVariableIndex.value9, pi.processVariableIndex.value10, " +
				"pi.countBlogEntries) from "
						+ ProcessInstance.class.getName()
						+ " pi WHERE pi.client = :cli AND pi.archive = false AND pi.deleted = false AND pi.processDefinition.id = :pdId");
		Query q = entityManager.createQuery(strQuery.toString()).setParameter("pdId", processDefinitionIDGot).setParameter("cli", identityManager.getCurrentClient());
		return q.getResultList();
	}

  @Override
  public List<ProcessInstanceDto> findProcessInstancesExport() {
    StringBuilder strQuery = new StringBuilder();

    //use a new Constructor of ProcessInstanceDto
    strQuery.append(
      "select new org.jbpm.graph.dto.ProcessInstanceDto(pi.name, pi.processDefinition.name,pi.start,pi.end,pi.scheduledEnd,pi.creationUser.name,pi.creationUser.namefirst,pi.creationUser.namelast, pi.processVariableIndex.value1, pi.processVariableIndex.value2, pi.processVariableIndex.value3, pi.processVariableIndex.value4, pi.processVariableIndex.value5, pi.processVariableIndex.value6, pi.processVariableIndex.value7, pi.processVariableIndex.value8, pi.processVariableIndex.value9, pi.processVariableIndex.value10, pi.countBlogEntries)");
    strQuery.append(" from ");
    strQuery.append(ProcessInstance.class.getName());
    strQuery.append(" pi");
    strQuery.append(" WHERE pi.client = :cli AND pi.archive = false AND pi.deleted = false");

    Map<String, Object> queryParameter = new HashMap<String, Object>();
    queryParameter.put("cli", identityManager.getCurrentClient());

    // Applies the caller's sort order before QueryHelper builds the query. This export covers
    // every definition of the client and omits countDocuments.
    strQuery = WsContextHelper.sorting(wsContext, strQuery, "pi");

    Query q;
    q = QueryHelper.createQuery(strQuery.toString(), queryParameter, this, false, false,
        false, false, false, false, false, null, "pi");

    return q.getResultList();
  }
}
