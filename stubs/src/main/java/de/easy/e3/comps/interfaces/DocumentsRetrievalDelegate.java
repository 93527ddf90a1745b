/*
 * Stand-in for de.easy.e3.comps.interfaces.DocumentsRetrievalDelegate (client library of the EASY ENTERPRISE archive, not served by any
 * registry). The result of a search.
 */
package de.easy.e3.comps.interfaces;

public interface DocumentsRetrievalDelegate {

	/** the references of the documents found */
	String[] getReferences();
}
