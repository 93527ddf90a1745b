package com.solsarel.bpm.beans;

import java.io.InputStream;
import java.util.List;

import javax.ejb.Local;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * Each deploy method takes one source format and produces jBPM process definitions.
 */
@Local
public interface BPMDeploymentManager {

	/**
	 * @param stream
	 * @return process definition
	 */
	ProcessDefinition deployProcessDefinitionByStream(InputStream stream);

	/**
	 * @param processDefinition
	 * @return process definition
	 */
	ProcessDefinition deployProcessDefinitionByString(String processDefinition);

	/**
	 * @param mxgraphdefinition
	 * @param defname 
	 * @return process definition
	 */
	ProcessDefinition deployFromMXGraph(String mxgraphdefinition, String defname);

	/**
	 * @param msprojectdefinition
	 * @return process definition
	 */
	ProcessDefinition deployFromMSProject(String msprojectdefinition);
	
	/**
	 * deploys a bpmn process definition from the modeler
	 * @param bpmnXml
	 * @param publishFromBpmn
	 * @param simulate
	 * @param processDefinitionName
	 * @return
	 */
	List<ProcessDefinition> deployBPMNFromModeler(InputStream bpmnXml, boolean publishFromBpmn, boolean simulate, String processDefinitionName);

	/**
	 * deploys a bpel process definition and if publishFromBpel is true, 
	 * publishes it after convertion to jpdl and saves the bpel definition 
	 * into the definition entity
	 * @param bpelXML
	 * @param publishFromBpel
	 * @param defname
	 * @return
	 */
	ProcessDefinition deployFromModeler(InputStream bpelXML, boolean publishFromBpel, String defname);

	/**
	 * deploys a jpdl process definition 
	 * @param jpdlXml
	 * @return
	 */
	ProcessDefinition deployFromJPDL(String jpdlXml);


	/**
	 * generates an image from an mxgraph definition
	 * @param mxgraphdefinition
	 * @param defname 
	 * @return
	 */
	byte[] generateImageFromMXGraph(String mxgraphdefinition, String defname);
	
	/**
	 * create a process definition without deploying.
	 * @param name
	 * @param version
	 * @param description
	 * @param category
	 */
	void createProcessDefinitionWithoutDeploy(String name, int version, String description, int category);

	/**
	 * persist compontens from process temp bag with actual process definition
	 * @param definition
	 */
	void persistProcessTempObjects(ProcessDefinition definition);

}
