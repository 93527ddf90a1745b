/*
 * Immutable, serializable pair of the handle and the system row id the server reports for a stored
 * document. Both values are fixed in the constructor and returned unchanged by the getters.
 */
package com.sydador.jni;

import com.sydador.intf.SaSaveInfo;

import java.io.Serializable;

/**
 * Standard implementation for {@link SaSaveInfo}, as the server sends it.
 */
public class SaJNISaveInfo implements Serializable, SaSaveInfo {

	private static final long serialVersionUID = 5185245683349735311L;

	private final String hdoc;
	private final String sysRowId;

	public SaJNISaveInfo(String docHdoc, String docSysRowId) {
		this.hdoc = docHdoc;
		this.sysRowId = docSysRowId;
	}

	public final String getHdoc() {
		return this.hdoc;
	}

	public final String getSysRowId() {
		return this.sysRowId;
	}
}
