/*
 * Stand-in for de.easy.e3.comps.ejb.SecurityContextVO (client library of the EASY ENTERPRISE archive, not served by any
 * registry). The session handed out by login.
 */
package de.easy.e3.comps.ejb;

import java.io.Serializable;

public class SecurityContextVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String instanceReference;

	public SecurityContextVO(String instanceReference) {
		this.instanceReference = instanceReference;
	}

	/** the reference of the archive instance; pools are named below it */
	public String getInstanceReference() {
		return instanceReference;
	}
}
