package com.solsarel.security.beans;

import com.solsarel.identity.entities.User;

import javax.ejb.Local;

/**
 * Local lookup of users by login name, optionally checked against a password. Both finders return
 * null rather than throwing when nothing matches.
 */
@Local
public interface LoomLoginManager {
	/**
	 * Ermittelt einen DOORIS Benutzer anhand des loginNames.
	 * 
	 * @param email: eindeutige Benutzerkennung (typischerweise E-Mail)
	 * @return - ein User Objekt wenn der Benutzer existiert oder null
	 */
	User findUserByEmail(String email);

	/**
	 * Ermittelt einen DOORIS Benutzer anhand des loginNames und Password.
	 * 
	 * @param email: eindeutige Benutzerkennung (typischerweise E-Mail)
	 * @param password: zugehörige Passwort
	 * @return - ein User Objekt wenn die Kombination existiert oder null
	 */
	User findUserByEmailAndPassword(String email, String password);

	/**
	 * Returns a Boolean object, so callers that unbox it should be ready for null.
	 */
	Boolean isInited();

}
