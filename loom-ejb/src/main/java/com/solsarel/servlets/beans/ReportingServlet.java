/*
 * Local EJB contract for reporting. It renders graphs for a definition, a process instance or a
 * node instance. It also produces reports: instance counts per node, Gantt charts by instance or
 * definition, task counts, efforts, critical node instances, definition details, current status
 * and deployment history. Only the five report methods near the end declare IOException; the rest
 * declare none.
 */
package com.solsarel.servlets.beans;

import java.io.IOException;

import javax.ejb.Local;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A local business interface, reachable only by callers inside the same application.
 */
@Local
public interface ReportingServlet extends BasicServlet
{
	/**
	 * The three graph methods differ in what the request identifies: the whole graph, a process
	 * instance or a node instance.
	 */
	public void doGraph ( HttpServletRequest request,
			HttpServletResponse response );

	public void doGraphByProcessInstanceID ( HttpServletRequest request,
			HttpServletResponse response );
	
	public void doGraphByNodeInstanceID ( HttpServletRequest request,
			HttpServletResponse response );
	
	public void doReportInstanceCountPerNode ( HttpServletRequest request,
			HttpServletResponse response );
	
	public void doReportGanttByInstance ( HttpServletRequest request,
			HttpServletResponse response );
	
	public void doReportGanttByDefinition ( HttpServletRequest request,
			HttpServletResponse response );

	
	public void doReportTaskCountInProcess ( HttpServletRequest request,
			HttpServletResponse response );
	
	public void doCriticalNodeInstances ( HttpServletRequest request,
			HttpServletResponse response );

	public void doReportEffortsByProcessInstance ( HttpServletRequest request, HttpServletResponse response );

	/**
	 * These four methods declare IOException, so write errors reach the caller.
	 */
	public void doReportProcessDefinition ( HttpServletRequest request, HttpServletResponse response ) throws IOException;

	public void doReportCurrentProcessInstanceStatus ( HttpServletRequest request, HttpServletResponse response ) throws IOException;

	public void doReportByProcessInstanceID ( HttpServletRequest request, HttpServletResponse response ) throws IOException;
	
	public void doReportDeploymentHistory(HttpServletRequest request, HttpServletResponse response) throws IOException;
	
	//dummy calls
	public void donull ( HttpServletRequest request,
			HttpServletResponse response );
	public void doundefined ( HttpServletRequest request,
			HttpServletResponse response );
	

	/**
	 * Response hook for a request that lacks a needed parameter.
	 */
	public void handleMissingParameter ( HttpServletRequest request,
			HttpServletResponse response );

	public void doGetSignavioGraphicManaged ( HttpServletRequest request,
			HttpServletResponse response );
}
