package com.torvovia.rest;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.base.beans.SearchManager;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.entities.AssignmentLog;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.annotations.PATCH;
import com.torvovia.rest.dto.AssignmentLogDTO;
import com.torvovia.rest.dto.HighlightInfoDTO;
import com.torvovia.rest.dto.NodeInstanceDTO;
import com.torvovia.rest.dto.ProcessInstanceDTO;
import com.torvovia.rest.dto.SwimlaneInstanceDTO;
import com.torvovia.rest.dto.VariableInstanceDTO;
import com.torvovia.rest.dto.mapper.AssignmentLogMapper;
import com.torvovia.rest.dto.mapper.NodeInstanceMapper;
import com.torvovia.rest.dto.mapper.ProcessInstanceMapper;
import com.torvovia.rest.dto.mapper.SwimlaneInstanceMapper;
import com.torvovia.rest.util.ContextHelper;
import com.torvovia.rest.vm.ReplaceVariablesVM;
import com.torvovia.rest.vm.StartInstanceVM;
import com.torvovia.rest.vm.UpdateProcessVariablesVM;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.validation.Valid;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

@Stateless
@Path("/instances")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SecurityDomain(value = "loom")
@Interceptors(ContextHolderInterceptor.class)
public class InstanceController {
	@EJB
	private NodeManager nodeManager;

	@EJB
	private ProcessInstanceManager processInstanceManager;

	@EJB
	private TaskManager taskManager;

	@EJB
	private IdentityManager identityManager;

	@EJB
	private ProcessVariableManager processVariableManager;

	@EJB
	private GenericEntityManager genericEntityManager;

	@EJB
	private SearchManager searchManager;

	@EJB
	private ProcessDefinitionManager processDefinitionManager;

	@Inject
	private ProcessInstanceMapper processInstanceMapper;

	@Inject
	private SwimlaneInstanceMapper swimlaneInstanceMapper;

	@Inject
	private AssignmentLogMapper assignmentLogMapper;

	@Inject
	private NodeInstanceMapper nodeInstanceMapper;

	@Inject
	private SectionNodeMappingManager sectionNodeMappingManager;

	/**
	 * Find a list of process instances by given parameters.
	 * @param archived True to find only archived instances.
	 * @param myinstances True to find my instances only.
	 * @param pdId If set, only return process-instances of the given process-definition.
	 * @param sort Property to sort the result by.
	 * @param offset The offset of the records returned.
	 * @param limit The limit of the records returned.
	 * @param filterId The filter-id for dynamic filtering.
	 * @param quickFilter The quick-filter for dynamic filtering.
	 * @return List of process instances.
	 */
	@GET
	@ApiOperation("Get a list of process instances.")
	public List<ProcessInstanceDTO> find(@QueryParam("archived") @DefaultValue("false") boolean archived, @QueryParam("myinstances") @DefaultValue("false") boolean myinstances,
										 @QueryParam("pdId") Long pdId, @QueryParam("sort") String sort, @QueryParam("offset") @DefaultValue("-1") int offset, @QueryParam("limit") @DefaultValue("-1") int limit,
										 @QueryParam("filterId") String filterId, @QueryParam("quickFilter") String quickFilter, @QueryParam("q") String query) {
		// Must run before any manager query so the sort, filter and paging values are in the
		// context those queries read; offset and limit of -1 are the defaults when the client
		// sends none.
		ContextHelper.updateContext(sort, filterId, quickFilter, offset, limit, ProcessInstance.class);
		List<ProcessInstance> processInstances = null;

		// Query entered
		if (StringUtils.isNotBlank(query)) {
			// A non-blank search query takes precedence, and pdId, archived and myinstances are
			// then ignored entirely.
			processInstances = searchManager.searchForProcessInstanceVariablesSimple(query);
		}

		// Process definition set
		else if (pdId != null) {
			// If the process definition exists
			ProcessDefinition processDefinition = processDefinitionManager.findProcessDefinitionByID(pdId);

			// An unknown pdId leaves the list null, which becomes an empty result below rather
			// than a 404.
			if (processDefinition != null) {
				// Instances are matched by definition name, not ID, so instances of every
				// definition that shares this name are returned.
				processInstances = processInstanceManager.findProcessInstancesByProcessDefinitionName(processDefinition.getName());
			}
		}

		// Other cases
		else {
			// Archived wins over myinstances when both flags are true.
			if (archived) {
				processInstances = processInstanceManager.getMyArchivedInstances();
			} else if (myinstances) {
				User currentUser = identityManager.getCurrentUser();
				// Assumes a current user is always present; a null user here would fail with a
				// NullPointerException.
				processInstances = processInstanceManager.findProcessInstancesByUser(currentUser.getId());
			} else {
				processInstances = processInstanceManager.findProcessInstances();
			}
		}

		// Normalises every "no result" path to an empty list so the mapper and the JSON response
		// never see null.
		if (processInstances == null) {
			processInstances = new ArrayList<>();
		}

		return processInstanceMapper.mapProcessInstances(processInstances);
	}

