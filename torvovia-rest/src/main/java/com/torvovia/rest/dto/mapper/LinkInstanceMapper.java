/*
 * Declares mappings from LinkInstance to LinkInstanceDTO, for a single item and for a list, as a
 * CDI bean that delegates reference fields to SimpleMapper.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.bpm.links.LinkInstance;
import com.torvovia.rest.dto.LinkInstanceDTO;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi", uses = { SimpleMapper.class })
public interface LinkInstanceMapper {

    LinkInstanceDTO mapLinkInstance(LinkInstance linkInstance);

    List<LinkInstanceDTO> mapLinkInstances(List<LinkInstance> linkInstances);

}
