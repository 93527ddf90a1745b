/*
 * Exposes process definitions and their drafts as a JSON REST resource under /definitions, running
 * as a stateless EJB whose calls pass through ContextHolderInterceptor. Each endpoint loads
 * entities through the injected managers and returns DTOs built by the two mapper beans. The list
 * endpoint first hands sort, filter and paging values to ContextHelper and then runs one of three
 * queries. Draft create and update share createOrUpdateDraft, which flattens the request into two
 * WSEntity property bags, one for the draft and one for its process variables, and passes both to
 * DraftManager.
 */
package com.torvovia.rest;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.beans.DraftManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.entities.ProcessInstanceDraft;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.webservice.WSEntity;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.dto.ProcessDefinitionDTO;
import com.torvovia.rest.dto.ProcessInstanceDraftDTO;
import com.torvovia.rest.dto.VariableInstanceDTO;
import com.torvovia.rest.dto.mapper.ProcessDefinitionMapper;
import com.torvovia.rest.dto.mapper.ProcessInstanceDraftMapper;
import com.torvovia.rest.util.ContextHelper;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.def.ProcessDefinition;

@Stateless
@Path("/definitions")
@Produces("application/json")
@Consumes("application/json")
@SecurityDomain("loom")
@Interceptors(ContextHolderInterceptor.class)
public class DefinitionController {

    @EJB
    private ProcessDefinitionManager processDefinitionManager;

    @EJB
    private DraftManager draftManager;

    @EJB
    private GenericEntityManager genericEntityManager;

    @EJB
    private IdentityManager identityManager;

    @Inject
    private ProcessDefinitionMapper processDefinitionMapper;

    @Inject
    private ProcessInstanceDraftMapper processInstanceDraftMapper;

    /**
     * Used only to log, at debug level, a failure to load an existing draft in
     * createOrUpdateDraft.
     */
    private static final Log logger = LogFactory.getLog(DefinitionController.class);

    @GET
    @ApiOperation(value = "Get a list of process definitions.")
    public List<ProcessDefinitionDTO> find(@QueryParam("latest") @DefaultValue("true") boolean latest,
                                           @QueryParam("mystartable") @DefaultValue("false") boolean mystartable,
                                           @QueryParam("withoutabsences") @DefaultValue("false") boolean withoutabsences,
                                           @QueryParam("sort") String sort,
                                           @QueryParam("offset") @DefaultValue("-1") int offset,
                                           @QueryParam("limit") @DefaultValue("-1") int limit,
                                           @QueryParam("filterId") String filterId,
                                           @QueryParam("quickFilter") String quickFilter) {

        // The manager queries below take no paging or sort arguments, so this call, tagged with
        // ProcessDefinition as the entity type, is the only place these request values are passed
        // on; offset and limit default to -1 when absent.
        ContextHelper.updateContext(sort, filterId, quickFilter, offset, limit, ProcessDefinition.class);

        List<ProcessDefinition> processDefinitions = null;
        // The flags are checked in this order, so mystartable takes precedence over
        // withoutabsences: mystartable=true&withoutabsences=true returns the startable list, and
        // with both false the latest definitions are returned.
        if (mystartable) {
            processDefinitions = processDefinitionManager.findMyStartableProcessDefinitions();
        } else if (withoutabsences) {
            // The current user is fetched only so that its id can scope the query to definitions
            // without rules for that user.
            User currentUser = identityManager.getCurrentUser();
            processDefinitions = processDefinitionManager.getProcessDefinitionsWithoutRulesForUser(currentUser.getId());
        } else {
            processDefinitions = processDefinitionManager.findLatestProcessDefinitions();
        }

        // A null result becomes an empty list, so the mapper is always handed a list.
        if (processDefinitions == null) {
            processDefinitions = new ArrayList<>();
        }
        return processDefinitionMapper.mapProcessDefinitions(processDefinitions);
    }

    @GET
    @Path("/{id}")
    @ApiOperation(value = "Get the specified process definition.")
    public ProcessDefinitionDTO findById(@ApiParam("ID of the definition.") @PathParam("id") Long definitionId) {
        ProcessDefinition processDefinition = processDefinitionManager.findProcessDefinitionByID(definitionId);
        return processDefinitionMapper.mapProcessDefinition(processDefinition);
    }

    @GET
    @Path("/{id}/drafts")
    @ApiOperation(value = "Get all drafts for the specified process definition.")
    public List<ProcessInstanceDraftDTO> findAllDraftsById(@ApiParam("ID of the definition.") @PathParam("id") Long definitionId) {
        // Drafts are looked up by definition name, not id, so the path id is first resolved to the
        // definition entity to read its name.
        ProcessDefinition processDefinition = processDefinitionManager.findProcessDefinitionByID(definitionId);

        List<ProcessInstanceDraft> drafts = draftManager.getAllProcessInstanceDrafts(processDefinition.getName());
        return processInstanceDraftMapper.mapDrafts(drafts);
    }

    /**
     * Creates new draft from given draft data
     */
    @POST
    @Path("/{id}/drafts")
    @ApiOperation(value = "Create a new draft.")
    public ProcessInstanceDraftDTO create(@ApiParam("ID of the definition.") @PathParam("id") Long definitionId,
                                          @ApiParam("Draft data") @Valid ProcessInstanceDraftDTO draftVO) {
        // A null draft id makes createOrUpdateDraft treat this as a new draft, sent with id 0 and
        // isNew=true.
        ProcessInstanceDraft draft = createOrUpdateDraft(definitionId, null, draftVO);
        return processInstanceDraftMapper.mapDraft(draft);
    }

