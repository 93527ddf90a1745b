/*
 * Maps a User to a UserDTO by copying its scalar fields and converting locale, roles, profile and
 * client through the injected mappers and the interface's rolesAsString helper. It then runs
 * processOtherProperties. The list method maps each user in order.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.identity.entities.User;
import com.torvovia.rest.dto.UserDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class UserMapperImpl implements UserMapper {

    @Inject
    private UserProfileMapper userProfileMapper;

    @Inject
    private LocaleMapper localeMapper;

    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public UserDTO mapUser(User user) {
        if ( user == null ) {
            return null;
        }

        UserDTO userDTO = new UserDTO();

        userDTO.setUsername( user.getName() );
        userDTO.setId( user.getId() );
        userDTO.setNamefirst( user.getNamefirst() );
        userDTO.setNamelast( user.getNamelast() );
        userDTO.setEmail( user.getEmail() );
        // This value is later replaced by processOtherProperties with the locale's language tag.
        userDTO.setLocale( localeMapper.localeAsString( user.getLocale() ) );
        userDTO.setRoles( rolesAsString( user.getRoles() ) );
        userDTO.setUserProfile( userProfileMapper.mapUserProfile( user.getUserProfile() ) );
        userDTO.setClient( simpleMapper.mapSimpleClient( user.getClient() ) );
        userDTO.setCreationTimeStamp( user.getCreationTimeStamp() );
        userDTO.setSystemIdentity( user.getSystemIdentity() );
        userDTO.setBlocked( user.isBlocked() );

        // Must come after the user profile is set, because the hook writes the delegation
        // expression and the responsive mode into that profile DTO.
        processOtherProperties( user, userDTO );

        return userDTO;
    }

    @Override
    public List<UserDTO> mapUsers(List<User> users) {
        if ( users == null ) {
            return null;
        }

        // A null list gives null, and null elements become null entries.
        List<UserDTO> list = new ArrayList<UserDTO>( users.size() );
        for ( User user : users ) {
            list.add( mapUser( user ) );
        }

        return list;
    }
}
