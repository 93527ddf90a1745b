/*
 * Keeps the named files of a process archive as byte arrays in a map, persisted to the LOOM_FILE
 * table with the name in NAME_ and the content in BYTES_. Files are added by name, and reads throw
 * when the name is absent.
 */
package org.jbpm.file.def;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.MapKeyColumn;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmException;
import org.jbpm.module.def.ModuleDefinition;

/**
 * the files of a process archive other than the process definition itself.
 */
@Entity
@DiscriminatorValue("F")
public class FileDefinition extends ModuleDefinition {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by file name.
	 */
	private Map<String, byte[]> bytesMap = new HashMap<String, byte[]>();

	@ElementCollection
	@CollectionTable(name = "LOOM_FILE", joinColumns = @JoinColumn(name = "FILEDEFINITION_"))
	@MapKeyColumn(name = "NAME_")
	@Lob
	@Column(name = "BYTES_", length = 100000000)
	@XmlTransient
	public Map<String, byte[]> getBytesMap() {
		return bytesMap;
	}

	public void setBytesMap(Map<String, byte[]> bytesMap) {
		this.bytesMap = bytesMap;
	}

	public void addFile(String name, byte[] bytes) {
		// Adding a name that already exists replaces its bytes.
		bytesMap.put(name, bytes);
	}

	public boolean hasFile(String name) {
		// True for a key even if null bytes were stored under it, while getBytes then throws.
		return bytesMap.containsKey(name);
	}

	public byte[] getBytes(String name) {
		byte[] bytes = bytesMap.get(name);
		// An absent name and a null entry both end here.
		if (bytes == null) {
			throw new JbpmException("file '" + name + "' not found in process archive");
		}
		return bytes;
	}

	public InputStream getInputStream(String name) {
		// Each call returns a new stream over the stored array.
		return new ByteArrayInputStream(getBytes(name));
	}
}
