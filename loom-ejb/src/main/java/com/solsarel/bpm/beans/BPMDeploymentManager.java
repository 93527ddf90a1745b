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
	 * @param strImgXmlGot 
	 * @return process definition
	 */
	ProcessDefinition deployFromMXGraph(String mxgraphdefinition, String strImgXmlGot);

	/**
	 * @param msprojectdefinition
	 * @return process definition
	 */
	ProcessDefinition deployFromMSProject(String msprojectdefinition);
	
	/**
	 * deploys a bpmn process definition from the modeler
	 * @param bpmnXml
	 * @param isArchive
	 * @param publishAutomaticallyFlag
	 * @param comment
	 * @return
	 */
	List<ProcessDefinition> deployBPMNFromModeler(InputStream bpmnXml, boolean isArchive, boolean publishAutomaticallyFlag, String comment);

	/**
	 * deploys a bpel process definition and if publishFromBpel is true, 
	 * publishes it after convertion to jpdl and saves the bpel definition 
	 * into the definition entity
	 * @param bpelXML
	 * @param publishFromBpel
	 * @param comment
	 * @return
	 */
	ProcessDefinition deployFromModeler(InputStream bpelXML, boolean publishFromBpel, String comment);

	/**
	 * deploys a jpdl process definition 
	 * @param jpdlXml
	 * @return
	 */
	ProcessDefinition deployFromJPDL(String jpdlXml);


	/**
	 * generates an image from an mxgraph definition
	 * @param mxgraphdefinition
	 * @param strImageTypeGot 
	 * @return
	 */
	byte[] generateImageFromMXGraph(String mxgraphdefinition, String strImageTypeGot);
	
	/**
	 * create a process definition without deploying.
	 * @param processDefinitionName
	 * @param nodeCount
	 * @param subProcessDefinitionName
	 * @param subProcessNodesCount
	 */
	void createProcessDefinitionWithoutDeploy(String processDefinitionName, int nodeCount, String subProcessDefinitionName, int subProcessNodesCount);

	/**
	 * persist compontens from process temp bag with actual process definition
	 * @param definition
	 */
	void persistProcessTempObjects(ProcessDefinition definition);

}