	/**
	 * Gets one single process-instance by given id.
	 * @param id Id of the process-instance to get.
	 * @return ProcessInstance if found.
	 */
	@GET
	@Path("/{id}")
    @ApiOperation("Get a single process-instance by id.")
	public ProcessInstanceDTO findSingle(@ApiParam("ID of the process-instance") @PathParam("id") Long id) {
		// No null check here, unlike patch; what an unknown ID returns depends on how the mapper
		// handles null.
		ProcessInstance processInstance = processInstanceManager.findProcessInstanceByID(id);
		return processInstanceMapper.mapProcessInstance(processInstance);
	}

	/**
	 * Gets a list of swimlane-instances for the given process-instance.
	 * @param id Id of the process-instance.
	 * @return SwimlaneInstance list.
	 */
	@GET
	@Path("/{id}/swimlanes")
    @ApiOperation("Get swimlane-instances by a given process-instance.")
	public List<SwimlaneInstanceDTO> findSwimlaneInstancesByProcessInstanceId(@ApiParam("ID of the process-instance") @PathParam("id") Long id) {
		List<SwimlaneInstance> swimlaneInstances = taskManager.findSwimlanesInstancesByProcessInstanceID(id);
		return swimlaneInstanceMapper.mapSwimlaneInstances(swimlaneInstances);
	}

	/**
	 * Gets the assignment-history for given process and swimlane.
	 * @param id Id of the process-instance.
	 * @param swimlaneId Id of the swimlane-instance.
	 * @return List of AssignmentLogs.
	 */
	@GET
	@Path("/{id}/swimlanes/{swimlaneId}/history")
	@ApiOperation("Get swimlane-assignment history by a given process-instance and swimlane.")
	public List<AssignmentLogDTO> findSwimlaneAssignmentHistoryBySwimlaneInstanceId(@ApiParam("ID of the process-instance") @PathParam("id") Long id,
																					@ApiParam("ID of the swimlane-instance") @PathParam("swimlaneId") Long swimlaneId) {
		// The process-instance ID from the path is not used; the history is looked up by swimlane
		// ID alone.
		List<AssignmentLog> logs = taskManager.getAssignmentHistoryForSwimlaneInstance(swimlaneId);

		// An empty history is treated the same as a missing swimlane, so a swimlane with no
		// assignments yet also yields 404.
		if (logs != null && !logs.isEmpty()) {
			return assignmentLogMapper.mapToDtos(logs);
		}

		// Otherwise the swimlane-id is invalid
		else {
			throw new NotFoundException("No swimlane isntance with given id='" + swimlaneId + "' found");
		}
	}

