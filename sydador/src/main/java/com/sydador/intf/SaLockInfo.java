package com.sydador.intf;

/**
 * Lock state of a node.
 */
public interface SaLockInfo {

	/**
	 * @return name of the user holding the lock, or null if the node is not locked
	 */
	String getLockUser();
}
