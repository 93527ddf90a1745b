package com.solsarel.security.beans;

import com.solsarel.identity.entities.Identity;

import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB contract for backfilling context role permissions per client. The assign methods run
 * as the client's engine user and skip contexts that already hold an unarchived permission of the
 * same role, so repeated runs only add what is missing.
 */
@Local
public interface ContextManager {

	/**
	 * Ermittelt zu einer Client-ID die zugehörigen Prozess-Instanzen und
	 * setzt sie als Context rollen für die aktuellen Initiatoren.
	 */
	public void assignStarterPermissionsOnInstances(Long clientId);

	/**
	 * Ermittelt zu einer Client-ID die zugehörigen Prozess-Definitionen
	 * und setzt sie als Context rollen für die aktuellen Initiatoren.
	 */
	public void assignStarterPermissionsOnDefinitions(Long clientId);

	/**
	 * Ermittelt zu einer Client-ID die zugehörigen Prozess-Instanzen und
	 * setzt sie als Context rollen für die Participants auf der ProcessInstance
	 * SwimlaneInstance und TaskInstance.
	 */
	public void assignParticipantPermissions(Long clientId);

	/**
	 * Ermittelt zu einer Client-ID die zugehörigen Prozess-Definitionen
	 * und setzt sie als Context rollen für die aktuellen Owner.
	 */
	public void assignOwnerPermissions(Long clientId);

	/**
	 * Erzeugt Context Permissions for eine Liste von IDs eines
	 * bestimmten Prozess-Instanz-Typs in einer separaten Transaktion.
	 */
	Long createPermissionsForParticipantsInChildTransaction(
			List<Long> idList, String instanceClass);

	/**
	 * Erzeugt in einer separaten Transaktion Permissions für den Ersteller und
	 * die Ersteller-Gruppe der angegebenen Prozess-Instanzen.
	 * 
	 * @param piIds Process-Instance-IDs
	 * @param ctxRole ContextRole markiert durch String
	 * @param skipExistingCheck flag um die Prüfung auf Existenz des Objektes vor dem Anlegen zu überspringen. 
	 *            ACHTUNG: Die Durchführung der Prüfung verlangsamt das ausführen 
	 */
	public void createPermissionsForPIsInChildTransaction(
			List<Long> piIds, String ctxRole, boolean skipExistingCheck);

	/**
	 * Erzeugt eine Permission mit der entsprechenden Identity als
	 * PrincipalId auf einen Kontext anhand seiner ID.
	 * 
	 * @param piId Process-Instance-ID
	 * @param identity Concrete Personal-Identity to generate Permission for
	 * 	            (Principal)
	 * @param ctxRole ContextRole markiert durch String
	 * @param skipExistingCheck flag um die Prüfung auf Existenz des Objektes vor dem Anlegen zu überspringen. 
	 *            ACHTUNG: Die Durchführung der Prüfung verlangsamt das ausführen 
	 * @return ID der erzeugten Permission oder null
	 */
	public Long createPermissionByIdentity(Long piId, Identity identity,
			String ctxRole, boolean skipExistingCheck);


}
