/*
 * Converts LinkInstance entities to LinkInstanceDTOs by copying scalar fields. The task instance,
 * process instance, link definition and creation user are reduced to compact references through
 * SimpleMapper. mapLinkInstances maps each element with mapLinkInstance and keeps the order.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.bpm.links.LinkInstance;
import com.torvovia.rest.dto.LinkInstanceDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class LinkInstanceMapperImpl implements LinkInstanceMapper {

    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public LinkInstanceDTO mapLinkInstance( LinkInstance linkInstance ) {
        if ( linkInstance == null ) {
            return null;
        }

        LinkInstanceDTO linkInstanceDTO = new LinkInstanceDTO();

        linkInstanceDTO.setId( linkInstance.getId() );
        linkInstanceDTO.setName( linkInstance.getName() );
        // Only the creation time and creation user are copied; this mapping sets no
        // last-modification fields.
        linkInstanceDTO.setCreationTimeStamp( linkInstance.getCreationTimeStamp() );
        linkInstanceDTO.setCreationUser( simpleMapper.mapSimpleIdentity( linkInstance.getCreationUser() ) );
        linkInstanceDTO.setLinkHandlerClass( linkInstance.getLinkHandlerClass() );
        // Related objects become SimpleMapper references instead of being mapped by their own full
        // mappers here.
        linkInstanceDTO.setTaskInstance( simpleMapper.mapSimple( linkInstance.getTaskInstance() ) );
        linkInstanceDTO.setProcessInstance( simpleMapper.mapSimple( linkInstance.getProcessInstance() ) );
        linkInstanceDTO.setLinkDefinition( simpleMapper.mapSimple( linkInstance.getLinkDefinition() ) );
        linkInstanceDTO.setUrl( linkInstance.getUrl() );

        return linkInstanceDTO;
    }

    @Override
    public List<LinkInstanceDTO> mapLinkInstances( List<LinkInstance> linkInstances ) {
        if ( linkInstances == null ) {
            return null;
        }

        // A null list returns null, and null elements become null entries.
        List<LinkInstanceDTO> list = new ArrayList<LinkInstanceDTO>( linkInstances.size() );
        for ( LinkInstance linkInstance : linkInstances ) {
            list.add( mapLinkInstance( linkInstance ) );
        }

        return list;
    }
}
