package com.sydador.jni;

import java.io.Serializable;

/**
 * Revision data of one version: who stored it, its handle and its revision number.
 */
public class SaJNIVersionData implements Serializable {

	/**
	 * Fixed so that serialized instances still read back on the other side of the connection, as
	 * long as the field layout stays the same.
	 */
	private static final long serialVersionUID = -4409278123671635877L;

	private final String revisionUser;
	private final String revisionUid;
	private final String revisionNumber;

	/**
	 * @param user user who stored the version
	 * @param uid handle (HDOC) of the version
	 * @param number revision number, "" if the version has none
	 */
	public SaJNIVersionData(String user, String uid, String number) {
		this.revisionUser = user;
		this.revisionUid = uid;
		// All three are stored as given, with no check, so a null argument stays null in the
		// getter.
		this.revisionNumber = number;
	}

	public final String getRevisionUser() {
		return this.revisionUser;
	}

	public final String getRevisionUid() {
		return this.revisionUid;
	}

	public final String getRevisionNumber() {
		return this.revisionNumber;
	}
}
