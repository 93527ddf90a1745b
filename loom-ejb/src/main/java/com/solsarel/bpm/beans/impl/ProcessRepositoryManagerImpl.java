/*
 * Serves the process repository as a stateless session bean and SOAP endpoint: it lists the
 * process definition versions the current user created, publishes a definition, restores an old
 * version as a new unpublished one, and edits graph elements such as actions, tasks, swimlanes,
 * decisions, smart forms and context role permissions. Most operations URL-decode their string
 * input, load entities through the injected EntityManager, change them, and then merge or persist
 * them. Restoring a version depends on call order. The definition is cloned with a map from new
 * nodes to old nodes, and transitions are rebuilt from that map. Tasks, events and actions are
 * copied into the clone's temp beans list before the clone is persisted, and swimlanes are
 * assigned to the copied tasks afterwards. The bean keeps no mutable state of its own beyond the
 * beans the container injects.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.base.LoomException;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.base.beans.LicenceManager;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.BPMDeploymentManager;
import com.solsarel.bpm.beans.CPMManager;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessActionManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessRepositoryManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.links.LinkDefinition;
import com.solsarel.bpm.links.ProcessVariableLink;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.i18n.beans.TranslationManager;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.mail.util.EmailHelper;
import com.solsarel.security.PermissionHelper;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.SmartFormHelper;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;
import com.solsarel.util.xml.XmlTree;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.MailNode;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.instantiation.Delegation;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.xml.sax.SAXException;

/**
 * Publishes the bean as a SOAP port, secures it with the "loom" security domain, and wraps every
 * business call in the interceptors listed below, which the container applies in the listed order.
 */
@WebService(
        name = "ProcessRepositoryManager",
        portName = "ProcessRepositoryManagerSOAP",
        targetNamespace = "http://www.vendor.example/ProcessRepositoryManager")
@Stateless
@SecurityDomain ( "loom" )
@Interceptors ({
    LicenseInterceptor.class,
    UniqueRequestIdInterceptor.class,
    WSExceptionInterceptor.class,
    LoomInjection.class
})
public class ProcessRepositoryManagerImpl implements ProcessRepositoryManager {

    // One logger is shared by all bean instances, and the static urlDecode helper also uses it.
    private final static Log logger = LogFactory.getLog(ProcessRepositoryManagerImpl.class.getName());
    // Sentinel id that callers pass for actions, tasks and swimlanes to mean "create a new one"
    // instead of "update the one with this id". Comparisons against it are numeric, through
    // unboxing or Long.equals.
    private final static Long UNDEFINED_ID_VALUE = -1L;

    // Prefix for generated action names, used by createUniqueActionName to build names such as
    // "Action 1" or "Action 2".
    public final static String DEFAULT_ACTION_NAME_PREFIX = "Action";
    // Prefix for generated task names, used by createTaskName in the same way as the action
    // prefix.
    public final static String DEFAULT_TASK_NAME_PREFIX = "Task";

    // Collaborating beans injected by the container. Restore and publish use several of them
    // together: deployment, document, process definition and action-recording managers.
    @EJB private IdentityManager identityManager;
    @EJB private DocumentManager documentManager;
    @EJB private ProcessDefinitionManager processDefinitionManager;
    @EJB private NodeManager nodeManager;
    @EJB private TaskManager taskManager;
    @EJB private TranslationManager translationManager;
    @EJB private GenericEntityManager genericEntityManager;
    @EJB private LicenceManager licenceManager;
    @EJB private BPMDeploymentManager bpmDeploymentManager;
    @EJB private CPMManager cpmManager;
    @EJB private ProcessActionManager processActionManager;

    // The web service context is passed into QueryHelper.createQuery by the listing methods.
    @Resource private WebServiceContext wsContext;
    @Resource private EJBContext ejbContext;
    // All JPQL here runs against the "dooris-portal" persistence unit.
    // getProcessDefinitionForNameAndVersion also unwraps it to a Hibernate Session.
    @PersistenceContext(unitName = "dooris-portal") private EntityManager entityManager;
    @Resource private SessionContext sessionContext;

    // Returns the ids of the definitions in the current client that the current user created. With
    // a non-blank name it returns every version of that name; with a blank or null name it returns
    // only the newest version of each name. For example, if the user created A v1, A v2 and B v1,
    // the null call yields the ids of A v2 and B v1, while the call with "A" yields A v1 and A v2.
    private List<Long> getAvailablePDIds(String pdName) {
        List<Long> result = new ArrayList<>();
        Client client = identityManager.getCurrentClient();
        User currentUser = identityManager.getCurrentUser();
        // The client id is concatenated into the query as a literal, and the trailing "and" is
        // completed by one of the two branches below.
        String queryStr = "select pd1 from " + ProcessDefinition.class.getName() + " pd1 " +
                        "where pd1.client.id = " + client.getId() + " and ";
                Query query;
        if (StringUtils.isNotBlank(pdName)) {
            queryStr += "pd1.name = :pdName";
            query = entityManager.createQuery(queryStr);
            query.setParameter("pdName", pdName);
        }
        else {
            // A correlated subquery keeps only rows whose version equals the highest version for
            // the same client and name.
            queryStr += "pd1.version = " +
                        "(select max(pd2.version) from " + ProcessDefinition.class.getName() + " pd2 where " +
                        "pd2.client.id = pd1.client.id and pd2.name = pd1.name)";
            query = entityManager.createQuery(queryStr);
        }
        List<?> pds = query.getResultList();
        // Ownership is filtered here in Java, by User.equals on the creation user, not in the
        // query. Every definition of the client is therefore loaded first.
        for (Object pdObj : pds) {
            ProcessDefinition pd = (ProcessDefinition) pdObj;
            if (pd.getCreationUser().equals(currentUser)) {
                result.add(pd.getId());
            }
        }
        return result;
    }

