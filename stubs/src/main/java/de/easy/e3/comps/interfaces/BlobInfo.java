/*
 * Stand-in for de.easy.e3.comps.interfaces.BlobInfo (client library of the EASY ENTERPRISE archive, not served by any
 * registry). A content file (blob) of a document.
 */
package de.easy.e3.comps.interfaces;

public interface BlobInfo {

	/** null until data was written for it */
	String getId();

	String getName();
}
