/*
 * Declares two-way mapping between jBPM process instances and their DTOs, with nested values
 * converted through SimpleMapper. Target properties without a source are ignored silently, and
 * each source property is null-checked before it is used. When an entity is updated, null DTO
 * properties leave the entity's existing values untouched.
 */
package com.torvovia.rest.dto.mapper;

import com.torvovia.rest.dto.ProcessInstanceDTO;

import java.util.List;

import org.jbpm.graph.exe.ProcessInstance;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(componentModel = "cdi", uses = { SimpleMapper.class }, unmappedTargetPolicy = ReportingPolicy.IGNORE, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE)
public interface ProcessInstanceMapper {

    ProcessInstanceDTO mapProcessInstance(ProcessInstance processInstance);
    
    List<ProcessInstanceDTO> mapProcessInstances(List<ProcessInstance> processInstanceList);
    
    // Updates the entity that is passed in rather than creating a new one, and returns that same
    // entity.
    ProcessInstance toEntity(ProcessInstanceDTO vo, @MappingTarget ProcessInstance entity);
    List<ProcessInstance> toEntities(List<ProcessInstanceDTO> vos, @MappingTarget List<ProcessInstance> entities);

}
