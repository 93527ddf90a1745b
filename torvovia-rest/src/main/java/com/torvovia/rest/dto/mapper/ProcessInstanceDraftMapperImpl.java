/*
 * Converts a draft and its process variables into DTOs by copying properties one at a time.
 * mapDraft hands the variable list to mapVariableInstances, which calls mapVariableInstance for
 * each element, and reduces the parent folder to an id-only SimpleDTO. Every method returns null
 * for null input. The class holds no fields, so its calls depend only on their arguments.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.entities.ProcessInstanceDraft;
import com.torvovia.rest.dto.ProcessInstanceDraftDTO;
import com.torvovia.rest.dto.SimpleDTO;
import com.torvovia.rest.dto.VariableInstanceDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.jbpm.context.exe.VariableInstance;

@ApplicationScoped
public class ProcessInstanceDraftMapperImpl implements ProcessInstanceDraftMapper {

    @Override
    public ProcessInstanceDraftDTO mapDraft(ProcessInstanceDraft processInstanceDraft) {
        if ( processInstanceDraft == null ) {
            return null;
        }

        ProcessInstanceDraftDTO processInstanceDraftDTO = new ProcessInstanceDraftDTO();

        // A null variable list leaves a null list on the DTO rather than an empty one.
        processInstanceDraftDTO.setProcessVariables( mapVariableInstances( processInstanceDraft.getProcessVariables() ) );
        processInstanceDraftDTO.setProcessDefinitionName( processInstanceDraft.getProcessDefinitionName() );
        processInstanceDraftDTO.setProcessDefinitionId( processInstanceDraft.getProcessDefinitionId() );
        processInstanceDraftDTO.setScheduledStart( processInstanceDraft.getScheduledStart() );
        processInstanceDraftDTO.setDescription( processInstanceDraft.getDescription() );
        // Only the folder id is carried over; a null folder gives a null parent.
        processInstanceDraftDTO.setParentFolder( folderToSimpleDTO( processInstanceDraft.getParentFolder() ) );
        processInstanceDraftDTO.setName( processInstanceDraft.getName() );
        processInstanceDraftDTO.setId( processInstanceDraft.getId() );
        processInstanceDraftDTO.setCreationTimeStamp( processInstanceDraft.getCreationTimeStamp() );

        return processInstanceDraftDTO;
    }

    @Override
    public List<ProcessInstanceDraftDTO> mapDrafts(List<ProcessInstanceDraft> processInstanceDrafts) {
        if ( processInstanceDrafts == null ) {
            return null;
        }

        // Sized to the input up front. A null element maps to a null element, so positions stay
        // aligned: [a, null, b] becomes [dtoA, null, dtoB].
        List<ProcessInstanceDraftDTO> list = new ArrayList<ProcessInstanceDraftDTO>( processInstanceDrafts.size() );
        for ( ProcessInstanceDraft processInstanceDraft : processInstanceDrafts ) {
            list.add( mapDraft( processInstanceDraft ) );
        }

        return list;
    }

    @Override
    public VariableInstanceDTO mapVariableInstance(VariableInstance variableInstance) {
        if ( variableInstance == null ) {
            return null;
        }

        VariableInstanceDTO variableInstanceDTO = new VariableInstanceDTO();

        variableInstanceDTO.setName( variableInstance.getName() );
        // Only the variable's name and value are carried over to the DTO.
        variableInstanceDTO.setValue( variableInstance.getValue() );

        return variableInstanceDTO;
    }

    @Override
    public List<VariableInstanceDTO> mapVariableInstances(List<VariableInstance> processVariables) {
        if ( processVariables == null ) {
            return null;
        }

        // Same element-by-element pattern as mapDrafts, so a null entry in the list stays null at
        // the same index.
        List<VariableInstanceDTO> list = new ArrayList<VariableInstanceDTO>( processVariables.size() );
        for ( VariableInstance variableInstance : processVariables ) {
            list.add( mapVariableInstance( variableInstance ) );
        }

        return list;
    }

    /**
     * Used only by mapDraft for the parent folder; it is protected and not part of the mapper
     * interface.
     */
    protected SimpleDTO folderToSimpleDTO(Folder folder) {
        if ( folder == null ) {
            return null;
        }

        SimpleDTO simpleDTO = new SimpleDTO();

        simpleDTO.setId( folder.getId() );

        return simpleDTO;
    }
}
