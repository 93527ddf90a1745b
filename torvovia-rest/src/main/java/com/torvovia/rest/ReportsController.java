/*
 * Serves a single read-only report over JSON REST: for a process definition named in the query, it
 * returns per-node instance counts exactly as LoomBPMReportingManager computes them. The class
 * adds no logic of its own beyond the loom security domain and ContextHolderInterceptor on every
 * call.
 */
package com.torvovia.rest;

import com.solsarel.bpm.beans.LoomBPMReportingManager;
import com.solsarel.pmon.ReportingDataContainer;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.annotations.Required;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.SortedSet;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * REST controller for reports.
 *
 * Endpoint: /reports.
 *
 */
@Stateless
@Path("/reports")
@Produces({"application/json"})
@Consumes({"application/json"})
@SecurityDomain("loom")
@Interceptors({ContextHolderInterceptor.class})
public class ReportsController {


    @EJB
    private LoomBPMReportingManager loomBPMReportingManager;


	@GET
	@Path("/instanceCountPerNode")
	@ApiOperation(value = "Get the instance count by node based on process definition.")
	public SortedSet<ReportingDataContainer> instanceCountPerNode(
			@ApiParam(value = "Process definition name") @QueryParam("pdName") @Required String pdName) {

		// The sorted set is returned unchanged, so its order is whatever ordering the manager's
		// set applies; the required pdName is passed through as given.
		return loomBPMReportingManager.findInstanceCountPerNodeOnProcessDefinitionName(pdName);
	}

}