    @Override
    @WebMethod
    public List<ProcessDefinition> getProcessDefinitionVersions(String name) {
        try {
            name = URLDecoder.decode(name, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            logger.warn(e);
        }
        Client client = identityManager.getCurrentClient();
        List<Long> pdIds = getAvailablePDIds(name);
        // Returns a new empty list, without running a second query, when the user owns no matching
        // definition.
        if (pdIds.isEmpty()) {
            return new ArrayList<ProcessDefinition>();
        }
        // Restricts the result to the current client, the user's own ids and the exact name. The
        // same name filter is also applied inside getAvailablePDIds.
        Query query = QueryHelper.createQuery(
                "select pd from " + ProcessDefinition.class.getName() + " as pd " +
                (" where pd.client = :clientGot and " +
                        " pd.id in (:pdIdList) and pd.name = :name"),
                                              wsContext,
                                              entityManager);
        query.setParameter("clientGot", client);
        query.setParameter("pdIdList", pdIds);
        query.setParameter("name", name);
        return query.getResultList();
    }

    @Override
    @WebMethod
    public List<ProcessDefinition> getAllProcessDefinitions() {
        List<Long> ids = getAvailablePDIds(null);
        if (ids.isEmpty()) {
            return new ArrayList<ProcessDefinition>();
        }
        // Grouping by name and taking max(id) collapses the ids to one per name, in case several
        // rows share the highest version.
        String queryStr = "select max(pd.id) from " + ProcessDefinition.class.getName() + " pd where " +
                          QueryHelper.chunkINList(null, null, "pd.id", ids) +
                          "group by pd.name";
        List<Long> idsResult = entityManager.createQuery(queryStr).getResultList();
        // An extra -1 is appended to the id list before it is placed into the second IN clause.
        idsResult.add(-1L);
        Query query = QueryHelper.createQuery("select pd from " + ProcessDefinition.class.getName() + " pd where " +
                                              QueryHelper.chunkINList(null, null, "pd.id", idsResult) +
                                              "order by pd.name asc",
                                              wsContext, entityManager);
        return query.getResultList();
    }

    @Override
    @WebMethod
    public ProcessDefinition publishProcessDefinition(Long processDefinitionId) {
        User currentUser = identityManager.getCurrentUser();

        boolean publisherFound = false;
        // The current user must hold a global role named exactly "deployer". Otherwise publishing
        // is refused before the definition is loaded.
        for (Role role : currentUser.getRoles()) {
            if (role.getName().equals("deployer")) {
                publisherFound = true;
                break;
            }
        }

        if (!publisherFound) {
            throw new LoomException("You need to have 'publisher' role to publish process definition");
        }

        // getReference may return an uninitialised proxy, and it is first read through its name in
        // the licence check.
        ProcessDefinition pd = entityManager.getReference(ProcessDefinition.class,
                                                                              processDefinitionId);
        if (!licenceManager.isAllowedToPublish(pd.getName())) {
            throw new LoomException("Publishing failed: process limit exceeded.");
        }
        // Only the highest version of a name can be published. For example, with versions 1 to 3
        // stored, publishing version 2 fails because getPDLatestVersion returns 3.
        if (pd.getVersion() < getPDLatestVersion(pd.getName())) {
            throw new LoomException(String.format("Process %s is not the newest version. You need to restore this version first.",
                                                  pd.getName()));
        }
        if (pd.isPublished()) {
            throw new LoomException(String.format("Process %s is already published", processDefinitionId));
        }

        // Collects the role names of every context role permission attached to this definition in
        // the current client. The query has no archive condition, so archived entries count here,
        // unlike in findCRP.
        String ctxQuery = "select ctx.role from "
                + ContextRolePermission.class.getSimpleName()
                + " ctx where ctx.client.id = :clientId "
                + "and ctx.contextId = :pdId and ctx.contextName = :pd";
        Query q = entityManager.createQuery(ctxQuery);
        q.setParameter("clientId", identityManager.getCurrentClient().getId());
        q.setParameter("pd", ProcessDefinition.class.getSimpleName());
        q.setParameter("pdId", pd.getId());
        List<String> ctxRoles = q.getResultList();
        if (!ctxRoles.contains("deployer")) {
            throw new LoomException(String.format("Process %s doesn't have deployer rights.", processDefinitionId));
        }
        if (!ctxRoles.contains("starter")) {
            throw new LoomException(String.format("Process %s doesn't have starter rights.", processDefinitionId));
        }
        if (!ctxRoles.contains("owner")) {
            throw new LoomException(String.format("Process %s doesn't have owner rights.", processDefinitionId));
        }
        // The subprocess rewiring is done on the loaded entity before loop detection. It therefore
        // stays on that entity even when detectLoops reports a problem and the flag is not set.
        updateSubprocessRefeference(pd);
        // When detectLoops returns false, the definition is returned unpublished and only a
        // warning is logged; no exception reaches the caller.
        boolean noErrors = cpmManager.detectLoops(pd);
        if (noErrors) {
            pd.setPublished(true);
            pd.setLastModificationTimeStamp(Calendar.getInstance());
            pd.setLastModificationUser(identityManager.getCurrentUser());
            // Locks the definition's folder through the document manager with both flags true, and
            // only when the definition has a folder.
            if (pd.getParentFolder() != null) {
                documentManager.lockFolder(pd.getParentFolder().getId(),
                        true, true);
            }
            pd = entityManager.merge(pd);
            // The publish event is recorded after the merge, using the id, name and version of the
            // merged instance.
            processActionManager.published(pd.getId(), pd.getName(), pd.getVersion());
        } else {
            logger.warn(String.format("PD %s was not deployed because of exceptions", pd.getName()));
        }
        return pd;
    }

    @Override
    @WebMethod
    public Long setPDRepositoryManagedFlag(Long processDefinitionId, boolean repositoryManaged) {
        User currentUser = identityManager.getCurrentUser();

        boolean pgFound = false;
        for (Role role : currentUser.getRoles()) {
            if (role.getName().equals("processdesigner")) {
                pgFound = true;
                break;
            }
        }

        if (!pgFound) {
            throw new LoomException("You need to have 'process designer' role to set the value of 'process repository managed' flag");
        }

        ProcessDefinition pd = entityManager.find(ProcessDefinition.class,
                                                                      processDefinitionId);
        pd.setRepositoryManaged(repositoryManaged);
        pd = entityManager.merge(pd);
        return pd.getId();
    }

    @Override
    @WebMethod
    public Integer getPDLatestVersion(String name) {
        try {
            name = URLDecoder.decode(name, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            logger.warn(e);
        }

        Client client = identityManager.getCurrentClient();
        Query query = entityManager.createQuery("select pd.version from " + ProcessDefinition.class.getName() + " pd "  +
                                                    "where pd.client = :clientGot " +
                                                    "and pd.name = :name order by pd.version desc");
        query.setParameter("clientGot", client);
        query.setParameter("name", name);
        query.setMaxResults(1);
        // getUniqueResult turns "no row" into null, and null becomes 0 below.
        Integer version = (Integer)getUniqueResult(query);

        return version != null ? version : 0;
    }

    @Override
    @WebMethod
    public ProcessDefinition getProcessDefinitionForNameAndVersion(String name, int version) {
        try {
            name = URLDecoder.decode(name, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            logger.warn(e);
        }

        Query query = QueryHelper.createQuery("select pd from " + ProcessDefinition.class.getName() + " pd "  +
                "where pd.name = :name and pd.version= :version",
                new HashMap(), this,
                false, false, false, false, true, false,
                false);
        query.setParameter("name", name);
        query.setParameter("version", version);

        // disable the locale filters
        Session session = (Session) entityManager.getDelegate();
        // The filters are disabled on the underlying Hibernate Session, so they stay off for the
        // later queries of the same session, not only for this lookup.
        session.disableFilter("locale");
        session.disableFilter("defaultLocale");

        return (ProcessDefinition)getUniqueResult(query);
    }

    @Override
    @WebMethod
    public void setRepositoryOwners(Long processDefinitionId, String ownerNameListStr) {
        throw new LoomException("Not implemented");
    }

    @Override
    @WebMethod
    public List<Identity> getAllowedOwnersList() {
        Client client = identityManager.getCurrentClient();

        // first all groups
        String queryStr = String.format("SELECT membership.parent FROM %s membership join membership.user user  join user.roles role where role.name=:roleName and user.client=:client",
                                        Membership.class.getName());
        Query query = entityManager.createQuery(queryStr);
        query.setParameter("client", client);
        query.setParameter("roleName", "processdesigner");
        List<Identity> groups = query.getResultList();

        // then add all users
        queryStr = String.format("SELECT user FROM %s user  join user.roles role where role.name=:roleName and user.client=:client",
                                 User.class.getName());
        query = entityManager.createQuery(queryStr);
        query.setParameter("client", client);
        query.setParameter("roleName", "processdesigner");
        List<Identity> users = query.getResultList();

        // The user list is appended to the group list, so groups come first in the result.
        groups.addAll(users);
        return groups;
    }

    @Override
    @WebMethod
    public List<Identity> getOwnersList(Long processDefinitionId) {
        throw new LoomException("Not implemented");
    }

    // Wraps getSingleResult so that an empty result gives null. A result with more than one row
    // still throws.
    private final static Object getUniqueResult(final Query query) {
        try {
            return query.getSingleResult();
        } catch (final NoResultException e) {
            return null;
        }
    }

    // Picks the first name "Action N", starting with N = 1, that the event does not already use.
    // For example, if "Action 1" and "Action 3" exist, it returns "Action 2".
    private String createUniqueActionName(Event event) {
        int index = 1;
        while (event.getActionForName(String.format("%s %s", DEFAULT_ACTION_NAME_PREFIX, index)) != null) {
            ++index;
        }
        return String.format("%s %s", DEFAULT_ACTION_NAME_PREFIX, index);
    }

    // Creates or updates an action on the node's event of the given type. The event is created
    // when the node does not have one yet. A new action, marked by the -1 id, must not reuse a
    // name in that event. An existing action moves to this event if it was attached elsewhere. A
    // null name is replaced by a generated one. The action's delegation is replaced when it is
    // missing or names a different handler class, and it is then configured from the assignee
    // expression and the ";"-separated parameters.
    private Action addGraphElementAction(long actionOwnerId, long actionId, String eventTypeName,
                                         String actionName, String actionHandlerClassName, String assigneeExpression,
                                         String parameters) {
        Node actionOwner = entityManager.find(Node.class, actionOwnerId);
        Event event = actionOwner.getEvent(eventTypeName);
        if (event == null) {
            event = new Event(eventTypeName);
            actionOwner.addEvent(event);
            entityManager.persist(event);
        }
        // A duplicate name is checked only for new actions, so renaming an existing action onto a
        // taken name is not rejected here.
        if (actionId == UNDEFINED_ID_VALUE && event.getActionForName(actionName) != null) {
            throw new LoomException(String.format("Action with name %s already exists for the owner id %s, class %s",
                                                  actionName, actionOwner.getId(), actionOwner.getClass().getName()));
        }
        Action action = null;
        if (actionId == UNDEFINED_ID_VALUE ) {
            action = new Action();
            event.addAction(action);
        }
        else {
            action = entityManager.find(Action.class, actionId);
            Event oldEvent = action.getEvent();
            // Moving an action removes it from the old event's collection and merges that event
            // before adding the action to the new event, so it ends up in one event's list only.
            if (!event.equals(oldEvent)) {
                oldEvent.getActions().remove(action);
                entityManager.merge(oldEvent);
                event.addAction(action);
            }
        }
        if (actionName == null) {
            actionName = createUniqueActionName(event);
        }
        action.setName(actionName);
        action.setProcessDefinition(actionOwner.getProcessDefinition());
        // merge returns a managed copy of the event, so the action is looked up again by name in
        // that copy instead of keeping the instance created above.
        event = entityManager.merge(event);
        action = event.getActionForName(actionName);
        Delegation delegation = action.getActionDelegation();
        // A new Delegation is also created when the handler class is null, as createAction passes
        // it. In that case the new delegation carries a null class name.
        if (delegation == null || !delegation.getClassName().equals(actionHandlerClassName)) {
            delegation = new Delegation(actionHandlerClassName);
            action.setActionDelegation(delegation);
            entityManager.persist(delegation);
        }
        String delegationConfig = createDelegationConfig(assigneeExpression, parameters);
        action.getActionDelegation().setConfiguration(delegationConfig);
        delegation = entityManager.merge(delegation);
        // Forces the lazy delegation to load so that it is populated when the action is returned
        // to the web service caller.
        Hibernate.initialize(action.getActionDelegation());
        return  action;
    }


    // Turns an assignee expression and a "name=value;name=value" string into concatenated XML
    // elements. For example, expression "x" with parameters "a=1; b = 2" gives
    // "<expression>x</expression><a>1</a><b>2</b>". An empty string is returned when both inputs
    // are null or empty.
    private String createDelegationConfig(String assigneeExpression, String parameters) {
        if ((assigneeExpression == null || assigneeExpression.isEmpty()) &&
                (parameters == null || parameters.isEmpty())) {
            return new String();
        }
        StringBuilder builder = new StringBuilder();
        if (assigneeExpression != null && !assigneeExpression.isEmpty()) {
            builder.append(String.format("<expression>%s</expression>", assigneeExpression));
        }
        // StringTokenizer skips empty segments, so "a=1;;b=2" yields two elements.
        StringTokenizer tokenizer = new StringTokenizer(parameters != null ? parameters : "", ";");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // A token without "=" becomes an element with an empty value, such as "c" giving
            // "<c></c>". Extra "=" parts after the second are dropped, so "a=1=2" gives
            // "<a>1</a>".
            String [] elementNameValuePair = token.split("=");
            if (elementNameValuePair.length == 0) {
                continue;
            }
            String name = StringUtils.trim(elementNameValuePair[0]);
            String value = StringUtils.trim(elementNameValuePair.length > 1 ? elementNameValuePair[1] : "");
            // Names and values are inserted as given, without XML escaping.
            builder.append(String.format("<%s>%s</%s>", name, value, name));
        }
        return builder.toString();
    }

    @Override
    @WebMethod
    public void removeAction(long nodeId, long actionId) {
        Node node = entityManager.find(Node.class, nodeId);
        if (node == null) {
            throw new LoomException("There is no node for id " + nodeId);
        }
        Action action  = entityManager.find(Action.class, actionId);
        if (action == null) {
            throw new LoomException(String.format("action with id %s doesn't exist and can't be removed",
                                                  actionId));
        }
        if (action.getEvent().getGraphElement().getId() != nodeId) {
            throw new LoomException(String.format("action with id %s doesn't belong to the node with id %s",
                                                  actionId, nodeId));
        }
        GraphElement graphElement = action.getEvent().getGraphElement();
        Event event = action.getEvent();
        // When the action is the event's only action, the whole event is dropped from the
        // element's event map, which is keyed by event type, and then removed. Otherwise only the
        // action is unlinked and removed.
        if (event.getActions().size() == 1) {
            graphElement.getEvents().remove(event.getEventType());
            graphElement = entityManager.merge(graphElement);
            entityManager.remove(event);
        }
        else {
            // The action is taken out of the event's list, and its event reference is cleared,
            // before it is removed, so no managed event still lists it.
            event.getActions().remove(action);
            event = entityManager.merge(event);
            action.setEvent(null);
            action = entityManager.merge(action);
            entityManager.remove(action);
        }
    }

    @Override
    @WebMethod
    public String getProcessDefinitionSmartForm(Long processDefinitionId) {
        try {
            ProcessDefinition pd = entityManager.find(ProcessDefinition.class, processDefinitionId);
            if (pd.getXmlForm() == null || pd.getXmlForm().getContent() == null) {
                return "";
            }
            if (!(pd.getXmlForm().getContent() instanceof Blob)) {
                throw new LoomException("Unsupported smartform content - must be java.sql.Blob");
            }
            Blob blob = (Blob) pd.getXmlForm().getContent();
            InputStream is = blob.getBinaryStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer, "UTF-8");
            return writer.toString();
        } catch (Exception ex) {
            logger.error(ex);
            throw new LoomException(ex);
        }
    }

    @Override
    @WebMethod
    public void setProcessDefinitionSmartForm(Long processDefinitionId, String smartFormXML) {
        ProcessDefinition pd = entityManager.find(
                ProcessDefinition.class, processDefinitionId);
        try {
            smartFormXML = URLDecoder.decode(smartFormXML, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            logger.warn(e);
        }
        Document xmlForm = documentManager.createOrReplaceDocument(
                pd.getId(), smartFormXML.getBytes(), "xmlForm", "text/xml", "xmlForm changed");
        pd.setXmlForm(xmlForm);
        entityManager.merge(pd);
    }

    @Override
    @WebMethod
    public void setProcessDefinitionSectionDefinition(Long pdId, String sectionDefinition) {
        ProcessDefinition pd = entityManager.find(ProcessDefinition.class, pdId);
        try {
            sectionDefinition = URLDecoder.decode(sectionDefinition, "UTF-8");
            if (StringUtils.isNotBlank(sectionDefinition)) {
                // The mapping is built and persisted before the document is stored, so a parse
                // failure raises an exception without writing "section.xml".
                SmartFormHelper.initSectionMapping(XmlTree.load(new ByteArrayInputStream(sectionDefinition.getBytes())), pd);
                bpmDeploymentManager.persistProcessTempObjects(pd);
                documentManager.createOrReplaceDocument(pdId, sectionDefinition.getBytes(), "section.xml","text/xml", "section definition changed");
            }

        } catch (UnsupportedEncodingException e) {
            logger.warn(e);
        } catch (IOException e) {
            logger.warn(e);
            throw new LoomException(e);
        } catch (SAXException e) {
            logger.warn(e);
            throw new LoomException(e);
        }
    }

    // Picks the first free "Task N" name on the node, starting at 1. For example, with "Task 1"
    // and "Task 2" taken, it returns "Task 3".
    private String createTaskName(TaskNode node) {
        int index = 1;
        while (node.getTask(String.format("%s %s", DEFAULT_TASK_NAME_PREFIX, index)) != null) {
            ++index;
        }
        return String.format("%s %s", DEFAULT_TASK_NAME_PREFIX, index);
    }

    // Creates a task on a task node when taskId is -1, or updates an existing task of that node.
    // taskId must not be null because equals is called on it. The task receives the assignee
    // expression, the description and the swimlane shared by the node's tasks, and it is persisted
    // or merged accordingly.
    protected Task saveTask(Long taskNodeId, Long taskId, String taskName, String roleAssigment, String description) {
        Client client = identityManager.getCurrentClient();
        User currentUser = identityManager.getCurrentUser();
        Node node = entityManager.find(Node.class, taskNodeId);
        if (node == null || !(node instanceof TaskNode)) {
            throw new LoomException("Wrong node id " + taskNodeId);
        }
        TaskNode taskNode = (TaskNode) node;
        // The taskName argument is replaced with the next free "Task N" name, both when creating
        // and when updating a task.
        taskName = createTaskName(taskNode);
        Task task = null;
        if (!taskId.equals(UNDEFINED_ID_VALUE)) {
            task = entityManager.find(Task.class, taskId);
            if (task.getTaskNode() == null || !task.getTaskNode().getId().equals(taskNodeId)) {
                throw new LoomException(String.format("Task id %s doesn't belong to node %s",
                                                      taskId, taskNodeId));
            }
            task.setName(taskName);
            task.setLastModificationUser(currentUser);
            task.setLastModificationTimeStamp(Calendar.getInstance());
            task.setClient(client);
        }
        else {
            // A new task is built through EntityHelper with the current client and user, and it is
            // tied to the node and to the process's task management definition.
            task = EntityHelper.createBasicEntity(Task.class, taskName, client, currentUser, logger);
            task.setTaskNode(taskNode);
            task.setTaskMgmtDefinition(taskNode.getProcessDefinition().getTaskMgmtDefinition());
        }
        task.setActorIdExpression(roleAssigment);
        task.setDescription(description);

        // reuse the swimlane of the node's other tasks
        Swimlane swimlane = null;
        // The loop keeps the last non-null swimlane met in the node's task set. When updating,
        // that set includes the task itself, so its own swimlane can be the one chosen.
        for (Task tmpTask : taskNode.getTasks()) {
            if (tmpTask.getSwimlane() != null) {
                swimlane = tmpTask.getSwimlane();
            }
        }
        task.setSwimlane(swimlane);

        // Updates are merged and new tasks are persisted; the merged copy is returned for updates.
        if (!taskId.equals(UNDEFINED_ID_VALUE)) {
            task = entityManager.merge(task);
        }
        else {
            entityManager.persist(task);
        }
        return task;
    }

    @Override
    @WebMethod
    public void removeTask(Long taskNodeId, Long taskId) {
        Node node = entityManager.find(Node.class, taskNodeId);
        if (node == null) {
            throw new LoomException("There is no nodes for id %s" + taskNodeId);
        }
        if (!(node instanceof TaskNode)) {
            throw new LoomException(
                    String.format("Node for id %s is not task node", taskNodeId));
        }
        Task task  = entityManager.find(Task.class, taskId);
        if (task == null) {
            throw new LoomException("There is no task for id " + taskId);
        }
        if (!task.getTaskNode().equals(node)) {
            throw new LoomException(String.format("Node for id %s is not parent node for the task %s",
                                                  taskNodeId, taskId));
        }
        // The task is unlinked from its swimlane and from the node before the node is merged. Its
        // own references are then nulled and merged, so nothing managed still points at it when it
        // is removed.
        if (task.getSwimlane() != null) {
            task.getSwimlane().getTasks().remove(task);
        }
        ((TaskNode)node).getTasks().remove(task);
        node = entityManager.merge(node);
        task.setTaskMgmtDefinition(null);
        task.setTaskNode(null);
        task.setSwimlane(null);
        task = entityManager.merge(task);
        entityManager.remove(task);
    }

    @Override
    @WebMethod(exclude = true)
    public void saveSwimlane(Long processDefinitionId, Long swimlaneId, String swimlaneName, String assigneeExpression) {
        ProcessDefinition pd = entityManager.find(ProcessDefinition.class, processDefinitionId);
        if (pd == null) {
            throw new LoomException("There is no process for id " + processDefinitionId);
        }
        // New swimlane names must be unique among the definition's swimlanes. Existing swimlanes
        // are not checked for name clashes.
        if (swimlaneId.equals(UNDEFINED_ID_VALUE) &&
                pd.getTaskMgmtDefinition().getSwimlanes().get(swimlaneName) != null) {
            throw new LoomException(String.format("Swimlane with name %s already exists in the process with id %s",
                                                  swimlaneName, processDefinitionId));
        }
        Swimlane swimlane = null;
        if (!swimlaneId.equals(UNDEFINED_ID_VALUE)) {
            swimlane = entityManager.find(Swimlane.class, swimlaneId);
            // An existing swimlane must belong to this definition, checked through its task
            // management definition.
            if (swimlane == null ||
                    !swimlane.getTaskMgmtDefinition().getProcessDefinition().getId().equals(processDefinitionId)) {
                throw new LoomException(String.format("Swimlane id %s doesn't belong to process %s",
                                                      swimlaneId, processDefinitionId));
            }
        }
        else {
            swimlane = new Swimlane();
            swimlane.setTaskMgmtDefinition(pd.getTaskMgmtDefinition());
        }
        swimlane.setName(swimlaneName);
        swimlane.setActorIdExpression(assigneeExpression);
        if (!swimlaneId.equals(UNDEFINED_ID_VALUE)) {
            entityManager.merge(swimlane);
        }
        else {
            entityManager.persist(swimlane);
        }
    }

    @Override
    @WebMethod
    public void removeSwimlane(Long processDefinitionId, Long swimlaneId) {
        ProcessDefinition pd = entityManager.find(ProcessDefinition.class, processDefinitionId);
        if (pd == null) {
            throw new LoomException(String.format("There is no process for id %s", processDefinitionId));
        }
        Swimlane swimlane  = entityManager.find(Swimlane.class, swimlaneId);
        if (swimlane == null) {
            throw new LoomException("There is no swimlane for id %s" + swimlaneId);
        }
        if (!pd.getTaskMgmtDefinition().getSwimlanes().containsValue(swimlane)) {
            throw new LoomException(String.format("Process with id %s is not a process for swimlane %s",
                                                  processDefinitionId, swimlaneId));
        }
        // The swimlane map is keyed by swimlane name, so the entry is removed by name before the
        // entity itself is removed.
        pd.getTaskMgmtDefinition().getSwimlanes().remove(swimlane.getName());
        entityManager.remove(swimlane);
    }

    @Override
    @WebMethod
    public List<Swimlane> getSwimlanesForProcessDefinition(Long processDefinitionId) {
        ProcessDefinition pd = entityManager.find(ProcessDefinition.class, processDefinitionId);
        if (pd == null) {
            throw new LoomException("There is no process for id " + processDefinitionId);
        }
        return new ArrayList<Swimlane>(pd.getTaskMgmtDefinition().getSwimlaneSet());
    }

    @Override
    @WebMethod
    public List<Action> getActionsForNode(long nodeId) {
        List<Action> result = new ArrayList<Action>();
        Node node = entityManager.find(Node.class, nodeId);
        for (Event event : node.getEvents().values()) {
            for (Object actionObj : event.getActions()) {
                Action action = (Action) actionObj;
                Hibernate.initialize(action.getActionDelegation());
                result.add((Action)actionObj);
            }
        }
        return result;
    }

    @Override
    @WebMethod
    public List<Node> getNodesForProcessDefinitionID(Long processDefinitionIDGot) {
        return nodeManager.findNodesByProcessDefinitionID(processDefinitionIDGot);
    }

    @Override
    @WebMethod
    public List<Task> getTasksForNodeID(Long nodeIdGot) {
        return taskManager.findTasksByNodeID(nodeIdGot);
    }

    // Adds a new task named "Task N" to the node, with null assignee and description, by calling
    // saveTask with the -1 sentinel.
    @Override
    @WebMethod
    public Task  createTaskForNode(Long nodeIdGot) {
        return saveTask(nodeIdGot,UNDEFINED_ID_VALUE , null,null,null);
    }

    @Override
    @WebMethod
    public ProcessDefinition restoreProcessDefinitionFromVersion(String
            processDefinitionName,
            Integer version) {
        try {
            processDefinitionName = URLDecoder.decode(processDefinitionName, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            logger.warn(e);
        }

        // This helper URL-decodes the name again after the decode above.
        ProcessDefinition processDefinition = getProcessDefinitionForNameAndVersion(processDefinitionName, version);
        if (processDefinition == null) {
            throw new LoomException(String.format("There is no process definitions for name %s and version %s",
                                                  processDefinitionName, version));
        }
        Integer latestVersion = getPDLatestVersion(processDefinitionName);
        User user = identityManager.getCurrentUser();

        try {
            // The clone fills this map with each new node as key and its original node as value.
            // mergeNodeTransitions depends on this to rebuild the edges.
            Map<Node, Node> new2OldMap = new HashMap<Node, Node>();
            ProcessDefinition result = processDefinition.clone(new2OldMap);
            result.setCreationUser(user);
            result.setCreationTimeStamp(Calendar.getInstance());
            result.setLastModificationUser(user);
            result.setLastModificationTimeStamp(Calendar.getInstance());
            result.setVersion(latestVersion + 1);
            result.setPublished(false);

            mergeNodeTransitions(result, processDefinition, new2OldMap);
            // Tasks, events and actions are copied into the clone's temp beans list before it is
            // persisted. The beans themselves are saved later by persistProcessTempObjects.
            mergeTasks(result, processDefinition);

            // An existing folder on the clone is persisted before the clone. It is replaced
            // further down by a copy of the source definition's folder.
            if (result.getParentFolder() != null) {
                entityManager.persist(result.getParentFolder());
            }
            entityManager.persist(result);
            // Swimlane assignment runs after the clone is persisted and looks up the clone's
            // swimlanes by the names of the source swimlanes.
            assignSwimlaneToTask(result, processDefinition);

            if (processDefinition.getParentFolder() != null) {
                Folder folder = documentManager.copyFolder(processDefinition.getParentFolder().getId(), true);
                result.setParentFolder(folder);
                Folder pdTemplateFolder = null;
                // Looks for a child folder named "pd_template", in any letter case, in the copied
                // folder and creates one when it is missing. The folder found or created is then
                // locked with both flags false.
                if (folder.getFolders() != null && !folder.getFolders().isEmpty()) {
                    Folder child;
                    for (Iterator iterator = folder.getFolders().iterator();  iterator.hasNext();) {
                        child = (Folder)iterator.next();
                        if (child.getName().equalsIgnoreCase("pd_template")) {
                            pdTemplateFolder=child;
                            break;
                        }
                    }
                }
                if (pdTemplateFolder == null) {
                    pdTemplateFolder = documentManager.createSubFolder(folder.getId(), "pd_template");
                }
                documentManager.lockFolder(pdTemplateFolder.getId(), false, false);
            }
            processDefinitionManager.cloneContextRolePermissions(processDefinition, result);
            processDefinitionManager.cloneSectionNodeMappings(processDefinition, result);
            bpmDeploymentManager.persistProcessTempObjects(result);

            processActionManager.restored(result.getId(), result.getName(), version, result.getVersion());
            // The result of loop detection is not used here, and the restored definition is
            // returned either way.
            cpmManager.detectLoops(result);
            return result;
        }
        catch (CloneNotSupportedException ex) {
            logger.error(ex);
            throw new LoomException(ex);
        }
    }

    /**
     * Points every subprocess reference of the given process to the latest version of the subprocess.
     * @param definition the parent process, which is published and contains subprocesses.
     */
    private void updateSubprocessRefeference(ProcessDefinition definition) {
        List<Node> nodes = definition.getNodes();
        for (Node node : nodes) {
            // isAssignableFrom also matches subclasses of ProcessState.
            if (ProcessState.class.isAssignableFrom(node.getClass())) {
                ProcessState subState = (ProcessState) node;
                ProcessDefinition subProcess = subState.getSubProcessDefinition();
                ProcessDefinition newSubProcess = processDefinitionManager.findLatestProcessDefinitionByName(subProcess.getName());
                // The reference is replaced only when the newest definition for that name has a
                // different id.
                if (!subProcess.getId().equals(newSubProcess.getId())) {
                    subState.setSubProcessDefinition(newSubProcess);
                }
            }
        }
    }

    // Applies the properties present in a WSEntity to an existing action and returns it as a
    // one-element list. A missing delegation is created first and bound to the process of the
    // action's node. Properties that are absent leave the matching fields unchanged.
    private List<Object> mergeActionWSEntity(WSEntity mergeBeanGot) {
        if (mergeBeanGot.getId() == null) {
            throw new LoomException("Action id is null");
        }
        Action action = entityManager.find(Action.class, mergeBeanGot.getId());
        if (action == null) {
            throw new LoomException("Action id is wrong : " + mergeBeanGot.getId());
        }
        Delegation actionDelegation = action.getActionDelegation();
        if (actionDelegation == null) {
            actionDelegation = new Delegation();
            actionDelegation.setProcessDefinition(action.getEvent().getGraphElement().getProcessDefinition());
            action.setActionDelegation(actionDelegation);
            entityManager.persist(actionDelegation);
        }
        // XXX: better use reflection here?
        if (mergeBeanGot.getPropertyByName(("name")) != null) {
            action.setName(mergeBeanGot.getPropertyByName("name").getValue());
        }
        if (mergeBeanGot.getPropertyByName(("eventType")) != null) {
            String eventType = mergeBeanGot.getPropertyByName("eventType").getValue();
            // Changing the event type moves the action from its current event to the node's event
            // of the new type. That event is created when missing, and both events are merged.
            if (!action.getEventType().equals(eventType)) {
                Node node = (Node) action.getEvent().getGraphElement();
                Event oldEvent = action.getEvent();
                Event event = node.getEvent(eventType);
                if (event == null) {
                    event = new Event(eventType);
                    node.addEvent(event);
                    entityManager.persist(event);
                }
                oldEvent.removeAction(action);
                event.addAction(action);
                action.setEvent(event);
                entityManager.merge(oldEvent);
                entityManager.merge(event);
            }
        }
        if (mergeBeanGot.getPropertyByName(("assigneeExpression")) != null) {
            // The new assignee expression is combined with the action's current XML parameters
            // into one delegation configuration.
            String parameters = action.getXMLParameters();
            String configuration =
                    createDelegationConfig(mergeBeanGot.getPropertyByName("assigneeExpression").getValue(), parameters);
            actionDelegation.setConfiguration(configuration);
        }
        if (mergeBeanGot.getPropertyByName(("actionClass")) != null) {
            String actionClassName = mergeBeanGot.getPropertyByName("actionClass").getValue();
            try {
                // A class name without a dot is taken as a simple name in the
                // com.solsarel.bpm.actionhandler package. The class must load and implement
                // ActionHandler.
                if (!actionClassName.contains(".")) {
                    actionClassName = "com.solsarel.bpm.actionhandler." + actionClassName;
                }
                Class clazz = Class.forName(actionClassName);
                if (!ActionHandler.class.isAssignableFrom(clazz)) {
                    throw new LoomException("Invalid action class name " + actionClassName);
                }
            }
            catch (Exception ex) {
                throw new LoomException("Invalid action class name " + actionClassName);
            }
            actionDelegation.setClassName(actionClassName);
        }
        // Parameters are URL-decoded and combined with the action's current assignee expression.
        // When both assigneeExpression and parameters are sent, this step runs last, and its
        // configuration is the one kept.
        if (mergeBeanGot.getPropertyByName(("parameters")) != null) {
            String expression = action.getAssigneeExpression();
            String paramValue = mergeBeanGot.getPropertyByName("parameters").getValue();
            try {
                paramValue = URLDecoder.decode(paramValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }
            String configuration = createDelegationConfig(expression, paramValue);
            actionDelegation.setConfiguration(configuration);
        }
        entityManager.merge(actionDelegation);
        action = entityManager.merge(action);
        return Arrays.asList(action);
    }

    // Applies the properties present in a WSEntity to a swimlane, URL-decoding each value, and
    // returns the merged swimlane as a one-element list.
    private List<Object> mergeSwimlaneWSEntity(WSEntity mergeBeanGot) {
        if (mergeBeanGot.getId() == null) {
            throw new LoomException("Swimlane id is null");
        }
        Swimlane swimlane = entityManager.find(Swimlane.class, mergeBeanGot.getId());
        if (swimlane == null) {
            throw new LoomException("Swimlane id is wrong : " + mergeBeanGot.getId());
        }
        // XXX: better use reflection here?
        if (mergeBeanGot.getPropertyByName(("name")) != null) {
            swimlane.setName(urlDecode(mergeBeanGot.getPropertyByName("name").getValue()));
        }
        if (mergeBeanGot.getPropertyByName(("actorIdExpression")) != null) {
            swimlane.setActorIdExpression(urlDecode(mergeBeanGot.getPropertyByName("actorIdExpression").getValue()));
        }
        if (mergeBeanGot.getPropertyByName(("pooledActorsExpression")) != null) {
            swimlane.setPooledActorsExpression(urlDecode(mergeBeanGot.getPropertyByName("pooledActorsExpression").getValue()));
        }
        if (mergeBeanGot.getPropertyByName(("description")) != null) {
            swimlane.setDescription(urlDecode(mergeBeanGot.getPropertyByName("description").getValue()));
        }
        // A swimlane without an assignment delegation gets one that uses
        // LoomExpressionAssignmentHandlerImpl. Its configuration holds only the expression
        // element, or is empty when the expression is empty.
        if (mergeBeanGot.getPropertyByName(("assigneeExpression")) != null) {
            Delegation assigmentDelegation = swimlane.getAssignmentDelegation();
            if (assigmentDelegation == null) {
                assigmentDelegation = new Delegation();
                assigmentDelegation.setClassName(LoomExpressionAssignmentHandlerImpl.class.getName());
                assigmentDelegation.setProcessDefinition(swimlane.getTaskMgmtDefinition().getProcessDefinition());
                swimlane.setAssignmentDelegation(assigmentDelegation);
                entityManager.persist(assigmentDelegation);
            }
            String configuration = createDelegationConfig(urlDecode(mergeBeanGot.getPropertyByName("assigneeExpression").getValue()), "");
            assigmentDelegation.setConfiguration(configuration);
            entityManager.merge(assigmentDelegation);
        }
        swimlane = entityManager.merge(swimlane);
        return Arrays.asList(swimlane);
    }

    @Override
    @WebMethod
    public List<Object> mergeEntity(WSEntity mergeBeanGot) {
        String className = mergeBeanGot.getClassName();
        if (className.equals(Swimlane.class.getSimpleName())) {
            return mergeSwimlaneWSEntity(mergeBeanGot);
        }
        else if (className.equals(MailNode.class.getSimpleName())) {
            // A mail node is first merged generically. Then its first translation, if it has a
            // null locale, receives the subject and content read back from the node's mail
            // configuration.
            List<Object> result = Arrays.asList(genericEntityManager.merge(mergeBeanGot).toArray());
            // replace the default translation values (with null locale) with the mail node's subject and content
            MailNode mailNode = (MailNode) nodeManager.findNodeByID(mergeBeanGot.getId());
            if (!mailNode.getTranslations().isEmpty()) {
                Translation defaultTranslation = mailNode.getTranslations().get(0);
                if (defaultTranslation.getLocale() == null) {
                    Map<String, String> conf = EmailHelper.extractMailNodeConf(mailNode);
                    defaultTranslation.setSubject(conf.get("subject"));
                    defaultTranslation.setContent(conf.get("content"));
                }
            }
            return result;
        }
        else if (className.equals(Action.class.getSimpleName())) {
            return mergeActionWSEntity(mergeBeanGot);
        }
        else if (className.equals(ProcessDefinition.class.getSimpleName())) {
            // Reads the non-archived context role permissions of the definition. Only roles that
            // already have such an entry are considered for updates.
            String ctxQuery = "select ctx from " + ContextRolePermission.class.getSimpleName()
                        + " ctx where ctx.client.id = :clientId and ctx.archive = false and ctx.contextId = :pdId and ctx.contextName = :pd";
            Query q = entityManager.createQuery(ctxQuery);
            q.setParameter("clientId", identityManager.getCurrentClient().getId());
            q.setParameter("pdId", mergeBeanGot.getId());
            q.setParameter("pd", "ProcessDefinition");
            List<ContextRolePermission> ctxList = q.getResultList();
            Set<String> rolesSet = new HashSet<String>();
            for (ContextRolePermission one : ctxList) {
                WSEntityProperty roleProps = mergeBeanGot.getPropertyByName(one.getRole() + "Expression");
                // once per role: its permissions become one for each identity of the expression
                if (roleProps != null && rolesSet.add(one.getRole())) {
                    String identityStr = roleProps.getValue();
                    setContextRolePermission(mergeBeanGot.getId(), identityStr, one.getRole());
                }
            }
            return Arrays.asList(genericEntityManager.merge(mergeBeanGot).toArray());
        } else if (className.equals(Decision.class.getSimpleName())) {
            // A decision that is not found is returned as a list holding null. The properties are
            // applied only when the decision exists.
            Decision decision = entityManager.find(Decision.class, mergeBeanGot.getId());
            if(decision != null ) {
                if(mergeBeanGot.getPropertyByName("decisionClassName") != null) {
                    decision.setDecisionClassName(mergeBeanGot.getPropertyStringValue("decisionClassName"));
                }
                if(mergeBeanGot.getPropertyByName("decisionConfiguration") != null) {
                    String conf = mergeBeanGot.getPropertyStringValue("decisionConfiguration");
                    try {
                        // The configuration is URL-decoded and then XML-unescaped. For example,
                        // "%26lt%3B" becomes "&lt;", which then becomes "<".
                        conf = URLDecoder.decode(conf, StandardCharsets.UTF_8.name());
                        conf = StringEscapeUtils.unescapeXml(conf);
                    } catch (UnsupportedEncodingException e) {
                        logger.warn(e);
                    }
                    decision.setDecisionConfiguration(conf);
                }
            }
        	return Collections.<Object>singletonList(decision);
        } else {
            return Arrays.asList(genericEntityManager.merge(mergeBeanGot).toArray());
        }
    }

    @Override
    @WebMethod
    public Swimlane getSwimlaneForID(Long swimlaneId) {
        return entityManager.find(Swimlane.class, swimlaneId);
    }

    @Override
    @WebMethod
    public Action createAction(Long nodeId) {
        return addGraphElementAction(nodeId, UNDEFINED_ID_VALUE, Event.EVENTTYPE_NODE_ENTER, null, null, null, null);
    }

    @Override
    @WebMethod
    public Action getActionForID(Long actionId) {
        Action action = entityManager.find(Action.class, actionId);
        Hibernate.initialize(action.getActionDelegation());
        Hibernate.initialize(action.getEvent());
        return action;
    }

    @Override
    @WebMethod
    public Task getTaskForID(Long taskId) {
        return entityManager.find(Task.class, taskId);
    }

    // Rebuilds the transitions for a cloned definition. It gathers every leaving and arriving
    // transition of the original nodes, and the set keeps each transition once. It creates a new
    // transition for each and attaches its ends to the cloned nodes, found by reverse lookup in
    // the new-to-old map.
    private void mergeNodeTransitions(ProcessDefinition clonePD, ProcessDefinition originalPD,
                                      Map<Node, Node> new2OldMap) {
        Set<Transition> set = new HashSet<Transition>();
        for (Node node : clonePD.getNodes()) {
            Node sourceNode = new2OldMap.get(node);
            for (Transition sourceTransition : sourceNode.getLeavingTransitions()) {
                set.add(sourceTransition);
            }
            for (Transition sourceTransition : sourceNode.getArrivingTransitions()) {
                set.add(sourceTransition);
            }
        }
        for(Transition sourceTransition : set) {
            Transition transition = EntityHelper.createBasicEntity(Transition.class, sourceTransition.getName(),
                                                                   identityManager, logger);
            transition.setSignavioShapeId(sourceTransition.getSignavioShapeId());
            if (sourceTransition.getFrom() != null) {
                Node originalFrom = sourceTransition.getFrom();
                Node cloneFrom = null;
                // The reverse lookup scans the whole map for each end of each transition, so the
                // work grows with transitions times nodes.
                for (Node one : new2OldMap.keySet()) {
                    if (new2OldMap.get(one).equals(originalFrom)) {
                        cloneFrom = one;
                    }
                }
                // A transition whose original source has no clone in the map is skipped entirely,
                // target included.
                if (cloneFrom == null) {
                    continue;
                }
                transition.setFrom(cloneFrom);
                cloneFrom.getLeavingTransitions().add(transition);
                // Translations are copied only inside this branch, that is, for transitions that
                // have a source node.
                for (Translation translation : sourceTransition.getTranslations()) {
                    try {
                        transition.getTranslations().add((Translation)translation.clone());
                    } catch (CloneNotSupportedException e) {
                        logger.error(e);
                    }
                }
            }
            if (sourceTransition.getTo() != null) {
                Node originalTo = sourceTransition.getTo();
                Node cloneTo = null;
                for (Node one : new2OldMap.keySet()) {
                    if (new2OldMap.get(one).equals(originalTo)) {
                        cloneTo = one;
                    }
                }
                transition.setTo(cloneTo);
                cloneTo.getArrivingTransitions().add(transition);
            }
        }
    }

    @Override
    @WebMethod(exclude = true)
    public void mergeSwimlanes(ProcessDefinition target, ProcessDefinition source) {
        Set<Swimlane> deployedSwimlanesSet = source.getTaskMgmtDefinition().getSwimlaneSet();
        for (Swimlane persistedSwimlane : deployedSwimlanesSet) {
            Swimlane swimlane = target.getTaskMgmtDefinition().getSwimlane(persistedSwimlane.getName());
            swimlane.setActorIdExpression(persistedSwimlane.getActorIdExpression());
            swimlane.setPooledActorsExpression(persistedSwimlane.getPooledActorsExpression());
            if (persistedSwimlane.getAssignmentDelegation() != null) {
                Delegation dlg = new Delegation(persistedSwimlane.getAssignmentDelegation());
                dlg.setProcessDefinition(target);
                swimlane.setAssignmentDelegation(dlg);
            }
        }
    }
    
    @Override
    @WebMethod(exclude = true)
    public void mergeTasks(ProcessDefinition processDefinition, ProcessDefinition latestPersistedProcessDefinition) {
        Map<String, Node> nodeMap = processDefinition.getNodesMap();
        Map<String, Node> deployedNodeMap =  latestPersistedProcessDefinition.getNodesMap();

        // All queued link definitions are dropped first. The copied tasks then queue their own
        // links again through copyAllTasks.
        removeAllLinkdefinitionsFromPD(processDefinition);

        for (String key : nodeMap.keySet()) {
            Node node = nodeMap.get(key);
            if ( !(node instanceof TaskNode)) {
                continue;
            }
            Node persistedNode = deployedNodeMap.get(key);
            if (persistedNode == null || !(persistedNode instanceof TaskNode)) {
                continue;
            }
            TaskNode taskNode = (TaskNode) node;
            TaskNode persistentTaskNode = (TaskNode) persistedNode;

            removeAllTasksFromTaskNode(taskNode);
            try {
                copyAllTasks(persistentTaskNode, taskNode);
            } catch (CloneNotSupportedException e) {
                logger.warn(String.format("Failed to clone Task[%s]", persistentTaskNode.getName()));
                e.printStackTrace();
            }

            // adding events
            for (Event event : persistentTaskNode.getEvents().values()) {
                Event targetEvent = new Event(taskNode, event.getEventType());
                for (Object actionObj : event.getActions()) {
                    Action action = (Action)actionObj;
                    Action targetAction = new Action();
                    targetEvent.addAction(targetAction);
                    copyActions(action, targetAction, targetEvent, taskNode);
                    processDefinition.getTempBeansToPersist().add(targetAction);
                }
                processDefinition.getTempBeansToPersist().add(targetEvent);
                taskNode.addEvent(targetEvent);
            }

        }
    }

    // For every task node found under the same key in both definitions, adds each target task to
    // the target definition's swimlane named like the source task's swimlane. Tasks missing by
    // name on the target, and source tasks without a swimlane, are skipped.
    public void assignSwimlaneToTask(ProcessDefinition processDefinition, ProcessDefinition latestPersistedProcessDefinition) {
        Map<String, Node> nodeMap = processDefinition.getNodesMap();
        Map<String, Node> deployedNodeMap =  latestPersistedProcessDefinition.getNodesMap();

        for (String key : nodeMap.keySet()) {
            Node node = nodeMap.get(key);
            if ( !(node instanceof TaskNode)) {
                continue;
            }
            Node persistedNode = deployedNodeMap.get(key);
            if (persistedNode == null || !(persistedNode instanceof TaskNode)) {
                continue;
            }
            TaskNode target = (TaskNode) node;
            TaskNode source = (TaskNode) persistedNode;
            Set<Task> taskSet = source.getTasks();
            for (Task sourceTask : taskSet) {
                Task targetTask = target.getTask(sourceTask.getName());
                Swimlane sourceSwimlane = sourceTask.getSwimlane();
                if (targetTask == null || sourceSwimlane == null) {
                    continue;
                }
                Swimlane targetSwimlane =
                        target.getProcessDefinition().getTaskMgmtDefinition().getSwimlane(sourceSwimlane.getName());
                targetSwimlane.addTask(targetTask);
            }
        }
    }
    
    // Matching link definitions are collected into a separate list first and removed afterwards.
    // Removing them inside the loop would modify the list while it is being iterated.
    private void removeAllLinkdefinitionsFromPD(ProcessDefinition pd) {
        List<Object> links = new LinkedList<Object>();
        for (Object obj : pd.getTempBeansToPersist()) {
            if ( !(obj instanceof LinkDefinition)) {
                continue;
            }
            links.add(obj);
        }
        pd.getTempBeansToPersist().removeAll(links);
    }
    
    // Removes each task of the node, together with its link definitions and events, from the temp
    // beans list and from the task management definition's name map, then empties the node's task
    // set and task map.
    private void removeAllTasksFromTaskNode(TaskNode taskNode) {
        ProcessDefinition pd = taskNode.getProcessDefinition();
        for (Task task : taskNode.getTasks()) {
            if (task.getLinks()!=null) {
                for (LinkDefinition linkDef : task.getLinks()) {
                pd.getTempBeansToPersist().remove(linkDef);
                }
            }
            if (task.getEvents() != null) {
                for (Event event : task.getEvents().values()) {
                    pd.getTempBeansToPersist().remove(event);
                }
            }
            pd.getTempBeansToPersist().remove(task);
            pd.getTaskMgmtDefinition().getTasks().remove(task.getName());
        }
        // Calling removeAll with the set itself empties it after the loop has finished reading it.
        taskNode.getTasks().removeAll(taskNode.getTasks());
        taskNode.getTasksMap().clear();
        
    }
    
    
    // Builds a fresh copy of each source task on the target node, field by field. Creation and
    // modification fields are set to the current user and time, and the task is linked to the
    // target definition's start state and task management. The copy is queued and added to the
    // node before its links and events are copied. A translation clone failure propagates to the
    // caller.
    private void copyAllTasks(TaskNode source, TaskNode target) throws CloneNotSupportedException {
        User currentUser = identityManager.getCurrentUser();
        Set<Task> taskSet = source.getTasks();
        for (Task sourceTask : taskSet) {
            
            Task targetTask = new Task();
            targetTask.setTaskMgmtDefinition(target.getProcessDefinition().getTaskMgmtDefinition());
            targetTask.setActorIdExpression(sourceTask.getActorIdExpression());
            targetTask.setAdhoc(sourceTask.isAdhoc());
            if (sourceTask.getAssignmentDelegation()!=null) {
                targetTask.setAssignmentDelegation(new Delegation(sourceTask.getAssignmentDelegation()));
            }
            targetTask.setBlocking(sourceTask.isBlocking());
            targetTask.setCondition(sourceTask.getCondition());
            targetTask.setCountBlogEntries(sourceTask.getCountBlogEntries());
            targetTask.setCountDocuments(sourceTask.getCountDocuments());
            targetTask.setDescription(sourceTask.getDescription());
            targetTask.setDueDate(sourceTask.getDueDate());
            targetTask.setPooledActorsExpression(sourceTask.getPooledActorsExpression());
            targetTask.setPriority(sourceTask.getPriority());
            targetTask.setSignalling(sourceTask.isSignalling());
            targetTask.setStartState((StartState)target.getProcessDefinition().getStartState());
            targetTask.setTaskNode(target);
            targetTask.setCreationTimeStamp(Calendar.getInstance());
            targetTask.setCreationUser(currentUser);
            targetTask.setArchivationTimeStamp(sourceTask.getArchivationTimeStamp());
            targetTask.setArchive(sourceTask.isArchive());
            targetTask.setClassName(sourceTask.getClassName());
            targetTask.setLastModificationTimeStamp(Calendar.getInstance());
            targetTask.setLastModificationUser(currentUser);
            targetTask.setArchivationUser(sourceTask.getArchivationUser());
            targetTask.setClient(sourceTask.getClient());
            targetTask.setDeleted(false);
            targetTask.setName(sourceTask.getName());
            targetTask.setProcessDefinition(target.getProcessDefinition());
            targetTask.setTranslations(new ArrayList<Translation>());
            for (Translation translation : sourceTask.getTranslations()) {
                targetTask.getTranslations().add((Translation)translation.clone());
            }
            
            target.getProcessDefinition().getTempBeansToPersist().add(targetTask);
            target.addTask(targetTask);
            
            if (sourceTask.getLinks()!=null) {
                targetTask.setLinkDefinitions(new TreeSet<LinkDefinition>());
                // Each copied link points at the new task through setTask and is queued in the
                // target definition's temp beans list.
                for (LinkDefinition sourceLink : sourceTask.getLinks()) {
                    LinkDefinition targetLink = new LinkDefinition();
                    targetLink.setTask(targetTask);
                    targetLink.setCreationTimeStamp(Calendar.getInstance());
                    targetLink.setClient(sourceTask.getClient());
                    targetLink.setArchivationTimeStamp(sourceLink.getArchivationTimeStamp());
                    targetLink.setArchivationUser(sourceLink.getArchivationUser());
                    targetLink.setArchive(sourceLink.isArchive());
                    targetLink.setCreationUser(currentUser);
                    targetLink.setLastModificationTimeStamp(Calendar.getInstance());
                    targetLink.setLastModificationUser(currentUser);
                    targetLink.setClassName(sourceLink.getClassName());
                    targetLink.setDeleted(false);
                    targetLink.setName(sourceLink.getName());
                    targetLink.setLinkHandlerClass(sourceLink.getLinkHandlerClass());
                    targetLink.setParameter1(sourceLink.getParameter1());
                    targetLink.setParameter2(sourceLink.getParameter2());
                    targetLink.setParameter3(sourceLink.getParameter3());
                    target.getProcessDefinition().getTempBeansToPersist().add(targetLink);
                    
                }
            }
                if (sourceTask.getEvents()!=null) {
                    // Each task event is recreated on the new task. Its copied actions are tied to
                    // it through setEvent inside copyActions and are queued separately.
                    for (Event sourceEvent : sourceTask.getEvents().values()) {
                        Event targetEvent = new Event(targetTask, sourceEvent.getEventType());
                        if (sourceEvent.getActions() != null) {
                            for (Object sourceActionObj : sourceEvent.getActions()) {
                                Action sourceAction = (Action)sourceActionObj;
                                Action targetAction = new Action();
                                copyActions(sourceAction, targetAction, targetEvent, target);
                                target.getProcessDefinition().getTempBeansToPersist().add(targetAction);
                            }
                            
                        }
                        targetTask.addEvent(targetEvent);
                        target.getProcessDefinition().getTempBeansToPersist().add(targetEvent);
                    }
                }
        }
    }
    
    // Copies one action onto a new Action that belongs to the given event and to the target node's
    // definition. The delegation is duplicated. When the source delegation has an empty
    // configuration, the action class and parameters are copied too. A referenced action is copied
    // recursively and queued for persisting.
    private void copyActions(Action sourceAction, Action targetAction, Event targetEvent, TaskNode target) {
        if (sourceAction.getActionDelegation() != null) {
            targetAction.setActionDelegation(new Delegation(sourceAction.getActionDelegation()));
            if (StringUtils.isEmpty(sourceAction.getActionDelegation().getConfiguration())) {
                targetAction.setActionClass(sourceAction.getActionClass());
                targetAction.setParameters(sourceAction.getParameters());
            }
        }
        targetAction.setActionExpression(sourceAction.getActionExpression());
        targetAction.setAsync(sourceAction.isAsync());
        targetAction.setEvent(targetEvent);
        targetAction.setName(sourceAction.getName());
        targetAction.setProcessDefinition(target.getProcessDefinition());
        targetAction.setPropagationAllowed(sourceAction.isPropagationAllowed());
        if (sourceAction.getReferencedAction() != null) {
            Action targetReferencedAction = new Action();
            copyActions(sourceAction.getReferencedAction(), targetReferencedAction, targetEvent, target);
            targetAction.setReferencedAction(targetReferencedAction);
            target.getProcessDefinition().getTempBeansToPersist().add(targetReferencedAction);
        }
    }

    @Override
    @WebMethod
    public ProcessDefinition getProcessDefinitionForID(Long processDefinitionId) {
        ProcessDefinition processDefinition = entityManager.find(ProcessDefinition.class,
                                                                                     processDefinitionId);
        if (processDefinition == null) {
            throw new LoomException("No processes for id :" + processDefinitionId);
        }
        return  processDefinition;
    }

    @Override
    @WebMethod
    public Node getNodeForID(Long nodeId) {
        Node node = entityManager.find(Node.class, nodeId);
        if (node == null) {
            throw new LoomException("No nodes for id :" + nodeId);
        }
        return node;
    }

    @Override
    @WebMethod
    @RolesAllowed("processdesigner")
    public LinkDefinition addTaskLink(long taskId) {
        Task      task = entityManager.find(Task.class, taskId);
        LinkDefinition link = new LinkDefinition();
        link.setLinkHandlerClass(ProcessVariableLink.class.getName());
        link.setTask(task);
        link.setClient(identityManager.getCurrentClient());
        entityManager.persist(link);
        return link;
    }

    @Override
    @WebMethod
    @RolesAllowed("processdesigner")
    public void remTaskLink(long linkId) {
        entityManager.remove(entityManager.find(LinkDefinition.class, linkId));
    }

    @Override
    @WebMethod
    public void setContextRolePermission(long pdId, String strIdentity, String role) {
        try {
            strIdentity = URLDecoder.decode(strIdentity, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            logger.error(e);
        }
        // The existing entries are removed before new ones are created, so an empty expression
        // leaves the role with no permissions.
        for (ContextRolePermission crp : findCRP(pdId, role)) {
            entityManager.remove(crp);
        }
        User currentUser = identityManager.getCurrentUser();
        // now update role
        for (Identity i : IdentityExpressionHelper.getIdentitiesFromIdentityExpression(strIdentity, this)) {
            ContextRolePermission crp = PermissionHelper.createContextRolePermission(role, "ProcessDefinition", pdId, i, currentUser, i.getClient(), logger);
            logger.debug(String.format("Created CRP for PD %s, Identity %s, Role %s", pdId + "", i.getJAXBName(), role));
            entityManager.persist(crp);
        }
    }

    // Finds the non-archived context role permissions of one definition and role in the current
    // client. If the query fails, the exception is swallowed and null is returned.
    private List<ContextRolePermission> findCRP(long pdId, String role) {
        List<ContextRolePermission> result = null;
        try {
            Query q = entityManager.createQuery("select ctx from " + ContextRolePermission.class.getSimpleName()
                    + " ctx where ctx.client.id = :clientId and ctx.archive = false and "
                    + "ctx.contextName = :pd and ctx.contextId = :pdId and ctx.role = :r");
            q.setParameter("clientId", identityManager.getCurrentClient().getId());
            q.setParameter("pdId", pdId);
            q.setParameter("pd", "ProcessDefinition");
            q.setParameter("r", role);
            result = q.getResultList();
        }
        catch (Exception e) {
        }
        return result;
    }

    @Override
    @WebMethod
    public String getIdentityForContextRolePermission(long pdId, String role) {
        StringBuilder res = new StringBuilder();
        for (ContextRolePermission crp : findCRP(pdId, role)) {
            res.append(crp.getIdentity().toString() + ";");
        }
        return res.toString();
    }

   // URL-decodes with UTF-8 and returns null when the charset is unsupported. UTF-8 is a charset
   // every Java platform must provide.
   public static String urlDecode(String string) {
        try {
            return URLDecoder.decode(string,StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            logger.warn(e);
            return null;
        }
    }

}
