/*
 * Adds a title string to BasicImage, whose graph entity list this subclass fills through the
 * inherited setter.
 */
package com.solsarel.graph.entities;

import java.util.List;

public class AWTImage extends BasicImage {

	private String strImageTitle;

	public AWTImage(List<GraphEntity> graphEntitiesGot) {
		// The list field is private in BasicImage.
		setGraphEntities(graphEntitiesGot);
	}

	/**
	 * @return the strImageTitle
	 */
	public String getStrImageTitle() {
		return strImageTitle;
	}

	/**
	 * @param strImageTitle
	 *            the strImageTitle to set
	 */
	public void setStrImageTitle(String strImageTitle) {
		this.strImageTitle = strImageTitle;
	}

}
