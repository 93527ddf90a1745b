/*
 * Declares a main method whose body is empty, so running it does nothing.
 */
package com.solsarel.util;

public class EntityPropertyGenerator {

	public static void main(String[] args) {
	}
}
