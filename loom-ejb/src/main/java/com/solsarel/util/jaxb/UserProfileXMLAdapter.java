/*
 * Lets JAXB bind a UserProfileInterface property through the UserProfile class; marshal casts, so
 * other implementations throw ClassCastException, and unmarshal returns the profile unchanged.
 */
package com.solsarel.util.jaxb;

import com.solsarel.identity.entities.UserProfile;
import com.solsarel.identity.entities.UserProfileInterface;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class UserProfileXMLAdapter extends XmlAdapter<UserProfile, UserProfileInterface> {

	
	@Override
	public UserProfile marshal(UserProfileInterface userProfile) throws Exception{
		return (UserProfile)userProfile;
		
	}
	
	 @Override
	public UserProfileInterface unmarshal(UserProfile entity)   throws Exception {

		 return entity;

	 }


	 

}
