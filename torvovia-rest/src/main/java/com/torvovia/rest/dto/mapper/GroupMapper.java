/*
 * Declares mappings for a single Group and for a list of groups, as a CDI bean that uses
 * SimpleMapper.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.identity.entities.Group;
import com.torvovia.rest.dto.GroupDTO;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi", uses = { SimpleMapper.class })
public interface GroupMapper {

    GroupDTO mapGroup(Group group);

    List<GroupDTO> mapGroups(List<Group> groups);

}