	/**
	 * Execute different actions on the given process-instance.
	 * @param id Id of the process-instance.
	 * @param action The action to execute. Possible values: archive, unarchive, calculateCPM, releaseSmartformLocks
	 */
	@PUT
	@Path("/{id}/actions/{action}")
	@ApiOperation("Archives the given process-instance.")
	public void executeAction(@ApiParam("ID of the process-instance") @PathParam("id") Long id,
							  @ApiParam("Action (archive, unarchive, calculateCPM, releaseSmartformLocks)") @PathParam("action") String action) {
		// Archive action
		if ("archive".equalsIgnoreCase(action)) {
			// The entity type is passed by simple class name, here "ProcessInstance".
			genericEntityManager.archive(ProcessInstance.class.getSimpleName(), id);
		}

		// Unarchive action
		else if ("unarchive".equalsIgnoreCase(action)) {
			genericEntityManager.unArchive(ProcessInstance.class.getSimpleName(), id);
		}

		// Recalculate the CPM
		else if ("calculateCPM".equalsIgnoreCase(action)) {
			processInstanceManager.calculateCPM(id);
		}

		// Release all smartform locks.
		else if ("releaseSmartformLocks".equalsIgnoreCase(action)) {
			sectionNodeMappingManager.releaseAllLocks(id);
		}

		// Otherwise throw an exception
		else {
			// Action names are matched case-insensitively; anything else, including an empty
			// action, is answered with 400.
			throw new BadRequestException("Action not valid! Must be one of: archive, unarchive, calculateCPM, releaseSmartformLocks");
		}
	}

	/**
	 * Gets a list of node-instances by a given process-instance.
	 * @param piId Id of the process-instance.
	 * @param open True to get only open node-instances.
	 * @param sort Sort parameter to sort by.
	 * @param offset The page offset of the records returned.
	 * @param limit The page limit of the records returned.
	 * @param filterId The filter-id for dynamic filtering.
	 * @param quickFilter The quick-filter for dynamic filtering.
	 * @return List of NodeInstances.
	 */
	@GET
	@Path("/{id}/nodes")
    @ApiOperation("Get a list of nodes by ProcessInstance.")
	public List<NodeInstanceDTO> findNodeInstancesByProcessInstance(@ApiParam("ID of the process-instance") @PathParam("id") Long piId, @QueryParam("open") @DefaultValue("true") boolean open,
                                                                    @QueryParam("sort") String sort, @QueryParam("offset") @DefaultValue("-1") int offset, @QueryParam("limit") @DefaultValue("-1") int limit,
                                                                    @QueryParam("filterId") String filterId, @QueryParam("quickFilter") String quickFilter) {
		// Sets the paging and filter context before the node queries run, as in find.
		ContextHelper.updateContext(sort, filterId, quickFilter, offset, limit, NodeInstance.class);
		List<NodeInstance> nodeInstances = null;

		// Open defaults to true, so only open node-instances are returned unless the client passes
		// open=false.
		if (open) {
			nodeInstances = nodeManager.findOpenNodeInstancesByProcessInstanceID(piId);
		} else {
			nodeInstances = nodeManager.findNodeInstancesByProcessInstanceID(piId);
		}

		// A null from either query becomes an empty list so the response is always a JSON array.
		if (nodeInstances == null) {
			nodeInstances = new ArrayList<>();
		}

		return nodeInstanceMapper.mapNodeInstances(nodeInstances);
	}

    /**
     * Signal the given stucked / waiting process-instance.
     * @param id ID of the process-instance.
     * @param nodeInstanceId ID of the node-instance.
     */
	@PUT
	@Path("/{id}/nodes/{nodeInstanceId}/actions/signalStuckedProcessInstance")
    @ApiOperation("Signal a stucked / waiting process-instance.")
	public void signalStuckedProcessInstanceWaitingForSoftlinks(@ApiParam("ID of the process-instance") @PathParam("id") Long id,
                                                                @ApiParam("ID of the node-instance") @PathParam("nodeInstanceId") Long nodeInstanceId) {
		processInstanceManager.signalStuckedProcessInstanceWaitingForSoftlinks(id, nodeInstanceId);
	}

