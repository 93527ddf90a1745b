/*
 * registers the fork behaviour under its own element name "parallel-split" and discriminator T;
 * splitting and child naming come unchanged from Fork.
 */
package org.jbpm.graph.node.advanced;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.node.Fork;

/**
 * a parallel split: works like a fork.
 */
@Entity
@DiscriminatorValue("T")
public class ParallelSplit extends Fork {

	private static final long serialVersionUID = 1L;

	public ParallelSplit() {
	}

	public ParallelSplit(String name) {
		super(name);
	}
}
