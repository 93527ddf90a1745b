package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.bpm.CreateProcessInstanceHandler;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.ContextualSubject;
import com.solsarel.security.ContextualSubjectItem;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.MailUtils;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.annotations.ContextualAspect;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;
import com.solsarel.util.xml.FormXMLHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.context.exe.variableinstances.StringInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

@WebService(name = "ProcessInstanceManager", targetNamespace = "http://www.vendor.example/ProcessInstanceManager", portName = "ProcessInstanceManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors( {LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class,
        LoomInjection.class})
public class ProcessInstanceManagerImpl implements ProcessInstanceManager {

    private Log logger = LogFactory.getLog(getClass());

    int defaultLimit = Integer.parseInt(DefaultConfiguration.getPropertyValue("default-instance-handle-limit", "5"));

    @EJB
    private IdentityManager identityManager;

    @EJB
    private ProcessVariableManager processVariableManager;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @ContextualAspect
    private ContextualSubject contextualSubject;

    @Override
    @WebMethod
    @Interceptors(SortingInterceptor.class)
    public List<ProcessInstance> getMyArchivedInstances() {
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
        return (ProcessInstance) QueryHelper.performeSimpleQuerySingleResult("SELECT o.subProcessInstance FROM "
                + Token.class.getName() + " o WHERE o.nodeInstance.id = " + nodeInstanceIDGot, entityManager);
    }

    @Override
    @WebMethod
    public List<NodeInstance> getSoftLinkedSubprocessesNodeInstances(Long id) {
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
            for (Message message : messages) {
                String sId = null;
                String nName = null;
                String subj = mailUtils.getSubject(message);
                String cont = mailUtils.getContent(message);
                // set message to unread
                message.setFlag(Flags.Flag.SEEN, false);
                logger.debug("Subject" + subj);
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
                    if (filterRegex == null
                            || ((findValueByPattern(subj, filterRegex) != null) || (findValueByPattern(cont,
                                    filterRegex) != null))) {
                        try {
                            logger.warn("Found following values: ID: " + sId + " NodeName: " + nName);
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
        return findValueByPattern2(subj, piIdRegex, 1);
    }

    private String findValueByPattern2(String subj, String piIdRegex, int group) {
        String res = null;
        if (StringUtils.isNotBlank(subj) && StringUtils.isNotBlank(piIdRegex)) {
            Pattern pattern;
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
            if (!processInstances.get(i).hasEnded() && piToken != null && count < limit) {
                try {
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

}
