/*
 * Declares the conversion of assignment log entities to DTOs, one at a time or as a list, as a
 * CDI-injectable mapper that uses SimpleMapper for nested values.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.bpm.entities.AssignmentLog;
import com.torvovia.rest.dto.AssignmentLogDTO;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(uses = SimpleMapper.class, componentModel = "cdi")
public interface AssignmentLogMapper {

    AssignmentLogDTO mapToDto(AssignmentLog logEntity);
    List<AssignmentLogDTO> mapToDtos(List<AssignmentLog> logEntities);
}
