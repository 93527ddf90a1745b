package com.sydador.jni;

import com.sydador.intf.SaLockInfo;

import java.io.Serializable;

/**
 * Standard implementation for {@link SaLockInfo}, as the server sends it.
 */
public class SaJNILockInfo implements Serializable, SaLockInfo {

	private static final long serialVersionUID = -1948026517315871214L;

	private final String lockUser;

	/**
	 * @param user user holding the lock, null if the node is not locked
	 */
	public SaJNILockInfo(String user) {
		this.lockUser = user;
	}

	/**
	 * Null means the node is not locked, so callers must test for null before using the name.
	 */
	public final String getLockUser() {
		return this.lockUser;
	}
}
