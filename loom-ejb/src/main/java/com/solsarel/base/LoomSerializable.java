package com.solsarel.base;

import java.io.Serializable;

/**
 * Basisinterface fuer alle Objekte, die in eine OCDS-Datenbank abgespeichert werden koennen.
 * 
 */
public interface LoomSerializable extends Serializable {

	/**
	 * Rueckgabe der technischen ID (Reminder: null bedeutet '... wurde noch nicht in die DB gepersisted')
	 * 
	 * @return ...
	 */
	public Long getId();

	/**
	 * Setzt die technische ID -darf eigentlich nicht benutzt werden-
	 * 
	 * @param idGot
	 *            ...
	 */
	public void setId(Long idGot);

	/**
	 * Rueckgabe des fachlichen Namens (Reminder: eine fachliche ID hat Eindeutikeit. Beachten bei Verwendung als Schluessel in Maps)
	 * 
	 * @return ein String!
	 */
	public String getName();

	/**
	 * Setzt den fachlichen Namen (darf also benutzt werden ;-)
	 * 
	 * @param nameGot
	 *            ...
	 */
	public void setName(String nameGot);

	/**
	 * Rueckgabe des Namens der Implementierung
	 * 
	 * @return ...
	 */
	public String getClassName();

	/**
	 * Anpassung der Implementierung (falls abgeloest wird)
	 * 
	 * @param strClassNameGot
	 *            Name der Klasse
	 */
	public void setClassName(String strClassNameGot);

	/**
	 * @return Name für die Anzeige im JSTree (name, id und/oder classname)
	 */
	public String getTreeNodeName();
}
