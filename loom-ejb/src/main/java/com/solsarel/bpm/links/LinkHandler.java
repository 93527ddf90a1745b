package com.solsarel.bpm.links;

/**
 * Interface for link handling inside LOOM. An Implementation of this class is used to
 * calculate the URL of a link to an external application to return to.
 * 
 */
public interface LinkHandler {

	/**
	 * Calculates the URL of a LinkInstance. A LinkInstance has all relevant parameters
	 * and gives access to the running process or task.
	 * 
	 * @param logicalLinkInstanceGot
	 * @return the calculated URL
	 */
	public String calculateLink(LinkInstance logicalLinkInstanceGot);
}
