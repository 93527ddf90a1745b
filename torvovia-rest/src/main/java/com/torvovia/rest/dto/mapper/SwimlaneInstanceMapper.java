/*
 * Declares the single and list swimlane-instance mappings; SimpleMapper is listed so that actor
 * identities can be converted to SimpleDTOs.
 */
package com.torvovia.rest.dto.mapper;

import com.torvovia.rest.dto.SwimlaneInstanceDTO;

import java.util.List;

import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi",
        uses = {SimpleMapper.class})
public interface SwimlaneInstanceMapper {	
	        
    SwimlaneInstanceDTO mapSwimlaneInstance(SwimlaneInstance entity);
        
    List<SwimlaneInstanceDTO> mapSwimlaneInstances(List<SwimlaneInstance> entities);

}