    /**
     * Updates existing draft from given draft data.
     */
    @PUT
    @Path("/{id}/drafts/{draftId}")
    @ApiOperation(value = "Update an existing draft.")
    public ProcessInstanceDraftDTO create(@ApiParam("ID of the definition.") @PathParam("id") Long definitionId,
                                          @ApiParam("ID of the draft.") @PathParam("draftId") Long draftId,
                                          @ApiParam("Draft data") @Valid ProcessInstanceDraftDTO draftVO) {
        // This overload shares the name create with the POST method but passes the path draftId,
        // so createOrUpdateDraft seeds variables from the stored draft and sends isNew=false.
        ProcessInstanceDraft draft = createOrUpdateDraft(definitionId, draftId, draftVO);
        return processInstanceDraftMapper.mapDraft(draft);
    }

    @DELETE
    @Path("/{id}/drafts/{draftId}")
    @ApiOperation(value = "Archive an existing draft.")
    public void archive(@ApiParam("ID of the definition.") @PathParam("id") Long definitionId,
                        @ApiParam("ID of the draft.") @PathParam("draftId") Long draftId) {
        // The draft is archived rather than deleted, through the generic manager, identified by
        // the simple class name ProcessInstanceDraft and the draft id.
        genericEntityManager.archive(ProcessInstanceDraft.class.getSimpleName(), draftId);
    }

    /**
     * Returns whatever DraftManager.createProcessInstanceDraft builds from the two bags. For an
     * update, the stored draft's variables are written into the variable bag first and the
     * request's variables after them, so for a name present in both the request's value is the
     * later write. Example: stored {a=1, b=2} and request {b=5} give writes a=1, b=2, then b=5.
     */
    private ProcessInstanceDraft createOrUpdateDraft(Long definitionId, Long draftId, ProcessInstanceDraftDTO draftVO) {
        // isNew must be taken before the next block, because draftId is replaced by 0 there and is
        // never null afterwards.
        final boolean isNew = draftId == null;

        // Process variables travel in their own WSEntity of type ProcessVariable with id 0,
        // separate from the draft bag.
        WSEntity vars = new WSEntity("ProcessVariable", 0l);

        if (draftId == null) {
            // A new draft is sent with id 0 together with isNew=true in the draft bag.
            draftId = 0l;
        } else {
            // Any failure while loading the stored draft is only logged, so the update still goes
            // ahead with just the request's variables.
            try {
                ProcessInstanceDraft existingDraft = draftManager.getProcessInstanceDraftById(draftId);
                if (existingDraft != null && existingDraft.getProcessVariables() != null) {
                    for (VariableInstance vi : existingDraft.getProcessVariables()) {
                        // ObjectUtils.toString maps a null value to an empty string, so each
                        // variable is written as a non-null string.
                        vars.setPropertyStringValue(vi.getName(), ObjectUtils.toString(vi.getValue()));
                    }
                }
            } catch (Exception ex) {
                logger.debug("Draft not found: ", ex);
            }
        }

        // Load process definition to set attributes in DTO
        ProcessDefinition processDefinition = processDefinitionManager.findProcessDefinitionByID(definitionId);
        // The definition's name and the path id are written into the request DTO so the draft bag
        // below reads both from it.
        draftVO.setProcessDefinitionName(processDefinition.getName());
        draftVO.setProcessDefinitionId(definitionId);

        WSEntity draft = new WSEntity("ProcessInstance", draftId);
        // All draft fields are written as strings; defaultString turns a null name or description
        // into an empty string.
        draft.setPropertyStringValue("isNew", Boolean.toString(isNew));
        draft.setPropertyStringValue("name", StringUtils.defaultString(draftVO.getName()));
        draft.setPropertyStringValue("description", StringUtils.defaultString(draftVO.getDescription()));
        draft.setPropertyStringValue("processDefinitionId", draftVO.getProcessDefinitionId().toString());
        draft.setPropertyStringValue("processDefinitionName", draftVO.getProcessDefinitionName());
        // Precondition: the DTO must carry a parent folder with a non-null id, since both are
        // dereferenced here.
        draft.setPropertyStringValue("parentFolder", draftVO.getParentFolder().getId().toString());
        // scheduledStart is optional and set only when present; getTime() supplies the value that
        // the shared EntityHelper.simpleDateFormat formats.
        if (draftVO.getScheduledStart() != null) {
            draft.setPropertyStringValue("scheduledStart", EntityHelper.simpleDateFormat.format(draftVO.getScheduledStart().getTime()));
        }

        if (draftVO.getProcessVariables() != null) {
            for (VariableInstanceDTO variable : draftVO.getProcessVariables()) {
                vars.setPropertyStringValue(variable.getName(), ObjectUtils.toString(variable.getValue()));
            }
        }

        // Exceptions from the manager are wrapped in a RuntimeException so the endpoints need no
        // throws clause; in a stateless EJB with container-managed transactions such an exception
        // also marks the transaction for rollback.
        try {
            return draftManager.createProcessInstanceDraft(draft, vars);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
