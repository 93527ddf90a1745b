package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.def.Node;

/**
 * start of an interleaved block; the token passes through.
 */
@Entity
@DiscriminatorValue("A")
public class InterleaveStart extends Node {

	private static final long serialVersionUID = 1L;

	public InterleaveStart() {
	}

	public InterleaveStart(String name) {
		super(name);
	}
}
