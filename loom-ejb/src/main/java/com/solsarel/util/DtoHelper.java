/*
 * Copies the mail server settings of a client profile into a ServerConfigDto.
 */
package com.solsarel.util;

import com.solsarel.identity.entities.ClientProfileInterface;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.mail.dto.ServerConfigDto;

public class DtoHelper {

	public static ServerConfigDto toDto( SystemConfigurationInterface clientProfile ) {

		// A profile that is not a ClientProfileInterface is rejected with the same exception as
		// null, so the cast below cannot fail.
		if (clientProfile==null || !(clientProfile instanceof ClientProfileInterface)){
			
			throw new IllegalArgumentException("Got NULL as a clientProfile");
		}
		
		ClientProfileInterface cp = (ClientProfileInterface) clientProfile;
		
		ServerConfigDto dto = new ServerConfigDto();
		dto.setDefaultEmail(cp.getDefaultEmail());
		dto.setSmtpAuth(cp.getSmtpAuth());
		dto.setSmtpHost( cp.getSmtpHost());
		dto.setSmtpPassword(cp.getSmtpPassword());
		dto.setSmtpPort(cp.getSmtpPort());
		dto.setSmtpUser(cp.getSmtpUser());
		dto.setStartTLS(cp.getStartTLS());
		dto.setDispositionNotificationTo(cp.getDispositionNotificationTo());
		return dto;
	}
}
