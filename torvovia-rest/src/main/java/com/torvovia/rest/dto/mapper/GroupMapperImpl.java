/*
 * Copies Group fields into a GroupDTO, routing audit users through mapSimpleIdentity and the
 * client through mapSimpleClient on the injected SimpleMapper. mapGroups applies mapGroup to each
 * element in order.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.identity.entities.Group;
import com.torvovia.rest.dto.GroupDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class GroupMapperImpl implements GroupMapper {

    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public GroupDTO mapGroup( Group group ) {
        // Null input yields null, so a null element inside a list becomes a null entry in the
        // mapped list.
        if ( group == null ) {
            return null;
        }

        GroupDTO groupDTO = new GroupDTO();

        groupDTO.setId( group.getId() );
        groupDTO.setName( group.getName() );
        groupDTO.setArchive( group.isArchive() );
        groupDTO.setCreationTimeStamp( group.getCreationTimeStamp() );
        groupDTO.setLastModificationTimeStamp( group.getLastModificationTimeStamp() );
        groupDTO.setCreationUser( simpleMapper.mapSimpleIdentity( group.getCreationUser() ) );
        groupDTO.setLastModificationUser( simpleMapper.mapSimpleIdentity( group.getLastModificationUser() ) );
        groupDTO.setSystemIdentity( group.getSystemIdentity() );
        groupDTO.setPriority( group.getPriority() );
        // The client uses the client-specific reduction rather than the mapSimpleIdentity used for
        // the audit users above.
        groupDTO.setClient( simpleMapper.mapSimpleClient( group.getClient() ) );

        return groupDTO;
    }

    @Override
    public List<GroupDTO> mapGroups( List<Group> groups ) {
        if ( groups == null ) {
            return null;
        }

        // Capacity matches the input size and element order is kept.
        List<GroupDTO> list = new ArrayList<GroupDTO>( groups.size() );
        for ( Group group : groups ) {
            list.add( mapGroup( group ) );
        }

        return list;
    }
}
