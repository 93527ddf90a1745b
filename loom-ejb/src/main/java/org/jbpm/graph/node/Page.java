package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.def.Node;

/**
 * a form page; the token passes through.
 */
@Entity
@DiscriminatorValue("P")
public class Page extends Node {

	private static final long serialVersionUID = 1L;

	public Page() {
	}

	public Page(String name) {
		super(name);
	}
}
