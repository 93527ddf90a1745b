/*
 * Gives an object a settable and readable set of LoomPermission entries.
 */
package com.solsarel.identity;

import com.solsarel.security.entities.LoomPermission;

import java.util.Set;

public interface Permitable {

	void setPermissions(Set<LoomPermission> permissions);
	
	Set<LoomPermission> getPermissions();

}
