/*
 * Renders jBPM process graphs with AWTImageManagerImpl directly, with no database or container:
 * two shapes joined by an edge, encoded as PNG and decoded again; a shape at x 0; and an image
 * scaled to a requested size.
 */
package com.solsarel.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.graph.beans.AWTImageManager;
import com.solsarel.graph.beans.impl.AWTImageManagerImpl;
import com.solsarel.graph.entities.Edge;
import com.solsarel.graph.entities.GraphEntity;
import com.solsarel.graph.entities.ShapeNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.junit.Test;

public class GraphJobsTest {

	@Test
	public void processGraphIsRenderedHeadlessAsPng() throws Exception {
		AWTImageManager imageManager = new AWTImageManagerImpl();
		// Both shapes are 200 px wide, so the boxes span 10 to 210 and 300 to 500.
		ShapeNode start = shape("start", 10L);
		ShapeNode review = shape("review", 300L);
		Transition transition = new Transition("to review");
		transition.setFrom(new Node("start"));
		transition.setTo(new Node("review"));
		Edge edge = new Edge();
		edge.setTransition(transition);
		// The edge runs from the right side of 'start' (x 210) to the left side of 'review' (x
		// 300) at y 30, the vertical middle of boxes that start at y 10 and are 40 px high.
		edge.setPosFromX(210L);
		edge.setPosFromY(30L);
		edge.setPosToX(300L);
		edge.setPosToY(30L);

		// The edge is listed before the shapes it joins.
		BufferedImage image = imageManager.getAWTImage(Arrays.<GraphEntity> asList(edge, start, review));
		byte[] png = imageManager.getImageDataEncoded("image/png", image);

		// Decoding the bytes checks that they form a readable PNG with the same width as the
		// rendered image.
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(image.getWidth(), read.getWidth());
		// both boxes, 10..500 px, are inside the picture
		assertTrue(read.getWidth() >= 490);
	}

	@Test
	public void aShapeAtTheLeftEdgeIsRendered() throws Exception {
		BufferedImage image = new AWTImageManagerImpl().getAWTImage(Arrays.<GraphEntity> asList(shape("start", 0L)));
		// With x 0 the picture must still be at least as wide as the 200 px box.
		assertTrue(image.getWidth() >= 200);
	}

	@Test
	public void aSizedImageHasTheRequestedSize() throws Exception {
		BufferedImage image = new AWTImageManagerImpl().getScaledAWTImage(Arrays.<GraphEntity> asList(shape("start", 10L)), 100, 50);
		assertEquals(100, image.getWidth());
		assertEquals(50, image.getHeight());
	}

	/**
	 * Builds a 200 × 40 shape at the given x and at y 10, which is the shape every test uses.
	 */
	private static ShapeNode shape(String name, long x) {
		ShapeNode shape = new ShapeNode();
		shape.setName(name);
		shape.setPosX(x);
		shape.setPosY(10L);
		shape.setWidth(200L);
		shape.setHeight(40L);
		return shape;
	}
}
