/*
 * Stand-in for de.easy.e3.comps.types.BlobInfoTO (client library of the EASY ENTERPRISE
 * archive, not served by any registry): a blob to write, named, with its properties.
 */
package de.easy.e3.comps.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import de.easy.e3.comps.interfaces.BlobInfo;

public class BlobInfoTO implements BlobInfo, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final Map properties;

	public BlobInfoTO(String name, Map properties) {
		this(null, name, properties);
	}

	BlobInfoTO(String id, String name, Map properties) {
		this.id = id;
		this.name = name;
		this.properties = properties == null ? new HashMap() : properties;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	Map getProperties() {
		return properties;
	}
}
