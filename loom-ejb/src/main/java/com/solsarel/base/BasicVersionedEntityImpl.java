package com.solsarel.base;

import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * base of the entities whose properties are tracked in the version history (the
 * properties marked with <code>@Versioned</code>). It adds no columns to those of
 * {@link BasicEntityImpl}: the process engine's entities (process definitions and
 * instances, nodes, tokens, tasks, swimlanes, logs, variables) extend it.
 */
@MappedSuperclass
@XmlRootElement
public class BasicVersionedEntityImpl extends BasicEntityImpl {

	/** Serial version id */
	private static final long serialVersionUID = 2043513871362216740L;

	/**
	 * Entities are created through this no-argument constructor by the persistence provider and
	 * JAXB, so subclasses must keep one too.
	 */
	public BasicVersionedEntityImpl() {
		super();
	}
}
