package com.torvovia.rest.dto.mapper;

import com.solsarel.autocomplete.dto.AutocompleteResult;
import com.solsarel.base.BasicEntity;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.torvovia.rest.dto.SimpleDTO;

import java.util.List;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;

/**
 * With the CDI component model, MapStruct generates an application-scoped implementation that
 * other mappers receive by injection.
 */
@Mapper(componentModel = "cdi")
public interface SimpleMapper {	
	
	/**
	 * Simple Mapping
	 * 
	 * @param basicEntity
	 */
	@Mapping(source = "name", target = "label")		
	SimpleDTO mapSimple(BasicEntity basicEntity);
	
	/**
	 * Simple Autocomplete Mapping
	 * 
	 * @param autocompleteResult
	 */
	@Mapping(source = "value", target = "id")
	SimpleDTO mapSimpleAutocomplete(AutocompleteResult autocompleteResult);
	
	/**
	 * Simple Identity Mapping
	 * 
	 * @param identity
	 */
	@Mapping(source = "name", target = "label")		
	SimpleDTO mapSimpleIdentity(Identity identity);
	
	/**
	 * Simple Client Mapping
	 * 
	 * @param client
	 */
	@Mapping(source = "name", target = "label")		
	SimpleDTO mapSimpleClient(Client client);
	
	/**
	 * Map a list of BasicEntities to a List<SimpleDTO>
	 * 
	 * @param basicEntityList
	 */
	List<SimpleDTO> mapSimpleList(List<BasicEntity> basicEntityList);
	
	/**
	 * Map a list of List<AutocompleteResult> to a List<SimpleDTO>
	 * 
	 * @param autocompleteResultList
	 */
	List<SimpleDTO> mapSimpleAutocompleteList(List<AutocompleteResult> autocompleteResultList);
	
	/**
	 * Map a list of Identities to a List<SimpleDTO>
	 * 
	 * @param identities
	 */
	List<SimpleDTO> mapSimpleIdentitiesList(List<Identity> identities);
	
	/**
	 * Map a list of Clients to a List<SimpleDTO>
	 * 
	 * @param clients
	 */
	List<SimpleDTO> mapSimpleClientsList(List<Client> clients);
	
	/**
	 * MapStruct runs this hook after every mapping whose source is a BasicEntity, so the generated
	 * code calls it from mapSimple, mapSimpleIdentity and mapSimpleClient, but not from the
	 * autocomplete mapping.
	 */
	@AfterMapping
	default void processOtherProperties(BasicEntity basicEntity, @MappingTarget SimpleDTO simpleDTO) {
		
		// The generated methods return early on a null source, so this guard matters only when the
		// hook is called directly.
		if(basicEntity != null && simpleDTO != null) {
			
			//Class name
			simpleDTO.setEntity(basicEntity.getClassName());
			
			//User label
			if(basicEntity instanceof User) {
				User user = (User) basicEntity;
				// This runs after the generic name-to-label copy, so for a User the label from
				// getLabel replaces the plain name.
				simpleDTO.setLabel(user.getLabel());
			}			
		}
	}
}
