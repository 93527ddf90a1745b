/*
 * Handles efforts and cost centers under /efforts: lists efforts for a process or task instance,
 * creates, patches and archives single efforts, lists and creates cost centers, and returns the
 * validation ranges for new efforts. Most work is delegated to EffortManager, with results mapped
 * by EffortMapper. The JPA EntityManager serves only to check that an effort id exists before
 * patch or archive, so a missing id yields a 404 before any change is attempted. Creating a cost
 * center is restricted to the administrator role.
 */
package com.torvovia.rest;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.costing.Range;
import com.solsarel.costing.beans.EffortManager;
import com.solsarel.costing.entities.CostCenter;
import com.solsarel.costing.entities.Effort;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.annotations.PATCH;
import com.torvovia.rest.dto.CostCenterDTO;
import com.torvovia.rest.dto.EffortDTO;
import com.torvovia.rest.dto.mapper.EffortMapper;
import com.torvovia.rest.vm.CreateEffortVM;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.validation.Valid;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@Path("/efforts")
@Produces("application/json")
@Consumes("application/json")
@SecurityDomain("loom")
@Interceptors(ContextHolderInterceptor.class)
public class EffortController {

    @EJB
    private EffortManager effortManager;

    @Inject
    private EffortMapper effortMapper;

    /**
     * Bound to the dooris-portal persistence unit and used only for the existence checks in patch
     * and archive.
     */
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager em;

    @EJB
    private GenericEntityManager genericEntityManager;

    @GET
    @ApiOperation(value = "Get the efforts by processInstance or taskInstance.")
    public List<EffortDTO> getEfforts(@ApiParam("ProcessInstance ID") @QueryParam("processInstanceId") Long processInstanceId,
                                      @ApiParam("TaskInstance ID") @QueryParam("taskInstanceId") Long taskInstanceId) {

        // At least one id is required, or the request fails with 400; when both are given,
        // processInstanceId takes precedence and taskInstanceId is not consulted.
        if (processInstanceId == null && taskInstanceId == null) {
            throw new BadRequestException("You need to specify either a processInstanceId OR a taskInstanceId");
        }
        List<Effort> efforts;
        if (processInstanceId != null) {
            efforts = effortManager.getEffortsByProcessInstance(processInstanceId);
        } else {
            efforts = effortManager.getEffortsByTaskInstance(taskInstanceId);
        }
        return effortMapper.mapEfforts(efforts);
    }

    @PATCH
    @Path("/{id}")
    @ApiOperation(value = "Update a single effort by id.")
    public EffortDTO patch(@ApiParam("ID of the effort") @PathParam("id") Long id,
                           @ApiParam("Effort data") @Valid EffortDTO effortDTO) throws Exception {
        // This lookup only guards the id: an unknown effort gives 404 before merge is called.
        Effort effort = em.find(Effort.class, id);
        if (effort == null) {
            throw new NotFoundException("Not found effort with this id");
        }

        // merge works from the id rather than the entity loaded above, and receives four fields of
        // the DTO: cost center, currency, description and effort value; its result replaces the
        // local variable and is what gets mapped.
        effort = effortManager.merge(id, effortDTO.getCostcenter(), effortDTO.getCurrency(), effortDTO.getDescription(), effortDTO.getEffort());
        return effortMapper.mapEffort(effort);
    }

    @POST
    @ApiOperation(value = "Create a new effort.")
    public EffortDTO createEffort(@ApiParam("Effort data") @Valid CreateEffortVM createEffortVM) throws Exception {
        // Unlike patch, creation also takes a task instance id and an effort type from the body.
        Effort effort = effortManager.createEffort(createEffortVM.getTaskInstanceId(),
                createEffortVM.getEffortType(),
                createEffortVM.getCostcenter(),
                createEffortVM.getCurrency(),
                createEffortVM.getDescription(),
                createEffortVM.getEffort());

        return effortMapper.mapEffort(effort);
    }

    @DELETE
    @Path("/{id}")
    @ApiOperation(value = "Archive a specific effort.")
    public void archive(@ApiParam("ID of the effort") @PathParam("id") Long id) {
        // The same existence check as in patch, so archiving an unknown id gives 404 instead of
        // reaching the generic manager.
        Effort effort = em.find(Effort.class, id);
        if (effort == null) {
            throw new NotFoundException("Not found effort with this id");
        }
        // Archives rather than deletes, naming the entity by its simple class name Effort, in the
        // same way drafts are archived.
        genericEntityManager.archive(Effort.class.getSimpleName(), id);
    }

    @GET
    @Path("/costcenters")
    @ApiOperation(value = "Get the all cost centers of the active tenant.")
    public List<CostCenterDTO> getCostCenters() {
        List<CostCenter> costCenters = effortManager.getCostcenters();
        return effortMapper.mapCostCenters(costCenters);
    }

    @POST
    @Path("/costcenters")
    @ApiOperation(value = "Create a new cost center.")
    @RolesAllowed("administrator")
    public CostCenterDTO createCostCenter(@ApiParam("Cost center data") @Valid CostCenterDTO costCenterDTO) {
        // Only callers in the administrator role get here, through @RolesAllowed on this method;
        // identifier, description, hourly value and currency are taken from the DTO.
        CostCenter costCenter = effortManager.createCostcenter(costCenterDTO.getIdentifier(), costCenterDTO.getDescription(), costCenterDTO.getHourly(), costCenterDTO.getCurrency());
        return effortMapper.mapCostCenter(costCenter);
    }

    @GET
    @Path("/validationconf")
    @ApiOperation(value = "Get validation config for creation of efforts.")
    public List<Range> getValidationRanges() {
        // Three ranges are returned in a fixed order: money, time in hours, time in minutes. The
        // list carries no keys, so position is the only thing that tells them apart.
        List<Range> ranges = new ArrayList<>();
        ranges.add(effortManager.getValidationConf("effort-money-range"));
        ranges.add(effortManager.getValidationConf("effort-time-hours-range"));
        ranges.add(effortManager.getValidationConf("effort-time-minutes-range"));
        return ranges;
    }

}
