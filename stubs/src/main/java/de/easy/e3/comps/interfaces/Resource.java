/*
 * Stand-in for de.easy.e3.comps.interfaces.Resource (client library of the EASY ENTERPRISE archive, not served by any
 * registry). A named resource (pool, document schema).
 */
package de.easy.e3.comps.interfaces;

public interface Resource extends ResourceNode {

	String getName();
}
