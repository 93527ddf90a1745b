/*
 * Declares conversions from process-instance drafts and their process variables to REST transfer
 * objects, each with a list form that maps element by element; the implementation is obtained
 * through CDI injection.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.bpm.entities.ProcessInstanceDraft;
import com.torvovia.rest.dto.ProcessInstanceDraftDTO;
import com.torvovia.rest.dto.VariableInstanceDTO;

import java.util.List;

import org.jbpm.context.exe.VariableInstance;
import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi")
public interface ProcessInstanceDraftMapper {
    
    ProcessInstanceDraftDTO mapDraft(ProcessInstanceDraft processInstanceDraft);
    List<ProcessInstanceDraftDTO> mapDrafts(List<ProcessInstanceDraft> processInstanceDrafts);
    
    /**
     * Applied to each element of a draft's process variable list when a whole draft is mapped.
     */
    VariableInstanceDTO mapVariableInstance(VariableInstance variableInstance);
    List<VariableInstanceDTO> mapVariableInstances(List<VariableInstance> variableInstances);

}
