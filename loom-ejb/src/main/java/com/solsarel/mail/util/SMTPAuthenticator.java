package com.solsarel.mail.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * The user and password of the outgoing mail server of a client (ClientProfile smtpUser/smtpPassword).
 */
public class SMTPAuthenticator extends Authenticator {

	private final String username;
	private final String password;

	public SMTPAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * JavaMail calls this when the server asks for authentication; it returns the same credentials
	 * every time.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
