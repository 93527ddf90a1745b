package com.solsarel.graph.beans;

import com.solsarel.graph.entities.GraphEntity;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view for turning graph entities into AWT images and encoded image bytes.
 */
@Local
@SuppressWarnings("unchecked")
public interface AWTImageManager {

	BufferedImage getScaledAWTImage(List<GraphEntity> list, int width,
			int height);

	BufferedImage getAWTImage(List<GraphEntity> list);

	List<GraphEntity> calculateElementPositioning(List<GraphEntity> list);

	/**
	 * Crops or scales an existing image into encoded bytes of the given image type.
	 */
	byte[] getRenderedImage(BufferedImage bufferedImage, Integer startPosX,
			Integer startPosY, Integer endPosX, Integer endPosY,
			Integer _nImage_Width, Integer _nImage_Height,
			Long angle, String imageType);

	/**
	 * Same as the other overload, but the image is read from a document.
	 */
	byte[] getRenderedImage(Long documentId, Integer startPosX,
			Integer startPosY, Integer endPosX, Integer endPosY,
			Integer _nImage_Width, Integer _nImage_Height, Long angle,
			String imageType);

	byte[] getEncodedImageData(String encoderName, byte[] lImageData)
			throws IOException;

	byte[] getImageDataEncoded(String sEncoderName, BufferedImage bufferedImage);
	
	
	

}
