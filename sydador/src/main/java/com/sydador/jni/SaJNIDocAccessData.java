/*
 * Immutable, serializable holder of four access flags for one document. The constructor takes the
 * read, write, index and remove rights in that order, and each is-getter returns the flag it
 * stored.
 */
package com.sydador.jni;

import java.io.Serializable;

/**
 * Rights of a session's user on one document, as the server sends them.
 */
public class SaJNIDocAccessData implements Serializable {

	private static final long serialVersionUID = 2630155916428871003L;

	private final boolean readable;
	private final boolean writeable;
	private final boolean indexable;
	private final boolean removable;

	/**
	 * All four parameters are booleans, so arguments passed in the wrong order still compile but
	 * set the wrong flags.
	 */
	public SaJNIDocAccessData(boolean canRead, boolean canWrite, boolean canIndex, boolean canRemove) {
		this.readable = canRead;
		this.writeable = canWrite;
		this.indexable = canIndex;
		this.removable = canRemove;
	}

	public final boolean isReadable() {
		return this.readable;
	}

	public final boolean isWriteable() {
		return this.writeable;
	}

	public final boolean isIndexable() {
		return this.indexable;
	}

	public final boolean isRemovable() {
		return this.removable;
	}
}
