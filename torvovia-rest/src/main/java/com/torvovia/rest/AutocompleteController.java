/*
 * Serves read-only autocomplete lookups for filter fields, identities and process definitions.
 * Each endpoint passes its path and query parameters unchanged to the autocomplete manager. Filter
 * suggestions come back as plain strings, while identity and process results are mapped to simple
 * DTOs by the simple mapper. Calls pass through ContextHolderInterceptor like the other
 * controllers.
 */
package com.torvovia.rest;

import com.solsarel.autocomplete.AutocompleteManager;
import com.solsarel.autocomplete.dto.AutocompleteResult;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.annotations.Required;
import com.torvovia.rest.dto.SimpleDTO;
import com.torvovia.rest.dto.mapper.SimpleMapper;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collection;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@Path("/autocomplete")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SecurityDomain("loom")
@Interceptors({ ContextHolderInterceptor.class })
public class AutocompleteController {

	// ===========================================================================
	// Members
	// ===========================================================================

	@EJB
	private AutocompleteManager autocompleteManager;

	@Inject
	private SimpleMapper simpleMapper;

	// ===========================================================================
	// Webservices
	// ===========================================================================
	@GET
	@Path("/filter/{entityName}")
	@ApiOperation(value = "Autocomplete for filters.")
	public Collection<String> autocompleteForFilter(@ApiParam(value = "Valid entityNames: TaskInstance, ProcessInstance, ProcessDefinition, NodeInstance") @PathParam("entityName") String entity, @QueryParam("field") @Required String field, @ApiParam(value = "The prefix (value of autocomplete field).") @QueryParam("prefix") String prefix, @ApiParam(value = "The base for the response: myinstances") @QueryParam("base") @Required String base) {
		// entity, field, prefix and base go through as received, so checking the entity name
		// against the listed values is up to the autocomplete manager; an absent prefix arrives as
		// null.
		return autocompleteManager.autocompleteForFilter(entity, field, prefix, base);
	}

	@GET
	@Path("/identities/{entityName}")
	@ApiOperation(value = "Autocomplete for identities (users, groups, all, usersByGroup).")
	public List<SimpleDTO> autocompleteForIdentities(@ApiParam(value = "Valid entityNames: user, group, all, usersByGroup") @PathParam("entityName") String entity, @ApiParam(value = "The prefix (value of autocomplete field).") @QueryParam("query") String query, @QueryParam("groupId") Long groupId, @QueryParam("noCache") boolean noCache) {
		// An absent groupId arrives as null, and an absent noCache arrives as false because it is
		// a primitive boolean.
		List<AutocompleteResult> autocompleteResults = autocompleteManager.autocompleteForIdentities(entity, query, groupId, noCache);
		return simpleMapper.mapSimpleAutocompleteList(autocompleteResults);
	}

	@GET
	@Path("/processes")
	@ApiOperation(value = "Autocomplete for process definitions.")
	public List<SimpleDTO> autocompleteForProcessDefinitions(@ApiParam(value = "The prefix (value of autocomplete field).") @QueryParam("query") String query) {
		// Only the query text is used; an absent query is passed on as null.
		List<AutocompleteResult> autocompleteResults = autocompleteManager.autocompleteForProcessDefinitions(query);
		return simpleMapper.mapSimpleAutocompleteList(autocompleteResults);
	}
}
