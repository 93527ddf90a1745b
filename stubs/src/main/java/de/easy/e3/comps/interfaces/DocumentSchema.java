/*
 * Stand-in for de.easy.e3.comps.interfaces.DocumentSchema (client library of the EASY ENTERPRISE archive, not served by any
 * registry).
 */
package de.easy.e3.comps.interfaces;

public interface DocumentSchema {

	AttributeDescription[] getAttributeDescriptions();
}
