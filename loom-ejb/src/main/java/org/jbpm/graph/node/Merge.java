package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.def.Node;

/**
 * joins alternative paths without synchronisation: the token passes through.
 */
@Entity
@DiscriminatorValue("G")
public class Merge extends Node {

	private static final long serialVersionUID = 1L;

	public Merge() {
	}

	public Merge(String name) {
		super(name);
	}
}
