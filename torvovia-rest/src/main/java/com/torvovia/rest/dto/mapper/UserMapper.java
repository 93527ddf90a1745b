/*
 * Declares the user mappings, renaming name to username. It also supplies two helpers that the
 * implementation calls. One is an after-mapping hook that fills tenant groups, locale and profile
 * values from the user and its client. The other converts roles to names.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.torvovia.rest.dto.UserDTO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;

@Mapper(componentModel = "cdi",
        uses = {UserProfileMapper.class, LocaleMapper.class,
        		SimpleMapper.class})
public interface UserMapper {
	
	/**
	 * User mapping
	 * 
	 * @param user
	 */
	@Mapping(source = "name", target = "username")
	UserDTO mapUser(User user);		
	
	/**
	 * Users Mapping
	 * 
	 * @param users
	 */
	List<UserDTO> mapUsers(List<User> users);
	
	@AfterMapping
	default void processOtherProperties(User user, @MappingTarget UserDTO userDTO) {
		
		//Get tenant groups that this user is member of
		if (user != null && user.getMemberships() != null) {
			
			// Keeps only memberships whose parent is a Group and collects the parent names into a
			// set, so two memberships in the same group yield one name.
			Set<String> tenantGroups = user.getMemberships().stream()
										.filter(m -> m.getParent() instanceof Group)
										.map(m -> m.getParent().getName())
										.collect(Collectors.toSet());
			
			// Left unset when the memberships collection is null.
			userDTO.setTenantGroups(tenantGroups);

		}
		
		//User language
		if (user != null) {
			
			// Overwrites the locale already set through LocaleMapper, because this hook runs last.
			userDTO.setLocale(user.getLocale().toLanguageTag());
			
			//Delegation expression
			userDTO.getUserProfile().setDelegationExpression(user.getClient().getClientProfile().getDelegationExpression());		
								
			//Was a responsive mode defined for the user, or is the one from the client used?			
			if(StringUtils.isBlank(user.getUserProfile().getResponsiveMode())) {
				// Under commons-lang isBlank, blank means null, empty or whitespace only; in that
				// case the client profile's responsive mode replaces the value copied from the
				// user.
				userDTO.getUserProfile().setResponsiveMode(user.getClient().getClientProfile().getResponsiveMode());
			}
			
		}
		
	}
	
	default Set<String> rolesAsString( Set<Role> roles ) {
		
		// A null role set becomes an empty set rather than null, and duplicate role names collapse
		// into one.
		if (roles == null) return new HashSet<String>();
		
		return roles.stream()
                .map(r -> r.getName())
                .collect(Collectors.toSet());
    }
	
}
