/*
 * Declares the local EJB contract for jBPM process definitions. It finds them by name, id,
 * Signavio id, startability or participating user, and returns swimlanes, images as byte arrays
 * and a TreeNode. It also uploads files into a definition, recalculates escalation, runs
 * escalation by definition and node name, and copies content between definitions. The clone
 * operations take a definition id, or a source and target pair of ProcessDefinition objects.
 */
package com.solsarel.bpm.beans;

import com.solsarel.util.tree.TreeNode;

import java.io.InputStream;
import java.util.List;

import javax.ejb.Local;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.Swimlane;

@Local
public interface ProcessDefinitionManager {

    public ProcessDefinition findLatestProcessDefinitionByName(String name);
    
    public ProcessDefinition findLatestStartableProcessDefinitionByName(String name);
    
    public ProcessDefinition findLatestProcessDefinitionByNameNoInterception(String name);

    public List<ProcessDefinition> findProcessDefinitionsByName(String name);

    public List<ProcessDefinition> findLatestProcessDefinitions();
    
    public List<ProcessDefinition> findMyStartableProcessDefinitions();

    public List<ProcessDefinition> findLatestParticipatingProcessDefinitionsByUser(String username);

    public ProcessDefinition findProcessDefinitionByID(Long processDefinitionID);
    
    public List<Swimlane> findSwimlanesByProcessDefinitionID(Long processDefinitionID);
    
    /**
     * The size is a separate primitive long beside the stream, so the caller must know it up front
     * and cannot pass null for it.
     */
    public void uploadFileToProcessDefinition(String processDefinitionName,
    		                                  String fileName,
    		                                  long filesize,
    		                                  String contentType,
    		                                  String comment,
    		                                  InputStream inputstream);
     
    public byte[] getProcessDefinitionImage(Long processDefinitionID);
    
    /**
     * Width and height are primitive ints, so both must always be supplied, unlike the Long ids,
     * which the type lets be null.
     */
    public byte[] getProcessDefinitionImageBySize(Long processDefinitionID, int width, int height);
    
    public byte[] getProcessInstanceImageBySize(Long processInstanceID, int width, int height);

    public TreeNode getProcessDefinitionTree(String strClassName, Long entityIdGot);
    
    public ProcessDefinition recalculateEscalationStatus(Long pdId);

    public ProcessDefinition findProcessDefinitionBySignavioID(String signavioID);

    public List<ProcessDefinition> findLatestParticipatingProcessDefinitionsWithSmartForm();

    public List<ProcessDefinition> getProcessDefinitionsWithoutRulesForUser(Long userID);

    public void runConfigurableEsclation(String processDefinitionName, String strNodeName);
    
    /**
     * The clone method here takes an id, while the three below take ProcessDefinition objects with
     * source first and target second, matching their parameter names.
     */
    public ProcessDefinition cloneProcessDefinition(Long id);
        
    public void cloneContextRolePermissions(ProcessDefinition source, ProcessDefinition target);
    
    public void cloneSectionNodeMappings(ProcessDefinition source, ProcessDefinition target);
    
    public void cloneXmlForm(ProcessDefinition source, ProcessDefinition target);
    
    /**
     * Returns a boxed Boolean, so unboxing a null result into a boolean would throw
     * NullPointerException.
     */
    public Boolean hasHtmlForm(ProcessDefinition pd);
    
}
