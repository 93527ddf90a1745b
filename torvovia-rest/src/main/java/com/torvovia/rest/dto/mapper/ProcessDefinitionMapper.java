/*
 * Declares mappings from jBPM ProcessDefinition to ProcessDefinitionDTO, for a single item and for
 * a list, as a CDI bean that reduces references through SimpleMapper.
 */
package com.torvovia.rest.dto.mapper;

import com.torvovia.rest.dto.ProcessDefinitionDTO;

import java.util.List;

import org.jbpm.graph.def.ProcessDefinition;
import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi", uses = { SimpleMapper.class })
public interface ProcessDefinitionMapper {

    ProcessDefinitionDTO mapProcessDefinition(ProcessDefinition processDefinition);

    List<ProcessDefinitionDTO> mapProcessDefinitions(List<ProcessDefinition> processDefinitions);

}
