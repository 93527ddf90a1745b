/*
 * Stand-in for de.easy.e3.comps.types.ResourceType (client library of the EASY ENTERPRISE
 * archive, not served by any registry).
 */
package de.easy.e3.comps.types;

public enum ResourceType {
	POOL, DOCUMENTSCHEMA
}
