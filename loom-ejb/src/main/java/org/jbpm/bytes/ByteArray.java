package org.jbpm.bytes;

import java.io.Serializable;

/**
 * holds a binary value of a variable or of a log.
 */
public class ByteArray implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] bytes;

	public ByteArray() {
	}

	/**
	 * The array is kept as given, not copied; later changes to it show through.
	 */
	public ByteArray(byte[] bytesGot) {
		bytes = bytesGot;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
