package com.solsarel.filter;

import com.solsarel.filter.dto.FilterDto;
import com.solsarel.filter.entities.Filter;

import java.util.List;

import javax.ejb.Local;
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
import javax.ws.rs.core.MediaType;

/**
 * Bean interface for UI Filters.
 */
@Local
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface FilterManager
{
    /**
     * Create a new filter object.
     * @param filter Filter DTO
     * @return FilterDto
     */
    @POST
    FilterDto create(@Valid FilterDto filter);

    /**
     * Update a filter object. Replaces its name, view and rules.
     * @param id Filter id
     * @param newFilter Filter DTO
     * @return FilterDto
     */
    @PUT
    @Path("/{id}")
    FilterDto update(@PathParam("id") final Long id, @Valid FilterDto newFilter);

    /**
     * Set active a passed filter and removes all active filters of a "view".
     * @param viewName View Name
     * @param id Filter id
     */
    @POST
    @Path("/{id}/active")
    void setActive(@QueryParam("viewName") String viewName, @PathParam("id") final Long id);

    /**
     * Clear active flag for each filter in a "view".
     * @param viewName View Name
     */
    @POST
    @Path("/clearActive")
    void clearActive(@QueryParam("viewName") String viewName);

    /**
     * Deletes the caller's filter with this id; does nothing if none is found.
     */
    @DELETE
    @Path("/{id}")
    void delete(@PathParam("id") final Long id);

    /**
     * Only filters owned by the current user are visible through these lookups.
     */
    @GET
    @Path("/{id}")
    FilterDto findById(@PathParam("id") final Long id);

    /**
     * Returns null, not an empty list, when viewName is blank.
     */
    @GET
    List<FilterDto> findByViewName(@QueryParam("viewName") String viewName);

    /**
     * Returns the first active filter of the view for the current user, or null if none or
     * viewName is blank.
     */
    FilterDto findActiveByViewName(final String viewName);

    /**
     * Never returns null; a null or empty input gives an empty list.
     */
    List<FilterDto> convert(final List<Filter> filterList);

    FilterDto convert(final Filter filter);

    /**
     * Returns null when the DTO or its rule list is null; the new entity is owned by the current
     * user.
     */
    Filter convert(final FilterDto filterDto);
}
