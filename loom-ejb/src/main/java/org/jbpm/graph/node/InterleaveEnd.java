package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.def.Node;

/**
 * end of an interleaved block; the token passes through.
 */
@Entity
@DiscriminatorValue("I")
public class InterleaveEnd extends Node {

	private static final long serialVersionUID = 1L;

	public InterleaveEnd() {
	}

	public InterleaveEnd(String name) {
		super(name);
	}
}
