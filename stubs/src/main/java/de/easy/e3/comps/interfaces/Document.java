/*
 * Stand-in for de.easy.e3.comps.interfaces.Document (client library of the EASY ENTERPRISE archive, not served by any
 * registry). A document given as data source when creating one.
 */
package de.easy.e3.comps.interfaces;

public interface Document {
}
