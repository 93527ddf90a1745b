/*
 * Converts jBPM process definitions into ProcessDefinitionDTOs. Scalar flags and the timestamp are
 * copied, and client, creation user and parent folder are reduced through SimpleMapper.
 * mapProcessDefinitions maps each list element with mapProcessDefinition and preserves order.
 */
package com.torvovia.rest.dto.mapper;

import com.torvovia.rest.dto.ProcessDefinitionDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.jbpm.graph.def.ProcessDefinition;

@ApplicationScoped
public class ProcessDefinitionMapperImpl implements ProcessDefinitionMapper {

    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public ProcessDefinitionDTO mapProcessDefinition( ProcessDefinition processDefinition ) {
        if ( processDefinition == null ) {
            return null;
        }

        ProcessDefinitionDTO processDefinitionDTO = new ProcessDefinitionDTO();

        processDefinitionDTO.setId( processDefinition.getId() );
        processDefinitionDTO.setName( processDefinition.getName() );
        processDefinitionDTO.setClient( simpleMapper.mapSimpleClient( processDefinition.getClient() ) );
        // getVersion returns an object, and the setter is skipped when it is null. The DTO then
        // keeps its default version instead of receiving null, which would fail to unbox if the
        // setter took a primitive.
        if ( processDefinition.getVersion() != null ) {
            processDefinitionDTO.setVersion( processDefinition.getVersion() );
        }
        processDefinitionDTO.setPublished( processDefinition.isPublished() );
        processDefinitionDTO.setRepositoryManaged( processDefinition.isRepositoryManaged() );
        // Only creation audit data is copied; no last-modification user or time is set here.
        processDefinitionDTO.setCreationUser( simpleMapper.mapSimpleIdentity( processDefinition.getCreationUser() ) );
        processDefinitionDTO.setParentFolder( simpleMapper.mapSimple( processDefinition.getParentFolder() ) );
        processDefinitionDTO.setModeller( processDefinition.getModeller() );
        processDefinitionDTO.setSmartForm( processDefinition.isSmartForm() );
        processDefinitionDTO.setCreationTimeStamp( processDefinition.getCreationTimeStamp() );

        return processDefinitionDTO;
    }

    @Override
    public List<ProcessDefinitionDTO> mapProcessDefinitions( List<ProcessDefinition> processDefinitions ) {
        if ( processDefinitions == null ) {
            return null;
        }

        // A null list gives null, an empty list gives an empty list, and null elements become null
        // entries.
        List<ProcessDefinitionDTO> list = new ArrayList<ProcessDefinitionDTO>( processDefinitions.size() );
        for ( ProcessDefinition processDefinition : processDefinitions ) {
            list.add( mapProcessDefinition( processDefinition ) );
        }

        return list;
    }
}
