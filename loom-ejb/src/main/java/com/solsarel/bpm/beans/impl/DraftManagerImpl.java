/*
 * Stateless EJB, published as a SOAP web service, that saves and reads process instance drafts
 * belonging to the current user. Lookups by draft id go through findCurrentUserDraft, which
 * matches only drafts whose creationUser is the current user. createProcessInstanceDraft either
 * builds a new draft or loads the caller's existing one. It then attaches a folder, merges the
 * incoming web-service properties and inserts or updates process variables by name before
 * persisting. Each list query leaves out archived drafts and matches the current user plus a
 * process definition name or id.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.DraftManager;
import com.solsarel.bpm.entities.ProcessInstanceDraft;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.context.exe.VariableInstance;

@Stateless
@SecurityDomain("loom")
@WebService(targetNamespace = "http://www.vendor.example/DraftManager", portName = "DraftManagerSOAP",
        name = "DraftManager")
@Interceptors({ UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class, LoomInjection.class })
public class DraftManagerImpl implements DraftManager {
    private Log logger = LogFactory.getLog(this.getClass());

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @Resource
    private WebServiceContext wsContext;

    @EJB
    private IdentityManager identityManager;

    @EJB
    private DocumentManager documentManager;

    @WebMethod
    public WSEntity getProcessInstanceDraftVariables(Long piDraft) {
        // The returned entity always carries id 0, not the draft's id; its properties are the
        // draft's variable name/value pairs.
        WSEntity entity = new WSEntity(ProcessInstanceDraft.class.getSimpleName(), 0l);

        // Throws SecurityException when the id does not exist or belongs to another user, so
        // nothing is returned for foreign drafts.
        ProcessInstanceDraft draft = findCurrentUserDraft(piDraft);
        for (VariableInstance vi : draft.getProcessVariables()) {
            entity.addPropertie(vi.getName(), vi.getValue());
        }
        return entity;
    }

    public ProcessInstanceDraft getProcessInstanceDraftById(Long id) {
        // Looks up by primary key alone, without the creation-user filter that
        // findCurrentUserDraft applies, and yields null when no row matches.
        return entityManager.find(ProcessInstanceDraft.class, id);
    }

    @WebMethod
    public List<ProcessInstanceDraft> getAllProcessInstanceDrafts(String pdName) {
        User user = identityManager.getCurrentUser();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pdName", pdName);
        params.put("user", user);
        String query = "select d from " + ProcessInstanceDraft.class.getName()
                + " d where d.archive = false and d.creationUser = :user and d.processDefinitionName = :pdName";
        // Only non-archived drafts created by the current user for that process definition name
        // come back; the list is empty when none match.
        return QueryHelper.createQuery(query, params, this).getResultList();
    }

    @SuppressWarnings("unchecked")
    @Override
    @WebMethod(exclude = true)
    public List<ProcessInstanceDraft> getAllProcessInstanceDrafts(Long pdId) {
        User user = identityManager.getCurrentUser();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pdId", pdId);
        params.put("user", user);
        String query = "select d from " + ProcessInstanceDraft.class.getName()
                + " d where d.archive = false and d.creationUser = :user and d.processDefinitionId = :pdId";
        Query q = QueryHelper.createQuery(query, params, this);
        return q.getResultList();
    }

    @Override
    @WebMethod
    public ProcessInstanceDraft createProcessInstanceDraft(WSEntity piDraft, WSEntity vars)
            throws NumberFormatException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // Boolean.valueOf is true only for the text "true" in any case; a missing or other value
        // counts as false.
        Boolean isNew = Boolean.valueOf(piDraft.getPropertyStringValue("isNew"));
        // A missing or non-numeric parentFolder makes parseLong throw NumberFormatException, which
        // the method declares.
        Long folderId = Long.parseLong(piDraft.getPropertyStringValue("parentFolder"));
        Long draftId = piDraft.getId();
        ProcessInstanceDraft draft = null;
        // A new draft is built when isNew is set or the id is null or 0. For example, isNew
        // "false" with id 0 still creates a new draft, but its folder is then looked up rather
        // than copied.
        if (isNew || draftId == null || draftId == 0l) {
            draft = EntityHelper.createBasicEntity(ProcessInstanceDraft.class,
                    piDraft.getPropertyStringValue("name"), identityManager, logger);
        } else {
            draft = findCurrentUserDraft(draftId);
        }
        Folder currentFolder = null;
        if (isNew) {
            // Only drafts flagged isNew get a copy of the given folder; every other case points at
            // the existing folder, which may be null if the id is unknown.
            currentFolder = documentManager.copyFolder(folderId, true);
        } else {
            currentFolder = entityManager.find(Folder.class, folderId);
        }
        draft.setParentFolder(currentFolder);

        EntityHelper.mergeEntity(draft, piDraft);
        for (WSEntityProperty prop : vars.getProperties()) {
            // Inserts or updates by variable name: an existing variable keeps its identity and
            // gets the new value, while a missing one is created with no token and the current
            // client.
            VariableInstance vi = draft.getProcessVariable(prop.getName());
            if (vi == null) {
                vi = VariableInstance.create(null, prop.getName(), prop.getValue());
                vi.setClient(identityManager.getCurrentClient());
            } else {
                vi.setValue(prop.getValue());
            }
            draft.getProcessVariables().add(vi);
            // Links each variable back to its draft so the variable refers to the draft it was
            // saved with.
            vi.setProcessInstanceDraft(draft);
        }
        entityManager.persist(draft);
        // Naming runs after persist so the generated id can prefix the default name. For example,
        // id 42 and processDefinitionName "Leave" give "42 - Draft of Leave". If no id has been
        // assigned yet, the prefix is dropped.
        if (StringUtils.isBlank(piDraft.getPropertyStringValue("name"))) {
            draft.setName((draft.getId() != null ? draft.getId() + " - " : "") + "Draft of "
                    + piDraft.getPropertyStringValue("processDefinitionName"));
        }

        return draft;
    }

    // Both a missing id and another user's draft end in the same SecurityException, so callers
    // cannot tell the two apart; with several rows, the first is used.
    private ProcessInstanceDraft findCurrentUserDraft(Long id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("user", identityManager.getCurrentUser());
        String query = "select d from " + ProcessInstanceDraft.class.getName()
                + " d where d.id = :id and d.creationUser = :user";
        List<?> result = QueryHelper.createQuery(query, params, this).getResultList();
        if (result.isEmpty()) {
            throw new SecurityException("Process instance draft not found: " + id);
        }
        return (ProcessInstanceDraft) result.get(0);
    }

}
