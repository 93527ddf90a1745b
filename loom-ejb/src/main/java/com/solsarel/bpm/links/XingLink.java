/*
 * Appends parameter1 to a fixed profile base URL, using an empty string when parameter1 is null.
 */
package com.solsarel.bpm.links;

public class XingLink implements LinkHandler {

	private static final String strBASELINK = "https://www.xing.com/profile/";

	public XingLink() {
	}

	@Override
	public String calculateLink(LinkInstance linkInstanceGot) {
		return strBASELINK + ((linkInstanceGot.getParameter1() == null) ? "" : linkInstanceGot.getParameter1());
	}

}
