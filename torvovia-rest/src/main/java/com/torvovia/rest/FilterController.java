/*
 * Exposes saved filters under /filters as thin pass-throughs to FilterManager: create, update,
 * delete and fetch by id, list by view name, and set or clear the active filter of a view.
 * FilterDto from the filter library serves directly as both request and response body, so no
 * mapper step is involved. Calls scoped to a view take viewName as a required query parameter.
 */
package com.torvovia.rest;

import com.solsarel.filter.FilterManager;
import com.solsarel.filter.dto.FilterDto;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.annotations.Required;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@Path("/filters")
@Produces("application/json")
@Consumes("application/json")
@SecurityDomain("loom")
@Interceptors(ContextHolderInterceptor.class)
public class FilterController {

    @EJB
    private FilterManager filterManager;

    /**
     * Create a new filter.
     */
    @POST
    @ApiOperation(value = "Create a new filter.")
    public FilterDto create(@ApiParam("Filter data") @Valid FilterDto filterDto) {
        // The body is validated through @Valid before the manager call, and the DTO the manager
        // returns is sent back as is.
        return filterManager.create(filterDto);
    }

    /**
     * Update the specified filter.
     */
    @PUT
    @Path("/{id}")
    @ApiOperation(value = "Update a single filter.")
    public FilterDto update(@ApiParam("ID of the filter") @PathParam("id") Long id,
                            @ApiParam("Filter data") @Valid FilterDto filterDto) {
        // The id comes from the path and is passed separately from the body, so the URL decides
        // which filter is updated.
        return filterManager.update(id, filterDto);
    }

    /**
     * Delete a filter by id.
     */
    @DELETE
    @Path("/{id}")
    @ApiOperation(value = "Delete a single filter by id.")
    public void delete(@ApiParam("ID of the filter") @PathParam("id") Long id) {
        filterManager.delete(id);
    }

    /**
     * Get a filter by id.
     */
    @GET
    @Path("/{id}")
    @ApiOperation(value = "Get a single filter by id.")
    public FilterDto findSingle(@ApiParam("ID of the filter") @PathParam("id") Long id) {
        // The manager's DTO is returned directly, with no mapping step in between.
        return filterManager.findById(id);
    }

    /**
     * Build Filter Selections for a View.
     */
    @GET
    @ApiOperation(value = "Get all filters by viewName.")
    public List<FilterDto> findByViewName(@ApiParam("The unique identifier for the view.") @QueryParam("viewName") @Required String viewName) {
        // viewName is marked @Required, so a request without it is rejected before the lookup.
        return filterManager.findByViewName(viewName);
    }

    /**
     * Set a single filter as active State
     */
    @POST
    @Path("/{id}/active")
    @ApiOperation(value = "Set the filter with the given id active for the given view.")
    public void setActive(@ApiParam("The unique identifier for the view.") @QueryParam("viewName") @Required String viewName,
                          @ApiParam("ID of the filter") @PathParam("id") Long id) {
        // Active state is set per view: the filter id from the path is paired with the viewName
        // from the query string.
        filterManager.setActive(viewName, id);
    }

    /**
     * Clear all filter active flags for View.
     */
    @POST
    @Path("/clearActive")
    @ApiOperation(value = "Clear all active flags from filters for given view.")
    public void clearActive(@ApiParam("The unique identifier for the view.") @QueryParam("viewName") @Required String viewName) {
        // Clears the flags of one view only; no filter id is needed.
        filterManager.clearActive(viewName);
    }

}
