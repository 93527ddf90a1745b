/*
 * Declares the user-profile mapping; SimpleMapper converts its supervisor, department chief and
 * default representative references into SimpleDTOs.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.identity.entities.UserProfile;
import com.torvovia.rest.dto.UserProfileDTO;

import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi",
        uses = SimpleMapper.class)
public interface UserProfileMapper {
	
	/**
     * User profile Mapping
     * 
     * @param userProfile
     */
    UserProfileDTO mapUserProfile(UserProfile userProfile);
    
}
