/*
 * Holds two values of independent types, each readable and replaceable through its own getter and
 * setter; because it is Serializable, both elements must be serializable for an instance to be
 * written.
 */
package com.solsarel.util;

import java.io.Serializable;

/**
 * A pair of two values.
 */
public class Tupel<A, B> implements Serializable {

	private static final long serialVersionUID = 4563268931024756137L;

	private A firstElement;
	private B secondElement;

	/**
	 * Leaves both elements null until the setters are called.
	 */
	public Tupel() {
		super();
	}

	public Tupel(A firstElement, B secondElement) {
		super();
		this.firstElement = firstElement;
		this.secondElement = secondElement;
	}

	public A getFirstElement() {
		return firstElement;
	}

	public void setFirstElement(A firstElement) {
		this.firstElement = firstElement;
	}

	public B getSecondElement() {
		return secondElement;
	}

	public void setSecondElement(B secondElement) {
		this.secondElement = secondElement;
	}
}
