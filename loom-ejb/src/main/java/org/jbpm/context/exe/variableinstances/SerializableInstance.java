/*
 * Holds any other serializable value as Java-serialized bytes in the BYTEVALUE_ LOB, and keeps the
 * deserialized object in a transient cache. setValue serializes at once and fills the cache.
 * setBytes, the mapped setter used when a row is loaded, clears the cache. getValue then
 * deserializes lazily on the first read after a load.
 */
package org.jbpm.context.exe.variableinstances;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.jbpm.JbpmException;
import org.jbpm.context.exe.VariableInstance;

/**
 * a variable of any other serializable type (Boolean, Integer, Calendar ...), stored as
 * serialized bytes.
 */
@Entity
@DiscriminatorValue("B")
public class SerializableInstance extends VariableInstance {

	private static final long serialVersionUID = 1L;

	private byte[] bytes;

	/**
	 * Not persisted; null means the bytes have not been deserialized yet.
	 */
	private transient Object value;

	@Override
	public boolean supports(Object valueGot) {
		return valueGot instanceof Serializable;
	}

	@Override
	@Transient
	public Object getValue() {
		// Deserializes only when the cache is empty and bytes exist; an instance with no bytes
		// returns null.
		if (value == null && bytes != null) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
				value = in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				throw new JbpmException("couldn't read variable '" + getName() + "'", e);
			}
		}
		return value;
	}

	@Override
	public void setValue(Object valueGot) {
		value = valueGot;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(out);
			// An object graph holding a non-serializable member throws NotSerializableException,
			// an IOException, which becomes the JbpmException below.
			objectOut.writeObject(valueGot);
			// Closing flushes the stream's buffered block data, so toByteArray returns the
			// complete serialized form.
			objectOut.close();
			bytes = out.toByteArray();
		} catch (IOException e) {
			throw new JbpmException("couldn't store variable '" + getName() + "'", e);
		}
	}

	@Lob
	@Column(name = "BYTEVALUE_", length = 16777215)
	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
		// Clears the cache so the next getValue reads these bytes, not an earlier object.
		value = null;
	}
}
