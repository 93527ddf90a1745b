/*
 * Turns entities, identities, clients and autocomplete results into SimpleDTO id and label pairs,
 * one at a time or as lists. Each single-object method copies an id and a label. Entity-based
 * inputs then go through the interface's processOtherProperties hook, which adds the entity class
 * name and, for a User, replaces the name-based label with the user's own label. The list methods
 * loop over their input and hand each element to the matching single-object method.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.autocomplete.dto.AutocompleteResult;
import com.solsarel.base.BasicEntity;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.torvovia.rest.dto.SimpleDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

/**
 * Application-scoped CDI bean, so one instance serves every mapper that injects SimpleMapper.
 */
@ApplicationScoped
public class SimpleMapperImpl implements SimpleMapper {

    public SimpleDTO mapSimple(BasicEntity basicEntity) {
        if ( basicEntity == null ) {
            return null;
        }

        SimpleDTO simpleDTO = new SimpleDTO();

        simpleDTO.setLabel( basicEntity.getName() );
        simpleDTO.setId( basicEntity.getId() );

        // Runs after label and id are set, so for a User the label from getLabel overwrites the
        // name copied above.
        processOtherProperties( basicEntity, simpleDTO );

        return simpleDTO;
    }

    public SimpleDTO mapSimpleAutocomplete(AutocompleteResult autocompleteResult) {
        if ( autocompleteResult == null ) {
            return null;
        }

        SimpleDTO simpleDTO = new SimpleDTO();

        // Autocomplete results map value to id and keep their own label; no processOtherProperties
        // call follows, so the entity field stays unset.
        simpleDTO.setId( autocompleteResult.getValue() );
        simpleDTO.setLabel( autocompleteResult.getLabel() );

        return simpleDTO;
    }

    public SimpleDTO mapSimpleIdentity(Identity identity) {
        if ( identity == null ) {
            return null;
        }

        SimpleDTO simpleDTO = new SimpleDTO();

        simpleDTO.setLabel( identity.getName() );
        simpleDTO.setId( identity.getId() );

        processOtherProperties( identity, simpleDTO );

        return simpleDTO;
    }

    public SimpleDTO mapSimpleClient(Client client) {
        if ( client == null ) {
            return null;
        }

        SimpleDTO simpleDTO = new SimpleDTO();

        simpleDTO.setLabel( client.getName() );
        simpleDTO.setId( client.getId() );

        processOtherProperties( client, simpleDTO );

        return simpleDTO;
    }

    public List<SimpleDTO> mapSimpleList(List<BasicEntity> basicEntityList) {
        if ( basicEntityList == null ) {
            return null;
        }

        // A null input yields null and an empty list yields an empty list. A null element becomes
        // a null entry, because mapSimple returns null for it. The result is pre-sized to the
        // input size.
        List<SimpleDTO> list = new ArrayList<SimpleDTO>( basicEntityList.size() );
        for ( BasicEntity basicEntity : basicEntityList ) {
            list.add( mapSimple( basicEntity ) );
        }

        return list;
    }

    public List<SimpleDTO> mapSimpleAutocompleteList(List<AutocompleteResult> autocompleteResultList) {
        if ( autocompleteResultList == null ) {
            return null;
        }

        List<SimpleDTO> list = new ArrayList<SimpleDTO>( autocompleteResultList.size() );
        for ( AutocompleteResult autocompleteResult : autocompleteResultList ) {
            list.add( mapSimpleAutocomplete( autocompleteResult ) );
        }

        return list;
    }

    public List<SimpleDTO> mapSimpleIdentitiesList(List<Identity> identities) {
        if ( identities == null ) {
            return null;
        }

        List<SimpleDTO> list = new ArrayList<SimpleDTO>( identities.size() );
        for ( Identity identity : identities ) {
            list.add( mapSimpleIdentity( identity ) );
        }

        return list;
    }

    public List<SimpleDTO> mapSimpleClientsList(List<Client> clients) {
        if ( clients == null ) {
            return null;
        }

        List<SimpleDTO> list = new ArrayList<SimpleDTO>( clients.size() );
        for ( Client client : clients ) {
            list.add( mapSimpleClient( client ) );
        }

        return list;
    }
}
