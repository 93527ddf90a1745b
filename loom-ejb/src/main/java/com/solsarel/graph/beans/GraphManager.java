/*
 * Declares the local EJB contract for drawing process graphs and querying their shapes. Images can
 * be built from a list of shapes, a process definition, a process instance or the area around a
 * node instance, and each of the last three also has an overload that takes a width and height.
 * Other operations find shapes by id, node, node instance or definition, and list the predecessors
 * and successors of a node instance. Further operations save model elements against a definition
 * and return image bytes.
 */
package com.solsarel.graph.beans;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.graph.entities.GraphEntity;

import java.awt.Image;
import java.util.List;

import javax.ejb.Local;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;

@Local
public interface GraphManager  {
	public Image createGraphImage(List<GraphEntity> shapes);
	
	public Image createGraphImageByProcessDefinitionID(Long id);
	
	public Image createGraphImageByProcessDefinitionIDSized(Long id,int width, int height);
	
	public Image createGraphImageByProcessInstanceID(Long processInstanceID);
	
	public Image createGraphImageByProcessInstanceIDSized(Long processInstanceID,int width, int height);
	
	public Image createGraphImageAroundNodeInstance(Long id);
	
	public Image createGraphImageAroundNodeInstanceBySize(Long id, int width, int height);

	public GraphEntity findShapeByID(Long id);

	public GraphEntity findShapeByNode(Node node);

	public GraphEntity findShapeByInstanceNode(NodeInstance nodeInstance);

	@SuppressWarnings("unchecked")
	public List<GraphEntity> findShapesByNodes(List<Object> nodes);

	@SuppressWarnings("unchecked")
	public List<GraphEntity> findShapesByProcessDefinition(Long processDefinitionId);

	@SuppressWarnings("unchecked")
	public List<GraphEntity> findShapesByNodeInstances(List<Object> nodeInstances);

	/**
	 * The predecessor and successor lists are typed List<Object>, so callers cast the entries
	 * themselves.
	 */
	@SuppressWarnings("unchecked")
	public List<Object> getPredecessorsByNodeInstanceID(Long nodeInstanceID);

	@SuppressWarnings("unchecked")
	public List<Object> getSuccessorsByNodeInstanceID(Long nodeInstanceID);

	@SuppressWarnings("unchecked")
	void saveModel(List<Object> elements, ProcessDefinition pd);

	public byte[] getNodeInstanceImage(Long nodeInstanceId);

	public byte[] getNodeInstanceImageBySize(Long nodeInstanceId, int width, int height);
	
	public byte[] getRenderedImage(Long processDefinitionId);
	
	/**
	 * Looks a transition up by its name and source node name within the given definition.
	 */
	public Transition getTransitionByName(String transitionName, String sourceNodeName, ProcessDefinition pd);

}
