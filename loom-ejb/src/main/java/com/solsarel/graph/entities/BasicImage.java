package com.solsarel.graph.entities;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Represents the class to handle image generation functionality.
 */
public class BasicImage {
	/** The image. */
	private BufferedImage image = null;
	/** Represents the list of Graph entities. */
	private List<GraphEntity> graphEntities;
	/** Represents the Integer value of the type of image. */
	public static final int IMAGE_TYPE = BufferedImage.TYPE_4BYTE_ABGR;

	/**
	 * Instantiates a new basic image.
	 */
	public BasicImage() {
	}

	/**
	 * Gets the instance of this class from the given list of graph entities.
	 * 
	 * @param graphEntitiesGot
	 *            - List of graph entities supposed to be represented as image
	 */
	public BasicImage(List<GraphEntity> graphEntitiesGot) {
		// Keeps the caller's list itself, not a copy; null is accepted and returned as is by the
		// getter.
		graphEntities = graphEntitiesGot;
	}

	/**
	 * Gets the list of Graph entities.
	 * 
	 * @return the list of Graph entities.
	 */
	public List<GraphEntity> getGraphEntities() {
		return graphEntities;
	}

	/**
	 * Sets the list of Graph entities.
	 * 
	 * @param graphEntities
	 *            The list of Graph entities.
	 */
	public void setGraphEntities(List<GraphEntity> graphEntities) {
		this.graphEntities = graphEntities;
	}

	/**
	 * Gets the buffered image.
	 * 
	 * @return the buffered image
	 */
	public BufferedImage getImage() {
		// Stays null until setImage is called, so callers must check before drawing or encoding
		// it.
		return image;
	}

	/**
	 * Sets the buffered image.
	 * 
	 * @param image
	 *            - The new buffered image
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}

}