    /**
     * Get the shapeId's which should be highlighted.
     * @param instanceId The ID of the instance.
     * @return HighlightInfoDTO Transfer object which contains open and done shapeId's.
     */
	@GET
    @Path("/{id}/highlight")
    @ApiOperation("Get the shapeIds to highlight for the client.")
    public HighlightInfoDTO getHighlightInfoById(@ApiParam("ID of the instance.") @PathParam("id") Long instanceId) {
        HighlightInfoDTO highlightInfoDTO = new HighlightInfoDTO();

        // Get the opened shape ids
        List<NodeInstance> openNodeInstances = nodeManager.findOpenNodeInstancesByProcessInstanceID(instanceId);
        // extractShapeIds returns null for a null list, so the open or done array can be null in
        // the response rather than empty.
        highlightInfoDTO.setOpenShapeIds(extractShapeIds(openNodeInstances));

        // Get the closed / done shape ids
        List<NodeInstance> doneNodeInstances = nodeManager.findAllDoneNodeInstancesByProcessInstanceID(instanceId);
        highlightInfoDTO.setDoneShapeIds(extractShapeIds(doneNodeInstances));

        return highlightInfoDTO;
    }

    /**
     * Extract the shape ID's from the node-instances.
     * @param nodeInstances Node-Instances to process.
     * @return String[] Shape ID's or null if nodes are null.
     */
    private String[] extractShapeIds(List<NodeInstance> nodeInstances) {
        if (nodeInstances != null) {
            List<String> shapeIds = new ArrayList<>();
		    // A node without a shape ID contributes a null entry, so the array length always
		    // equals the node count.
		    nodeInstances.forEach(nodeInstace -> shapeIds.add(nodeInstace.getSignavioShapeId()));
            return shapeIds.toArray(new String[0]);
        }

        return null;
    }

