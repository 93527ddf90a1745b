/*
 * Returns parameter1 unchanged as the link, null included.
 */
package com.solsarel.bpm.links;

public class SimpleLink implements LinkHandler {

	public SimpleLink() {
	}

	@Override
	public String calculateLink(LinkInstance linkInstanceGot) {
		return linkInstanceGot.getParameter1();
	}
}
