/*
 * Stand-in for com.mxgraph.reader.mxGraphViewGraphics2DReader, a reader of older mxGraph
 * (JGraph) builds that is not in the served jgraphx. It hands on to jgraphx's
 * mxGraphViewImageReader, which draws a graph view XML into an image.
 */
package com.mxgraph.reader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class mxGraphViewGraphics2DReader {

	/** draws the graph view XML on a white background with anti-aliasing */
	public static BufferedImage convert(InputSource inputSource)
			throws ParserConfigurationException, SAXException, IOException {
		return mxGraphViewImageReader.convert(inputSource, new mxGraphViewImageReader(Color.WHITE, 0, true));
	}
}