    /**
     * Start a new instance.
     * @param startInstanceVM The process-definition ID, process-variables, scheduledStart and other properties to start the instance.
     * @return ProcessInstanceDTO The started instance.
     */
    @POST
    @ApiOperation("Start a new instance.")
    public ProcessInstanceDTO start(@ApiParam("Instance data") @Valid StartInstanceVM startInstanceVM) {
        // ID 0 marks a new, not yet persisted entity.
        WSEntity instance = new WSEntity("ProcessInstance", 0L);
        // getTmpFolderId must be non-null, otherwise toString throws a NullPointerException;
        // nothing in this method guards it.
        instance.setPropertyStringValue("tmp_pi_folder", startInstanceVM.getTmpFolderId().toString());

        if (StringUtils.isNotBlank(startInstanceVM.getName())) {
            instance.setPropertyStringValue("name", startInstanceVM.getName());
        }
        if (StringUtils.isNotBlank(startInstanceVM.getDescription())) {
            instance.setPropertyStringValue("description", startInstanceVM.getDescription());
        }
        if (startInstanceVM.getScheduledStart() != null) {
            try {
                // The date is formatted with the shared EntityHelper format and then URL-encoded
                // as UTF-8 before being stored as a string property.
                instance.setPropertyStringValue("scheduledStart", URLEncoder.encode(EntityHelper.simpleDateFormat.format(startInstanceVM.getScheduledStart().getTime()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If encoding fails the scheduled start is silently left unset and the instance is
                // still created.
                e.printStackTrace();
            }
        }

        // Prepare process variables.
        WSEntity vars = new WSEntity("ProcessVariable", 0L);
        if (startInstanceVM.getProcessVariables() != null) {
            for (VariableInstanceDTO variable : startInstanceVM.getProcessVariables()) {
                // Values are stored as strings; ObjectUtils.toString turns a null value into an
                // empty string, and a repeated name overwrites the earlier one.
                vars.setPropertyStringValue(variable.getName(), ObjectUtils.toString(variable.getValue()));
            }
        }

        // Start process instance and return started process instance
        ProcessInstance processInstance = processInstanceManager.createProcessInstance(startInstanceVM.getProcessDefinitionId(), instance, vars);
        // Instance properties and variables are built first because both are passed together to
        // creation in a single call.
        return processInstanceMapper.mapProcessInstance(processInstance);
    }

    /**
     * Patch an existing ProcessInstance by supplying ProcessInstanceDTO. Processes must not be finished when to be updated.
     * @param id The ID of the process-instance to update.
     * @param processInstanceDTO The values to be updated.
     * @return ProcessInstanceDTO The updated value.
     */
    @PATCH
    @Path("/{id}")
    @ApiOperation("Update a single process-instance by id.")
    public ProcessInstanceDTO patch(@ApiParam("ID of the process-instance") @PathParam("id") Long id,
                                    @ApiParam("ProcessInstance data") @Valid ProcessInstanceDTO processInstanceDTO) {
        ProcessInstance processInstance = processInstanceManager.findProcessInstanceByID(id);

        // Check if found
        if (processInstance == null) {
            // Both checks must precede toEntity, which writes the DTO's values into the loaded
            // entity.
            throw new NotFoundException("No ProcessInstance with this id!");
        }

        // Only not-ended instances may be changed
        if (processInstance.hasEnded()) {
            throw new BadRequestException("Process instance has already finished. No further actions allowed!");
        }

        processInstanceMapper.toEntity(processInstanceDTO, processInstance);
        // Called after mapping so the touched state reflects the changed entity before it is
        // returned.
        identityManager.touch(processInstance);

        return processInstanceMapper.mapProcessInstance(processInstance);
    }

    /**
     * Update the process variables by the given ProcessVariables DTO. Will override existing values. Values that don't
     * exist will be created.
     * @param id The ID of the process-instance to update.
     * @param updateProcessVariablesVM The DTO which contains the variables to update or create.
     */
    @PUT
    @Path("/{id}/variables")
    @ApiOperation("Update process variables for a single process-instance by id.")
    public void updateProcessVariables(@ApiParam("ID of the process-instance") @PathParam("id") Long id,
                                       @ApiParam("ProcessVariables data") @Valid UpdateProcessVariablesVM updateProcessVariablesVM) {
        ProcessInstance processInstance = processInstanceManager.findProcessInstanceByID(id);

        // Check if found
        if (processInstance == null) {
            throw new NotFoundException("No ProcessInstance with this id!");
        }

        // Get the context entity
        WSEntity processContextEntity = processVariableManager.getProcessContextEntity(id);

        // Update values of the context entity
        if (updateProcessVariablesVM.getProcessVariables() != null) {
            for (VariableInstanceDTO variable : updateProcessVariablesVM.getProcessVariables()) {
                // Existing names are overwritten and unknown names added; a null value is stored
                // as an empty string. No ended check is made, so variables of finished instances
                // can still be changed.
                processContextEntity.setPropertyStringValue(variable.getName(), ObjectUtils.toString(variable.getValue()));
            }
        }

        // Update the complete entity.
        genericEntityManager.merge(processContextEntity);
    }

    /**
     * Patch an existing SwimlaneInstance.
     * @param id The ID of the process-instance to update.
     * @param swimlaneId The ID of the swimlane-instance to get.
     * @param swimlaneInstanceDTO The data to be updated.
     * @return SwimlaneInstanceDTO The updated value.
     */
    @PATCH
    @Path("/{id}/swimlanes/{swimlaneId}")
    @ApiOperation("Update a swimlane-instance by id.")
    public SwimlaneInstanceDTO patch(@ApiParam("ID of the process-instance") @PathParam("id") Long id,
									 @ApiParam("ID of the swimlane-instance") @PathParam("swimlaneId") Long swimlaneId,
									 @ApiParam("ProcessInstance data") @Valid SwimlaneInstanceDTO swimlaneInstanceDTO) {
		// Existence and not-ended checks run before any assignment so nothing is changed on a
		// missing or finished instance.
		ProcessInstance processInstance = processInstanceManager.findProcessInstanceByID(id);

		// Check if found
		if (processInstance == null) {
			throw new NotFoundException("No ProcessInstance with this id!");
		}

		// Only not-ended instances may be changed
		if (processInstance.hasEnded()) {
			throw new BadRequestException("Process instance has already finished. No further actions allowed!");
		}

		// The updated assignee or usergroup id
		Long pooledActorId = swimlaneInstanceDTO.getPooledActor() != null ? swimlaneInstanceDTO.getPooledActor().getId() : null;
		Long actorId = swimlaneInstanceDTO.getActor() != null ? swimlaneInstanceDTO.getActor().getId() : null;

		// The swimlane from the path must belong to this process-instance
		if (findSwimlaneInstancesByProcessInstanceId(id).stream().noneMatch(sl -> swimlaneId.equals(sl.getId()))) {
			throw new BadRequestException("Swimlane instance could not be found.");
		}

		// Assign the pooled actor, even if null (removes assignment)
		this.taskManager.assigneSwimlaneInstancePool(swimlaneId, pooledActorId);

		// Assign the actor, even if null (removes assignment)
		this.taskManager.assigneSwimlaneInstanceActor(swimlaneId, actorId);

		// Reload the swimlane-instances of the process-instance and pick the requested one
		List<SwimlaneInstanceDTO> swimlaneInstanceDtos = findSwimlaneInstancesByProcessInstanceId(id).stream()
				.filter(sl -> sl.getId().equals(swimlaneId))
				.collect(Collectors.toList());

		// Swimlane does either not exist or was multiple times found
		if (swimlaneInstanceDtos != null && swimlaneInstanceDtos.size() != 1) {
			// The list from collect is never null, so any count other than exactly one fails here,
			// after the assignments have already been applied.
			throw new BadRequestException("Swimlane instance could not be found.");
		}

		return swimlaneInstanceDtos.get(0);
	}

    /**
     * Get the process-variables for the given process-instance.
     * @param id The ID of the process-instance.
     * @return List<VariableInstanceDTO> A list of the variables in a DTO representation.
     */
    @GET
    @Path("/{id}/variables")
    @ApiOperation("Get variables of a single process-instance by id.")
    public List<VariableInstanceDTO> getProcessVariables(@ApiParam("ID of the process-instance") @PathParam("id") Long id) {
        WSEntity context = processVariableManager.getProcessContextEntity(id);
        List<VariableInstanceDTO> result = new ArrayList<VariableInstanceDTO>();

        // Add all variables to the list if all is present
        if (context != null && context.getProperties() != null) {
            for (WSEntityProperty property : context.getProperties()) {
                VariableInstanceDTO variable = new VariableInstanceDTO();
                variable.setName(property.getName());
                variable.setValue(property.getValue());

                result.add(variable);
            }
        }

        return result;
    }

    /**
     * Replaces the process-variable-tokens in the given string.
     * @param id ID of the process-instance.
     * @param replaceVariablesVM Contains the template to be replaced.
     * @return String The template with tokens replaced.
     */
    @POST
    @Path("/{id}/replaceVariables")
    @ApiOperation("Replace the variables in the given template string with values from the process instance.")
    public String replaceVariables(@ApiParam("ID of the process-instance") @PathParam("id") Long id,
                                     @ApiParam(value = "The template string to replace", required = true) @Valid ReplaceVariablesVM replaceVariablesVM) {
        // The process-instance ID is passed through unchecked; how an unknown ID is handled is
        // left to the variable manager.
        return processVariableManager.resolveProcessVariableTokensInStringByProcessInstanceId(id, replaceVariablesVM.getTemplate());
    }
}
