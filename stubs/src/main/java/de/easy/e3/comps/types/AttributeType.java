/*
 * Stand-in for de.easy.e3.comps.types.AttributeType (client library of the EASY ENTERPRISE
 * archive, not served by any registry).
 */
package de.easy.e3.comps.types;

public enum AttributeType {
	TEXT
}
