/*
 * Declares NodeInstance mappings for a single item and for a list, as a CDI bean that uses
 * SimpleMapper for references and TaskInstanceMapper for task instances.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.bpm.entities.NodeInstance;
import com.torvovia.rest.dto.NodeInstanceDTO;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi", uses = { SimpleMapper.class, TaskInstanceMapper.class })
public interface NodeInstanceMapper {

    NodeInstanceDTO mapNodeInstance(NodeInstance nodeInstance);

    List<NodeInstanceDTO> mapNodeInstances(List<NodeInstance> nodeInstances);

}
