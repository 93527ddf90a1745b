/*
 * Abstract base for entities that hold binary document content as a JDBC Blob. Each subclass owns
 * the content field and its column mapping. The constructors here turn a Blob or byte array into
 * content by calling the overridable setContent.
 */
package com.solsarel.dms.entities;

import com.solsarel.util.annotations.Label;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public abstract class BlobData extends DocumentData {

	private static final long serialVersionUID = 8496078832332209656L;

	public abstract @Label(de = "Inhalt", en = "content") Blob getContent();

	public abstract void setContent(Blob contentGot);

	/**
	 * EMPTY BEAN REQUIREMENT
	 */
	public BlobData() {
		super();
	}

	public BlobData(Blob contentGot) {
		super();
		// This runs the subclass override before the subclass constructor body. Its content field
		// is still null, so the write-once check accepts this first value.
		this.setContent(contentGot);
	}

	public BlobData(byte[] contentGot) {
		super();

		Blob blob = null;
		try {
			// SerialBlob wraps the bytes in an in-memory Blob. If it throws SQLException, blob
			// stays null and null is passed to setContent.
			blob = new SerialBlob(contentGot);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		this.setContent(blob);
	}

	// The stream is not used; no content is set.
	public BlobData(OutputStream contentGot) {
		super();
	}

	public byte[] getByteArrayData() {
		byte[] data = new byte[1]; // FIXME implementation missed
		return data;
	}

}
