/*
 * Stand-in for de.easy.e3.comps.interfaces.AttributeDescription (client library of the EASY ENTERPRISE archive, not served by any
 * registry). An attribute of a document schema, its settings (Type, DisplayName, IsSystemAttribute) as properties.
 */
package de.easy.e3.comps.interfaces;

public interface AttributeDescription {

	String getName();

	String getPropertyValue(String propertyName);
}
