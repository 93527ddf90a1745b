package com.solsarel.security.beans;

import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfileInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfileInterface;

import java.io.IOException;
import java.security.acl.Group;
import java.util.Map;

import javax.ejb.Local;

/**
 * Local security facade for user and client lookup, role sets, login state, credentials and the
 * login event log. The finders return null when no match exists, so callers must check before use.
 */
@Local
public interface LoomSecurityManager {
	
	/**
	 * Findet einen Benutzer anhand seiner Anmeldekennung.
	 * 
	 * @param loginName
	 *            : eindeutige Anmeldekennung
	 * @return - ein User Objekt derselben loginName exisitiert, sonst null.
	 */
	public User findUserByLoginName(String loginName);

	/**
	 * Findet einen Client anhand seiner Anmeldekennung.
	 * 
	 * @param loginName
	 *            : eindeutige Anmeldekennung
	 * @return - ein Client Objekt wenn dieselbe Anmeldekennung existiert, sonst
	 *         null
	 */
	public Client findClientByLoginName(String loginName);

	/**
	 * Ermittelt der Rollengruppe des Benutzers auf dem AppServer für den
	 * Prozess.
	 * 
	 * @param userId
	 */
	public Group getRoleSet(Long userId);

	/**
	 * Ermittelt die Clientprofile für einen loginName, wobei der loginName auch
	 * Zeichen 'wie' und ? enthalten darf.
	 * 
	 * @param loginName
	 */
	public ClientProfileInterface getClientProfileByLoginName(String loginName);

	/**
	 * Ermittelt die Userprofile für einen loginName, wobei der loginName auch
	 * Zeichen 'wie' und ? enthalten darf.
	 * 
	 * @param loginName
	 */
	public UserProfileInterface getUserProfileByLoginName(String loginName);

	/**
	 * Ermittelt User anhand der userId und meldet ihn an.
	 * 
	 * @param userId
	 */
	public User loginUser(Long userId);

	/**
	 * Ermittelt User anhand der userId und meldet ihn ab.
	 * 
	 * @param userId
	 */
	public User logoutUser(Long userId);

	/**
	 * Setzt das Passwort des Benutzers.
	 * 
	 * @param loginName
	 * @param newPassword
	 * @throws IOException
	 */
	public void setUserCredentials(String loginName, String newPassword)
			throws IOException;

	/**
	 * Sendet Benachrichtigung an Service, wenn Versuch des Setzens des Passwortes
	 * nicht erfolgreich war.
	 * 
	 * @param username
	 * @param msg
	 */
	public void writeLoginEventLog(String username, String msg);

	/**
	 * Ermittelt letzte weiche und harte Login-Ereignisse aus dem Protokoll für den
	 * loginName. Achtung: es darf Zeichen 'wie' und ? enthalten.
	 * 
	 * @param loginName
	 */
	public String getLatestLoginEventLog(String loginName);
	
	
	/**
	 * Ermittelt User anhand Mandant und Assertion.
	 * 
	 * @param mandant
	 * @param username
	 * @param email
	 */
	public Map<String, User> findUserForMandantByAssertion(String mandant,
			String username, String email);


}
