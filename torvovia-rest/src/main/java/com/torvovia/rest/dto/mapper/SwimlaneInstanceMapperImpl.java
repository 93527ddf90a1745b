/*
 * Copies a swimlane instance's id and name into a SwimlaneInstanceDTO and converts its actor and
 * pooled actor through the injected SimpleMapper; the list method maps each element in order.
 */
package com.torvovia.rest.dto.mapper;

import com.torvovia.rest.dto.SwimlaneInstanceDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.jbpm.taskmgmt.exe.SwimlaneInstance;

@ApplicationScoped
public class SwimlaneInstanceMapperImpl implements SwimlaneInstanceMapper {

    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public SwimlaneInstanceDTO mapSwimlaneInstance(SwimlaneInstance entity) {
        if ( entity == null ) {
            return null;
        }

        SwimlaneInstanceDTO swimlaneInstanceDTO = new SwimlaneInstanceDTO();

        swimlaneInstanceDTO.setId( entity.getId() );
        swimlaneInstanceDTO.setName( entity.getName() );
        // mapSimpleIdentity returns null for a missing actor or pooled actor, so either DTO field
        // may be null; a User actor also gets its own label and entity class name.
        swimlaneInstanceDTO.setActor( simpleMapper.mapSimpleIdentity( entity.getActor() ) );
        swimlaneInstanceDTO.setPooledActor( simpleMapper.mapSimpleIdentity( entity.getPooledActor() ) );

        return swimlaneInstanceDTO;
    }

    @Override
    public List<SwimlaneInstanceDTO> mapSwimlaneInstances(List<SwimlaneInstance> entities) {
        if ( entities == null ) {
            return null;
        }

        // A null list gives null, and null elements become null entries.
        List<SwimlaneInstanceDTO> list = new ArrayList<SwimlaneInstanceDTO>( entities.size() );
        for ( SwimlaneInstance swimlaneInstance : entities ) {
            list.add( mapSwimlaneInstance( swimlaneInstance ) );
        }

        return list;
    }
	
}
