/*
 * Stand-in for de.easy.e3.comps.interfaces.ResourceNode (client library of the EASY ENTERPRISE archive, not served by any
 * registry). An entry of the archive'\''s resource tree.
 */
package de.easy.e3.comps.interfaces;

public interface ResourceNode {
}
