/*
 * Local EJB contract for reporting on process definitions and instances: most queries return a
 * SortedSet of ReportingDataContainer rows keyed by definition id, definition name or instance id,
 * while the rest return names, descriptions, an XmlTree effort report or PDF bytes.
 */
package com.solsarel.bpm.beans;

import com.solsarel.pmon.ReportingDataContainer;
import com.solsarel.util.xml.XmlTree;

import java.io.IOException;
import java.io.InputStream;
import java.util.SortedSet;

import javax.ejb.Local;
import javax.servlet.http.HttpServletRequest;

@Local
public interface LoomBPMReportingManager {

	/**
	 * Per-node instance counts for a definition given by id; the next method takes the definition
	 * name instead.
	 */
	SortedSet<ReportingDataContainer> findInstanceCountPerNode(Long processDefinitionId);

	SortedSet<ReportingDataContainer> findInstanceCountPerNodeOnProcessDefinitionName(String name);

	SortedSet<ReportingDataContainer> findTaskCountInProcess(Long processDefinitionId);

	/**
	 * Gantt-style data for one process instance; the following variant covers a whole definition.
	 */
	SortedSet<ReportingDataContainer> reportAsGanttPerProcessInstance(Long processInstanceId);

	SortedSet<ReportingDataContainer> reportAsGanttPerProcessDefinition(Long processDefinitionId);

	/**
	 * The description is looked up by strProcessDefinitionName, with the HTTP request also passed in.
	 */
	String getProcessDefinitionDescriptionbyProcessDefinitionName(String strProcessDefinitionName, HttpServletRequest request);

	String getProcessDefinitionName(Long processDefinitionId);

	SortedSet<ReportingDataContainer> reportCriticalNodeInstances(Long processInstanceId);
	
	SortedSet<ReportingDataContainer> reportProcessInstanceCountPerOwner(Long processDefinitionId);
	
	SortedSet<ReportingDataContainer> reportRuntimePerNode(Long processDefinitionId);

	SortedSet<ReportingDataContainer> reportRuntimePerEditor(Long processDefinitionId);

	/**
	 * bOpen selects whether finished or open tasks are counted.
	 */
	SortedSet<ReportingDataContainer> reportTaskCountPerEditor(Long processDefinitionId, Boolean bOpen);

	String getProcessDefinitionNamePerInstance(Long processInstanceId);

	String getProcessDescriptionByProcessDefinitionName(String strProcessDefinitionName);

	String getProcessDescriptionByProcessInstanceID(Long processInstanceId);

	XmlTree getEffortReportByProcessInstance(Long processInstanceId);

	/**
	 * Renders XML data through an XSL-FO stylesheet into PDF bytes; both inputs are streams and
	 * IOException is declared.
	 */
	byte[] convertXmlToPdf(InputStream xmlDataGot, InputStream xslFoGot) throws IOException;

	/**
	 * PDF form of one instance's description, with the same declared IOException.
	 */
	byte[] getProcessDescriptionByProcessInstanceIDAsPDF(Long processInstanceId) throws IOException;

	String getProcessDeploymentHistoryByProcessName(String strName);
	
}
