/*
 * Copies a user profile's scalar settings one to one into a UserProfileDTO and converts its three
 * identity references through the injected SimpleMapper; a null profile yields null. When reached
 * from UserMapperImpl.mapUser, UserMapper's after-mapping hook afterwards replaces the delegation
 * expression copied here, and possibly the responsive mode too.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.identity.entities.UserProfile;
import com.torvovia.rest.dto.UserProfileDTO;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class UserProfileMapperImpl implements UserProfileMapper {

    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public UserProfileDTO mapUserProfile(UserProfile userProfile) {
        if ( userProfile == null ) {
            return null;
        }

        UserProfileDTO userProfileDTO = new UserProfileDTO();

        userProfileDTO.setTimezoneOffset( userProfile.getTimezoneOffset() );
        userProfileDTO.setCompanyId( userProfile.getCompanyId() );
        userProfileDTO.setCompanyName( userProfile.getCompanyName() );
        userProfileDTO.setCountry( userProfile.getCountry() );
        userProfileDTO.setPersonnelNumber( userProfile.getPersonnelNumber() );
        userProfileDTO.setPhoneNumber( userProfile.getPhoneNumber() );
        // mapSimpleIdentity returns null for a missing supervisor, department chief or default
        // representative; for a User it puts the user's label and class name into the SimpleDTO.
        userProfileDTO.setSupervisor( simpleMapper.mapSimpleIdentity( userProfile.getSupervisor() ) );
        userProfileDTO.setDepartment( userProfile.getDepartment() );
        userProfileDTO.setCostCenter( userProfile.getCostCenter() );
        userProfileDTO.setTableRowCount( userProfile.getTableRowCount() );
        userProfileDTO.setDepartmentChief( simpleMapper.mapSimpleIdentity( userProfile.getDepartmentChief() ) );
        userProfileDTO.setDefaultRepresentative( simpleMapper.mapSimpleIdentity( userProfile.getDefaultRepresentative() ) );
        userProfileDTO.setTaskMailLinkTarget( userProfile.getTaskMailLinkTarget() );
        userProfileDTO.setNotifyByMail( userProfile.getNotifyByMail() );
        userProfileDTO.setNotifyByMailIfNotPreviousActor( userProfile.getNotifyByMailIfNotPreviousActor() );
        userProfileDTO.setNotifyAsignee( userProfile.getNotifyAsignee() );
        userProfileDTO.setIgnoreLDAPAuthentification( userProfile.getIgnoreLDAPAuthentification() );
        userProfileDTO.setPrincipalDNPrefix( userProfile.getPrincipalDNPrefix() );
        userProfileDTO.setPrincipalDNSuffix( userProfile.getPrincipalDNSuffix() );
        // Overwritten with the client profile's delegation expression when this profile is mapped
        // as part of mapUser.
        userProfileDTO.setDelegationExpression( userProfile.getDelegationExpression() );
        userProfileDTO.setPermissionRead( userProfile.getPermissionRead() );
        userProfileDTO.setPermissionWrite( userProfile.getPermissionWrite() );
        userProfileDTO.setPermissionExecute( userProfile.getPermissionExecute() );
        userProfileDTO.setDefaultEmail( userProfile.getDefaultEmail() );
        userProfileDTO.setOnboardingShown( userProfile.getOnboardingShown() );
        // When mapped via mapUser, this value is kept only if it is non-blank; a blank value is
        // replaced by the client profile's responsive mode.
        userProfileDTO.setResponsiveMode( userProfile.getResponsiveMode() );

        return userProfileDTO;
    }
}
