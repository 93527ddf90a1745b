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

@WebService(name = "ProcessInstanceManager", targetNamespace = "http://www.bpm-vendor.example/ProcessInstanceManager",
        portName = "ProcessInstanceManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class, LoomInjection.class})
public class ProcessInstanceManagerImpl implements ProcessInstanceManager {

    private Log logger = LogFactory.getLog(this.getClass());

    int defaultLimit = Integer.parseInt(DefaultConfiguration.getPropertyValue("default-instance-handle-limit", "5"));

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
    private ProcessVariableManager processVariableManager;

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

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    private JbpmContext jbpmContext;
    @ContextualAspect
    private ContextualSubject contextualSubject;

    @Override
    public void deleteExpiredProcessInstances(String processDefinitionName, String expirationTime, int limit) {
        String minExpiration = DefaultConfiguration.getPropertyValue("archive-timer-keep-instances-min");
        Integer minSecsExpiration = TimTimeHelper.parseIntervalStringToSeconds(minExpiration);
        String interval = TimTimeHelper.pareseExpirationInterval(expirationTime);
        Integer expirationSeconds = TimTimeHelper.parseIntervalStringToSeconds(interval);
        Calendar expiration = null;
        if (minSecsExpiration > expirationSeconds) {
            logger.warn("Timer tries to delete instances that are " + expirationTime + " old, but current minimum holding time is " + minExpiration + ". Timer is executed with specified minimum time.");
            expiration = TimTimeHelper.addSecoundsToCurrentTime(-minSecsExpiration);
        } else {
            expiration = TimTimeHelper.addSecoundsToCurrentTime(-expirationSeconds);
        }

        String clearPDName = processDefinitionName.replace("*", "%");

        logger.debug("trying with " + EntityHelper.simpleDateFormat.format(expiration.getTime()));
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

        int count = 0;
        for (Long piId : expiredProcessInstances) {
            if (count < limit) {
                try {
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
        if (!pi.hasEnded() && !pi.isArchive() && (forceDeleteEvenIfNotEndedOrArchived == null || !forceDeleteEvenIfNotEndedOrArchived)) {
            throw new GenericException("processInstanceNotEndedOrArchived");
        }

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

        Long parentFolderId = pi.getParentFolder().getId();
        List<Long> folderIds = findFolderIds(parentFolderId);
        folderIds.add(parentFolderId);
        List<Long> tokenIds = entityManager.createQuery("select o.id from Token o where processInstance.id = :piId").setParameter("piId", piId).getResultList();

        sb.append(", Document: " + entityManager.createQuery("delete Document where parentFolder.id = :folderId").setParameter("folderId", parentFolderId).executeUpdate());
        sb.append(", BlogArticle: " + entityManager.createQuery("delete BlogArticle where parentFolder.id = :folderId").setParameter("folderId", parentFolderId).executeUpdate());
        sb.append(", Effort: " + entityManager.createQuery("delete Effort where parentFolder.id = :folderId").setParameter("folderId", parentFolderId).executeUpdate());

        if (!tokenIds.isEmpty()) {
            sb.append(", ProcessLog: " + entityManager.createQuery("delete ProcessLog o where o.token.id in :tokens").setParameter("tokens", tokenIds).executeUpdate());
        }

        sb.append(", LinkInstance: " + entityManager.createQuery("delete LinkInstance where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());
        sb.append(", VariableInstance: " + entityManager.createQuery("delete VariableInstance where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        List<ContextInstance> contextInstances = entityManager.createQuery("select o from ContextInstance o where processInstance.id = :piId").setParameter("piId", piId).getResultList();
        sb.append(", TokenVariableMap: " + entityManager.createQuery("delete TokenVariableMap t where t.contextInstance in :contextInstances").setParameter("contextInstances", contextInstances).executeUpdate());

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

        sb.append(entityManager.createQuery("update ProcessInstance set startNode = null where id = :piId").setParameter("piId", piId).executeUpdate());
        sb.append(entityManager.createQuery("update Token set nodeInstance = null where id in :tokenIds").setParameter("tokenIds", tokenIds).executeUpdate());
        sb.append(entityManager.createQuery("update Token set parent = null where id in :tokenIds").setParameter("tokenIds", tokenIds).executeUpdate());
        sb.append(entityManager.createQuery("update Token set subProcessInstance = null where subProcessInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", NodeInstance: " + entityManager.createQuery("delete NodeInstance where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(entityManager.createQuery("update ProcessInstance set rootToken = null where id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", Token: " + entityManager.createQuery("delete Token where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", ContextRolePermission: " + entityManager.createQuery("delete ContextRolePermission where contextName = 'ProcessInstance' and contextId = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", SectionLock: " + entityManager.createQuery("delete SectionLock where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", DelayedMail: " + entityManager.createQuery("delete DelayedMail where processInstance.id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", ProcessInstance: " + entityManager.createQuery("delete ProcessInstance where id = :piId").setParameter("piId", piId).executeUpdate());

        sb.append(", ProcessVariableIndex: " + entityManager.createQuery("delete ProcessVariableIndex where id = :varIndexId").setParameter("varIndexId", pi.getProcessVariableIndex().getId()).executeUpdate());

        sb.append(entityManager.createQuery("update Folder set parentFolder = null where parentFolder.id in :folderIds").setParameter("folderIds", folderIds).executeUpdate());

        sb.append(", Folder: " + entityManager.createQuery("delete Folder where id in :folderIds").setParameter("folderIds", folderIds).executeUpdate());

        logger.info(sb.toString());
        try {
            TopicProducer.sendMessage(pi, TopicEventEnum.DELETED);
            return pi;
        } catch (JMSException | NamingException e) {
            e.printStackTrace();
            throw new GenericException("instance was not deleted as topic could not be created!");
        }

    }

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
        String minExpiration = DefaultConfiguration.getPropertyValue("delete-timer-keep-instances-min");
        Integer minSecsExpiration = TimTimeHelper.parseIntervalStringToSeconds(minExpiration);
        Integer secs = TimTimeHelper.parseIntervalStringToSeconds(timeSpan);
        Calendar expTS = null;
        if (minSecsExpiration > secs) {
            logger.warn("Timer tried to archive instances that are " + timeSpan + " old, but current minimum holding time is " + minExpiration + ". Timer is executed with specified minimum time.");
            expTS = TimTimeHelper.addSecoundsToCurrentTime(-minSecsExpiration);
        } else {
            expTS = TimTimeHelper.addSecoundsToCurrentTime(-secs);
        }

        String clearPDName = pdName.replace("*", "%");

        logger.debug("trying with " + EntityHelper.simpleDateFormat.format(expTS.getTime()));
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
        while (iter.hasNext() && cnt < limit) {
            try {
                DefaultKeyValue var = null;
                if (StringUtils.isNotBlank(varName)) {
                    var = new DefaultKeyValue(varName, varValue);
                }
                genericEntityManager.archiveProcessInstance(iter.next(), false, mailNotification, var);
                cnt++;
            } catch (Exception e) {
                logger.info(e.getMessage());
                e.printStackTrace();
            }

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

        ProcessInstance processInstance = createNewProcessInstance(processDefinitionGot.getId(), calProcessStartTimeGot, calProcessEndTimeGot, "Sub-Process von: " + parentTokenGot.getProcessInstance().getName(), null, 0);

        createContextRolePermissions(parentTokenGot.getProcessInstance().getProcessDefinition(), processInstance);

        /* Setting of BPM - Specific properties */
        processInstance.setSuperProcessToken(parentTokenGot);

        parentTokenGot.setSubProcessInstance(processInstance);
        processInstance.setSuperProcessToken(parentTokenGot);
        parentTokenGot.getProcessInstance().addCascadeProcessInstance(processInstance);

        /* set index values */
        ProcessVariableIndex index = processInstance.getProcessVariableIndex();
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
        if (piSub.getTaskMgmtInstance().getSwimlaneInstances() == null) {
            return;
        }
        SwimlaneInstance siSuper = null;
        for (SwimlaneInstance siSub : (Collection<SwimlaneInstance>) piSub.getTaskMgmtInstance().getSwimlaneInstances().values()) {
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

        processInstance = self.createSimpleProcessInstance(processDefinitionIDGot, calProcessStartTimeGot, calProcessEndTimeGot, strNameGot, strParameterGot);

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

        processInstance = createNewProcessInstance(processDefinitionIDGot, calProcessStartTimeGot, calProcessEndTimeGot, strNameGot, strParameterGot, 1);

        return processInstance;
    }
}
