/*
 * Turns image bytes and workflow graph entities into rendered AWT images and encoded PNG or JPEG
 * bytes. Images from a stored document, a byte array or a BufferedImage all reach one
 * getRenderedImage, which clips, scales and rotates the image, then encodes it through a temporary
 * file. For graphs, getAWTImage sizes a canvas from the shapes' extents, draws edges first and
 * then shapes with their decorations, crops to the shapes' bounding box and stamps the process
 * title in a 50-pixel band above them. calculateElementPositioning lays out generated nodes around
 * a main node before drawing and asks the entity manager whether a node is a Fork or a Join.
 */
package com.solsarel.graph.beans.impl;

import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.graph.beans.AWTImageManager;
import com.solsarel.graph.entities.AWTImage;
import com.solsarel.graph.entities.BasicImage;
import com.solsarel.graph.entities.BasicShape;
import com.solsarel.graph.entities.Edge;
import com.solsarel.graph.entities.GraphEntity;
import com.solsarel.graph.entities.ShapeNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;

/**
 * Stateless session bean, so the container may route any call to any pooled instance; instance
 * fields such as strPROCESSINSTANCE_NAME must not be relied on to carry data from one call to the
 * next.
 */
@Stateless ()
@SecurityDomain ( "loom" )
public class AWTImageManagerImpl implements AWTImageManager {

    // Most failures in this bean are logged here and turned into null, empty or zero-sized results
    // instead of being thrown.
    private Log logger = LogFactory.getLog ( this.getClass() );
    
	@Resource ()
	private SessionContext sessionContext;

    // Used to load a Document by id for rendering, and by isJoinOrFork to test a node id against
    // the Fork and Join entity types.
    @PersistenceContext ( unitName = "dooris-portal" )
    private EntityManager entityManager;
    
    
    private static final String strIMAGE_FORMAT = "png";
    
    // Added to the canvas width in generateImage as a margin past the rightmost shape edge, which
    // lets the 5 px right crop margin in getAWTImage fit.
    private static final int iHORIZONTAL_OFFSET = 50;
    private static final int iVERTICAL_OFFSET = 50;
    // Every shape, edge and decoration is drawn this many pixels lower than its stored y, leaving
    // a band at the top for the process title; getMinimumDimension and getCanvasMeasures add the
    // same amount so the canvas and the crop cover the shifted drawing.
    private static final int iTITLESPACE_OFFSET = 50;
    private static final int iFONTSIZE = 12;
    private static final int iHTEXT_OFFSET = 5;
    // Baseline distance of a shape's name below the shape's top, and also the height below which
    // the title and duration use their alternative placement.
    private static final int iVTEXT_OFFSET = 15;
    // The shadow is the body's rounded rectangle moved this far right and down, so it shows only
    // along the right and bottom edges.
    private static final int iSHADOW_OFFSET = 2;
    private static final int iSTATUSLIGHT_X_OFFSET = 2;
    private static final int iSTATUSLIGHT_Y_OFFSET = 2;
    private static final int iLOOPSTATUS_X_OFFSET = 2;
    // Added to posY directly, without iTITLESPACE_OFFSET, unlike the other shape decorations.
    private static final int iLOOPSTATUS_Y_OFFSET = 66;
    
    
    // Bottom colour of every shape's vertical gradient; the top colour is iBACKGROUND_COLOR_3 for
    // milestones and iBACKGROUND_COLOR_2 for all other shapes.
    private static final Color iBACKGROUND_COLOR_1 = Color.WHITE;
    private static final Color iBACKGROUND_COLOR_2 = new Color( 216, 225, 235 );
    private static final Color iBACKGROUND_COLOR_3 = new Color( 233, 207, 255 );
    private static final Color iFOREGROUND_COLOR = Color.DARK_GRAY;
    private static final Color iFONT_COLOR = Color.BLACK;
    private static final Color iSHADOW_COLOR = new Color( 100, 100, 100 );
    private static final Color iNODE_COLOR = Color.WHITE;
    private static final Color iNODECRITICAL_COLOR = Color.RED;
    

    private static final String strFONT = "SanSerif";
    private String strPROCESSINSTANCE_NAME = "";
    
    
    // For each of the clip, resize and angle parameters, -1 means "not requested". The running
    // Image tmpImage passes through clip, scale and rotation in that order, while iWidth and
    // iHeight track the size the final canvas needs. Only "image/png" gives an alpha canvas and
    // PNG output; any other type, including null, gives a 3-byte canvas encoded as JPEG.
    public byte[] getRenderedImage(
    		BufferedImage imageGot,
    		Integer iClipXStart,
    		Integer iClipYStart,
    		Integer iClipXEnd,
    		Integer iClipYEnd,
    		Integer iResizeToWidth,
    		Integer iResizeToHeight,
    		Long lAngle, String fileType) {
    
		Integer[] dimensions = new Integer[2];
		boolean isRotated = false;

		// Held as Image because getScaledInstance returns a plain Image, so clipped and scaled
		// results share this one variable.
		Image tmpImage = (Image)imageGot;
		
		int iWidth = tmpImage.getWidth(null);
		int iHeight = tmpImage.getHeight(null);
		// Clipping applies only when none of the four values is -1 and each end lies inside
		// the source on its axis; otherwise the whole image passes on unclipped.
		if (
				(iClipXStart.intValue() != -1 &&
				iClipYStart.intValue() != -1 &&
				iClipXEnd.intValue() != -1 &&
				iClipYEnd.intValue() != -1) &&
 			  (iClipXEnd.intValue() <= imageGot.getWidth() &&
				iClipYEnd.intValue() <= imageGot.getHeight())){
		    
			// Clipping runs before scaling, so tmpImage is still the BufferedImage that
			// getClippedImage casts to.
			tmpImage = getClippedImage(tmpImage, iClipXStart, iClipYStart, iClipXEnd, iClipYEnd);
			// The output size follows the clip box; for example, x 10 to 110 and y 20 to 70 give
			// 100 by 50.
			iWidth = iClipXEnd.intValue() - iClipXStart.intValue();
			iHeight = iClipYEnd.intValue() - iClipYStart.intValue();
		}
	
		// Scaling runs when either target is set. getScaledInstance keeps the aspect ratio for a
		// side passed as -1, so a 400 by 200 image asked for width 100 and height -1 becomes 100
		// by 50.
		if(iResizeToWidth.intValue() != -1 || iResizeToHeight.intValue() != -1){
	    
		    tmpImage = getScaledImage(tmpImage, iResizeToWidth, iResizeToHeight);
		    
		    // A side left at -1 is read back from the scaled image, so it holds the
		    // aspect-preserving value.
		    iWidth = iResizeToWidth.intValue() != -1 ? iResizeToWidth.intValue() : tmpImage.getWidth(null);
		    iHeight = iResizeToHeight.intValue() != -1 ? iResizeToHeight.intValue() : tmpImage.getHeight(null);
		}
	
		AffineTransform transform = null;
		// Any angle other than -1 turns rotation on, including 0, which reScale answers with the
		// unchanged size.
		if (lAngle.longValue() != -1) {
		    isRotated = true;
		    
		    dimensions = reScale(lAngle, tmpImage.getWidth(null), tmpImage.getHeight(null), imageGot);
		    
			transform = new AffineTransform();
			transform.setToIdentity();
			
			transform.rotate(Math.toRadians(lAngle.longValue()),
					dimensions[0].intValue()/2,
					dimensions[1].intValue()/2);
	
			dimensions = reScale(lAngle, tmpImage.getWidth(null), tmpImage.getHeight(null), imageGot);
			
			
			iWidth = dimensions[0].intValue();
			iHeight = dimensions[1].intValue();
		}
	
		BufferedImage image = null;
		
		// The MIME string is compared, not a bare format name, and calling equalsIgnoreCase on the
		// literal means a null fileType simply takes the JPEG branch.
		if("image/png".equalsIgnoreCase(fileType)){
		    
		    image = new BufferedImage(iWidth,iHeight,BufferedImage.TYPE_4BYTE_ABGR);
		}else{

		    image = new BufferedImage(iWidth,iHeight,BufferedImage.TYPE_3BYTE_BGR);
		}
		
		Graphics2D g = image.createGraphics();
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		
		// The canvas is exactly iWidth by iHeight here, so both centring offsets work out to 0 and
		// the image is drawn at the origin.
		if(!isRotated){
			g.drawImage(tmpImage,
				image.getWidth()/2 - iWidth/2,
				image.getHeight()/2 - iHeight/2,
				null);
		}
		
		
		// The rotated pass draws the image once through the transform, centred on the canvas.
		if(isRotated){
			transform.translate((iWidth - tmpImage.getWidth(null))/2.0,
					(iHeight - tmpImage.getHeight(null))/2.0);
			g.drawImage(tmpImage, transform, null);
		}
		
		// Disposed before encoding to release the graphics context; the canvas keeps everything
		// drawn on it.
		g.dispose();
		
		return getImageDataEncoded(fileType,image);
    }

    // Returns null when no document has this id, when the document is not a BlobDocument, or when
    // reading the blob fails; otherwise the decoded image goes through the BufferedImage overload
    // with the same parameters.
    public byte[] getRenderedImage(
    		Long documentIDGot,
    		Integer iClipXStart,
    		Integer iClipYStart,
    		Integer iClipXEnd,
    		Integer iClipYEnd,
    		Integer iResizeToWidth,
    		Integer iResizeToHeight,
    		Long lAngle,
    		String fileTypeGot
    ){
	Document doc = this.entityManager.find(Document.class,documentIDGot);
	

    if (doc != null && BlobDocument.class.isAssignableFrom(doc.getClass())) {
		try {
		    
			BlobDocument byteArray = (BlobDocument) doc;
			// Blob access can throw SQLException and decoding can throw IOException; both are
			// logged and give null, the same result as a missing document.
			InputStream in = byteArray.getContent().getBinaryStream();
			BufferedImage image = ImageIO.read(in);
			
			return getRenderedImage(
		        image,
		        iClipXStart,
		        iClipYStart,
		        iClipXEnd,
		        iClipYEnd,
		        iResizeToWidth,
		        iResizeToHeight,
		        lAngle,fileTypeGot);
		} catch (IOException e) {
		    logger.error(e);
		    return null;
		} catch (SQLException e) {
		    logger.error(e);
		    return null;
		}
	}
    
    return null;
	
    }
    
    // Any exception while decoding is only logged as a warning. Data that no ImageIO reader
    // recognises leaves image null, and the method then returns null without rendering.
    public byte[] getRenderedImage(byte[] contentGot,
    		Integer iClipXStart,
    		Integer iClipYStart,
    		Integer iClipXEnd,
    		Integer iClipYEnd,
    		Integer iResizeToWidth,
    		Integer iResizeToHeight,
    		Long lAngle,
    		String fileTypeGot){
	
	BufferedImage image = null;
	ByteArrayInputStream  imageDataStream = new ByteArrayInputStream(contentGot);
	try {
		image = ImageIO.read(imageDataStream);		
	} catch (Exception e) {
	    logger.warn(e);
	}

	if (image != null) {

			return getRenderedImage(
					image,
					iClipXStart,
					iClipYStart,
					iClipXEnd,
					iClipYEnd,
					iResizeToWidth,
					iResizeToHeight,
					lAngle, fileTypeGot);
	}
	
    return null;
    }

    
    // Scales to the requested size with smooth filtering, copies the result onto an alpha canvas
    // at the origin and always encodes it as PNG, whatever the source format.
    public byte[] createThumbnail(BufferedImage imageGot, int iWidth, int iHeight){
	
    	Image scaled = imageGot.getScaledInstance(iWidth, iHeight, Image.SCALE_SMOOTH);
    	BufferedImage image = new BufferedImage(scaled.getWidth(null), scaled.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
    	Graphics g = image.getGraphics();
    	g.drawImage(scaled, 0, 0, null);
    	g.dispose();

    	
    	byte[] iconData = getImageDataEncoded("image/png", image);
    	
    	return iconData;
    }
    
    // Only reached when at least one target side is not -1. A -1 side is filled in by
    // getScaledInstance to keep the aspect ratio.
    private Image getScaledImage(Image imageGot, Integer iResizeToWidth, Integer iResizeToHeight){

    	return imageGot.getScaledInstance(
                		iResizeToWidth,
                		iResizeToHeight,
                		Image.SCALE_SMOOTH);
    }
    
    // The only caller passes all four clip values set, which selects the sub-image branch.
    // getSubimage shares its pixel data with the source image instead of copying it, and it
    // requires the source to be a BufferedImage.
    private Image getClippedImage(Image imageGot, Integer iClipXStart, Integer iClipYStart, Integer iClipXEnd, Integer iClipYEnd){
    	Integer iNewWidth = iClipXEnd.intValue()-iClipXStart.intValue();
    	Integer iNewHeight = iClipYEnd.intValue()-iClipYStart.intValue();
    	
		// Sized to the clip box; for example, a clip from (10, 20) to (110, 70) gives 100 by 50.
		BufferedImage image = new BufferedImage(iNewWidth.intValue(),iNewHeight.intValue(),BufferedImage.TYPE_4BYTE_ABGR);
	
		Graphics g = image.getGraphics();
		g.drawImage(imageGot,0,0, null);
		
		if(iClipXStart.intValue() != -1 &&
			iClipYStart.intValue() != -1 &&
			iClipXEnd.intValue() != -1 &&
			iClipYEnd.intValue() != -1){
			
			image = ((BufferedImage) imageGot).getSubimage(iClipXStart,iClipYStart,iNewWidth,iNewHeight);
		}
		
		g.dispose();
		
		return image;
    }
    
    private Image getRotatedImage(Image imageGot, Long lAngle){
		Image image=null;
	
		Integer[] dimensions = reScale(
				lAngle,
				imageGot.getWidth(null), 
				imageGot.getHeight(null),
				(BufferedImage) imageGot);
			
		AffineTransform transform = new AffineTransform();
		transform.setToIdentity();
		
		transform.rotate(Math.toRadians(lAngle.longValue()),
				dimensions[0].intValue()/2,
				dimensions[1].intValue()/2);
		
	
		return image;
    }
    
    // Computes the bounding box of a w by h rectangle turned by the angle: |w·cos|+|h·sin| wide
    // and |w·sin|+|h·cos| high, each truncated to int. At 30 degrees, 100 by 50 gives 86.6+25 =
    // 111 by 50+43.3 = 93. An angle of 0 skips the trigonometry so the size stays exact.
    private Integer[] reScale(Long rotationInDegrees, Integer originalWidth, Integer originalHeight, BufferedImage imageGot){
	Integer[] dimensions = new Integer[2];
		if (rotationInDegrees.longValue() != 0){
	    	double angleInRadians = Math.toRadians( rotationInDegrees.longValue() );

	    	double widthA = Math.abs(Math.cos(angleInRadians)*originalWidth.intValue());
	    	double widthB = Math.abs(Math.sin(angleInRadians)*originalWidth.intValue()); 
	    	double heightA = Math.abs(Math.cos(angleInRadians)*originalHeight.intValue());
	    	double heightB = Math.abs(Math.sin(angleInRadians)*originalHeight.intValue());
	    	
	    	int newWidth= (int) (widthA + heightB);
	    	int newHeight = (int) (widthB + heightA);
	    	
	    	dimensions[0]=newWidth;
	    	dimensions[1]=newHeight;
		}else{
			dimensions[0]=originalWidth;
			dimensions[1]=originalHeight;
		}

	return dimensions;
    }
    
    // Never returns null: undecodable or unrecognised data gives a 0 by 0 Dimension.
    public Dimension getImageDimensions(byte[] imageDataGot) {
	Dimension dimension = new Dimension();

	BufferedImage image = null;
	ByteArrayInputStream  imageDataStream = new ByteArrayInputStream(imageDataGot);

	try {
		image = ImageIO.read(imageDataStream);
	} catch (IOException e) {
	    	logger.error(e);
	}
	
	if (image != null){
		dimension.width=image.getWidth();
		dimension.height=image.getHeight();
	}
	
	return dimension;
    }

    // JPEG and GIF input is decoded and rewritten as JPEG, which flattens a GIF to a single JPEG
    // image. Any other type returns the same array unchanged. A decoding IOException propagates to
    // the caller, while write errors are only logged.
    public byte[] getEncodedImageData(String strTypeGot, byte[] imageDataGot) throws IOException  {
		byte[] encodedImageData=null;
		if ("image/jpeg".equalsIgnoreCase(strTypeGot) || "image/gif".equalsIgnoreCase(strTypeGot)){
			InputStream in = new ByteArrayInputStream(imageDataGot);
			BufferedImage image=null;
			image = ImageIO.read(in);
			encodedImageData = getImageDataJPGencoded(image);
		}else{
			encodedImageData = imageDataGot;
		}
		return encodedImageData;
    }
    
    
    // Writes into memory with the ImageIO "jpg" writer; when writing fails or no writer accepts
    // the image, the bytes written so far, possibly none, come back.
    private byte[] getImageDataJPGencoded(BufferedImage imageGot){
	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			ImageIO.write(imageGot, "jpg", baos);
		} catch (IOException e) {
		    logger.error(e);
		}
		
    	return baos.toByteArray();
				
    }

    
        // Any type other than "image/png" is written as JPEG. The data goes through a temporary
        // file of its own for each call, which is removed before returning.
        public byte[] getImageDataEncoded(String strTypeGot, BufferedImage imageGot){
    		
    		String strWriteType="jpg";
    		if("image/png".equalsIgnoreCase(strTypeGot)){
    			strWriteType="png";
    			
    		}
    			
    		File outputFile = null;
    		ByteArrayOutputStream  byteArrayOutputStream = new ByteArrayOutputStream();
		
    		try {
			
    			// createTempFile picks a unique name for each call, so concurrent calls on pooled
    			// instances do not overwrite each other's file.
    			outputFile = File.createTempFile("tmpimg", "."+strWriteType);
    			ImageIO.write(imageGot,strWriteType, outputFile);
			
    			byteArrayOutputStream = new ByteArrayOutputStream();
			
    			FileInputStream  fileInputStream = new FileInputStream(outputFile);
			
    			// Copies in 16 KB chunks; read returns -1 at end of file, which ends the loop.
    			byte[] buffer = new byte[16384];
			
    			int len = fileInputStream.read(buffer);
    			while (len > 0) {
			    
    				byteArrayOutputStream.write(buffer,0,len);
			    
    				len = fileInputStream.read(buffer);
			}
			
    			fileInputStream.close();
			
		} catch (FileNotFoundException e) {
		    	logger.error(e);
		} catch (UnsupportedEncodingException e) {
		    	logger.error(e);
		} catch (IOException e) {
		    	logger.error(e);
		}
			
    		// Placed after the catch blocks so the temporary file is removed even when encoding or
    		// copying failed, as long as it was created.
    		if (outputFile != null) {
    			outputFile.delete();
    		}
    		return byteArrayOutputStream.toByteArray();
        }
    
	public BufferedImage getAWTImage(List<GraphEntity> elementsGot){
	    AWTImage awtImage = new AWTImage(elementsGot);

	    awtImage = generateImage(awtImage);

	    // The bounds are in graph coordinates, except maxY, which already includes the title band.
	    HashMap map = getMinimumDimension(awtImage);
	    int x1 = ((Integer)map.get("minX")).intValue();
	    int y1 = ((Integer)map.get("minY")).intValue();
	    int x2 = ((Integer)map.get("maxX")).intValue();
	    int y2 = ((Integer)map.get("maxY")).intValue();
	    
	    
	    
	    // The crop starts 5 px left of the leftmost shape, but not left of the image edge, and
	    // ends 5 px right of the rightmost. For example, minX 210 and maxX 420 give x = 205 and
	    // width = 220. Vertically it starts at minY, and maxY already includes the 50 px title band.
	    int cropX = Math.max(0, x1-5);
	    // Vertically, the crop runs from minY to maxY plus the band plus 10. With minY 180 and
	    // maxY 210, it starts at 180 and is 210+50-180+10 = 90 high, so it covers the shapes drawn
	    // at 230 to 260 and keeps 50 px above them for the title.
	    BufferedImage returnImage = awtImage.getImage().getSubimage(cropX,y1,(x2 + 5 - cropX),y2 - y1 + 10);

	    // Drawn after cropping so the title baseline sits 30 px below the crop's top edge, inside
	    // the band above the topmost shape.
	    returnImage = drawProcessTitle(returnImage, awtImage.getStrImageTitle());

	    return returnImage;
	}
	
	
	// Draws into a fresh canvas sized from getCanvasMeasures plus a 50 px margin on each axis. For
	// example, shapes at (210,180) and (420,300), each 140 by 30, give 560 by 380 and then 610 by
	// 430.
	private AWTImage generateImage(AWTImage awtImageGot){
		this.strPROCESSINSTANCE_NAME = "";
		
		Dimension dimension = getCanvasMeasures(awtImageGot);
		dimension.width+=iHORIZONTAL_OFFSET;
		dimension.height+=iVERTICAL_OFFSET;
		awtImageGot.setImage(new BufferedImage(
				dimension.width,
				dimension.height,
				BufferedImage.TYPE_4BYTE_ABGR));
		
		// This context only clears the background; every draw method opens its own context on the
		// same image, so strokes and colours set for one element do not carry over to the next.
		Graphics2D g2 = awtImageGot.getImage().createGraphics();
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Fills the whole canvas with the context's initial colour before the paint is switched to
		// dark grey.
		g2.fillRect(0,0,dimension.width,dimension.height);
		g2.setPaint(iFOREGROUND_COLOR);
		
		
		List<GraphEntity> graphEntities = awtImageGot.getGraphEntities();
		Iterator<GraphEntity> ent = graphEntities.iterator();
		
		// edges first, so the shapes are drawn on top of them
		while(ent.hasNext()) {
			GraphEntity graphEntity = ent.next();

			if(graphEntity instanceof Edge){
				Edge transition = (Edge) graphEntity;
				awtImageGot = drawTransitionElement(transition,awtImageGot);
			}
		}
		// The image title comes from the first shape in list order that has a process instance;
		// later shapes do not change it.
		boolean isTitled = false;
		ent = graphEntities.iterator();
		while(ent.hasNext()){
			GraphEntity graphEntity = ent.next();
			
			if(graphEntity instanceof BasicShape){
				// Every BasicShape in the list must be a ShapeNode, or this cast throws
				// ClassCastException.
				ShapeNode node = (ShapeNode) graphEntity;
				
				if(!isTitled && node.getProcessInstance()!=null){
				    isTitled = true;
				    awtImageGot.setStrImageTitle(node.getProcessInstance().getName());
				}

				awtImageGot = drawShapeElement(node,awtImageGot);
				
			}
		}
		
		g2.dispose();
		
		return awtImageGot;
	}

	// Later steps paint over earlier ones, so the body comes first, then the name. Duration and
	// status light are added only for node instances, and the loop marker only when the loop count
	// is above zero.
	private AWTImage drawShapeElement(ShapeNode shapeNodeGot, AWTImage awtImageGot){
		awtImageGot = drawShapeBody(shapeNodeGot,awtImageGot);
		awtImageGot = drawShapeTitle(shapeNodeGot,awtImageGot);
		if(shapeNodeGot.isNodeInstance()){
			awtImageGot = drawShapeDuration(shapeNodeGot,awtImageGot);
			awtImageGot = drawShapeStatus(shapeNodeGot,awtImageGot);
			if(shapeNodeGot.getLoopCount()>0){
				awtImageGot = drawShapeLoopStatus(shapeNodeGot,awtImageGot);
			}	
		}	
		return awtImageGot;
	}
	
	// Bold 21-point text at x 5, baseline 30. Each pass of the loop measures the current string
	// and then drops its last character; the loop ends once a measured width is below the image
	// width, and ".." marks that the text was cut.
	private BufferedImage drawProcessTitle(BufferedImage imageGot, String strImageGot){
	    String strName = "";
	    
	    if(strImageGot != "" && strImageGot != null){
		strName = strImageGot;
	    }
	    
	    Graphics2D g2 = imageGot.createGraphics();
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    
	    Font font = new Font(strFONT, Font.BOLD, 21);
	    FontMetrics metrics = g2.getFontMetrics(font);
	    
	    int textWidth = metrics.stringWidth(strName);
	    
	    g2.setFont(font);
	    g2.setPaint(iFOREGROUND_COLOR);
	
	    boolean shortend = false;
	    while (textWidth >= imageGot.getWidth())
	    {
	        textWidth = metrics.stringWidth(strName);
	        strName = strName.substring(0, strName.length() - 1); 
	        shortend = true;
	    }
	    if (shortend)
	    {
	        strName += "..";
	    }
	
	    g2.drawString(strName,iHTEXT_OFFSET,30);
	    
	    g2.dispose();
	    
	    return imageGot;
	}
	
	public AWTImage drawTransitionElement(Edge edgeGot, AWTImage awtImageGot){
	    awtImageGot = drawEdgeElement(edgeGot,awtImageGot);
	    return awtImageGot;
	}
	
	// Heights of 30 or less are written back into the node as 30, so drawShapeTitle and the later
	// decorations see the raised height. The gradient body is painted into its own image so its
	// rounded corners stay transparent over the shadow. An active node gets a 2 px blue outline,
	// and a lead element gets a 4 px yellow outline 3 px outside the body.
	public AWTImage drawShapeBody(ShapeNode shapeNodeGot, AWTImage awtImageGot){
		Graphics2D g2 = awtImageGot.getImage().createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		if(shapeNodeGot.getHeight()<=30){
		    shapeNodeGot.setHeight((long)30);
		}
		g2.setColor(iSHADOW_COLOR);
		g2.fillRoundRect(
				shapeNodeGot.getPosX().intValue()+iSHADOW_OFFSET,
				shapeNodeGot.getPosY().intValue()+iSHADOW_OFFSET+iTITLESPACE_OFFSET,
				shapeNodeGot.getWidth().intValue(),
				shapeNodeGot.getHeight().intValue(),10,10);
		
		BufferedImage rect = new BufferedImage(
				shapeNodeGot.getWidth().intValue(),
				shapeNodeGot.getHeight().intValue(),BufferedImage.TYPE_4BYTE_ABGR);
		
		Graphics2D rg = (Graphics2D) rect.getGraphics();
		if (shapeNodeGot.isMileStone()){
			// Gradient coordinates are relative to the body image: the top colour at y 0 fades to
			// white at the shape's bottom edge.
			rg.setPaint(new GradientPaint(0,0,iBACKGROUND_COLOR_3,
					0,shapeNodeGot.getHeight().intValue(),iBACKGROUND_COLOR_1));			
		}else{
			rg.setPaint(new GradientPaint(0,0,iBACKGROUND_COLOR_2,
							0,shapeNodeGot.getHeight().intValue(),iBACKGROUND_COLOR_1));
		}
		rg.fillRoundRect(0,0,
				shapeNodeGot.getWidth().intValue(),
				shapeNodeGot.getHeight().intValue(),10,10);
		
		g2.drawImage(rect,
				shapeNodeGot.getPosX().intValue(),
				shapeNodeGot.getPosY().intValue()+iTITLESPACE_OFFSET,null);
		
		if(shapeNodeGot.isActive()){
				g2.setColor(Color.BLUE);
				Stroke stroke = new BasicStroke(2.0f);
				g2.setStroke(stroke);
				g2.drawRoundRect(
							shapeNodeGot.getPosX().intValue(),
							shapeNodeGot.getPosY().intValue()+iTITLESPACE_OFFSET,
							shapeNodeGot.getWidth().intValue(),
							shapeNodeGot.getHeight().intValue(),10,10);
			}
			if(shapeNodeGot.getEntityPositionType()!=null &&
					shapeNodeGot.getEntityPositionType().equals(GraphEntity.LEAD_ELEMENT)){
				g2.setColor(Color.YELLOW);
				Stroke stroke = new BasicStroke(4.0f);
				g2.setStroke(stroke);
				g2.drawRoundRect(
						shapeNodeGot.getPosX().intValue()-3,
						shapeNodeGot.getPosY().intValue()+iTITLESPACE_OFFSET-3,
						shapeNodeGot.getWidth().intValue()+6,
						shapeNodeGot.getHeight().intValue()+6,10,10);
			}
		
		g2.dispose();
		
		return awtImageGot;
	}
	
	// Italic 12-point name, centred horizontally with a baseline 15 px below the shape's top. For
	// width 140 and a 60 px text, the text starts 70-30 = 40 px in. Long names are cut one
	// character at a time and marked with "..", as in drawProcessTitle.
	private AWTImage drawShapeTitle(ShapeNode shapeNodeGot, AWTImage awtImageGot){
		String strName = shapeNodeGot.getName();
		
		Graphics2D g2 = awtImageGot.getImage().createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		Font font = new Font(strFONT, Font.ITALIC, iFONTSIZE);
		FontMetrics metrics = g2.getFontMetrics(font);
		int textHeight = metrics.getHeight(); 
		
		int textWidth = metrics.stringWidth(strName);
		
		g2.setFont(font);
		g2.setPaint(iFOREGROUND_COLOR);
		
		boolean shortend = false;
		while (textWidth >= shapeNodeGot.getWidth() - iHTEXT_OFFSET){
			textWidth = metrics.stringWidth(strName);
			strName = strName.substring(0, strName.length() - 1); 
			shortend = true;
		}
		if (shortend){
			strName += "..";
		}
		
		
		int iMiddledText = (shapeNodeGot.getWidth().intValue() / 2) -
		(textWidth / 2);
		
		// Taken only for shapes under 15 px tall, which drawShapeBody's 30 px minimum rules out on
		// the drawShapeElement path.
		if (shapeNodeGot.getHeight() < iVTEXT_OFFSET) {
			g2.drawString(
					strName,
					shapeNodeGot.getPosX().intValue() + iHTEXT_OFFSET,
					shapeNodeGot.getHeight().longValue()/2 +
					iTITLESPACE_OFFSET);
		}
		else {
			g2.drawString(
					strName,
					shapeNodeGot.getPosX().intValue() + iMiddledText,
					shapeNodeGot.getPosY().intValue() + iVTEXT_OFFSET + iTITLESPACE_OFFSET);
		}
		
		g2.dispose();
		
		return awtImageGot;
	}
	
	// A digit-only value is read as hours followed by two minute digits, and a value with a colon
	// keeps its first two parts. "5" is padded to "05" and gives "0 : 05"; "130" gives "1 : 30";
	// "2:15" gives "2 : 15"; an empty string gives "0 - 00".
	private String getFormattedDurationString(String strDurationGot){
	    	String formattedDurationString="";
		String strDuration=strDurationGot;

		    if(strDuration.length()==1){
			strDuration = "0" + strDurationGot;
		    }
			String[] strSplit = strDuration.split(":");
			int length=0;
			
			if(strSplit.length>1){
				formattedDurationString = strSplit[0] + " : " + strSplit[1];
			}else{
				length = strSplit[0].length();
				String strMin="00",strHour="0";
				if(length>=2){
					strMin = strSplit[0].substring(length-2);
					if(length>2){
						strHour = strSplit[0].substring(0,length-2);
					}
					
					formattedDurationString = strHour + " : " + strMin;
				}else{
					formattedDurationString = "0 - " + strMin;
				}
			}
		
		return formattedDurationString;
	}
	
	// Plain 9-point duration text, centred like the name, with its baseline one text line below
	// the name's baseline. Long text is cut the same way as the title.
	public AWTImage drawShapeDuration(ShapeNode shapeNodeGot, AWTImage awtImageGot){
		
		String strDuration = getFormattedDurationString(String.valueOf(shapeNodeGot.getDuration()));
		int height=0;
		
		if (strDuration!=null && strDuration!="") {
	
			Graphics2D g2 = awtImageGot.getImage().createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			Font font = new Font(strFONT, Font.PLAIN, iFONTSIZE-3);
			FontMetrics metrics = g2.getFontMetrics(font);
			height = metrics.getHeight();
			
			
			int textWidth = metrics.stringWidth(strDuration);
			
			g2.setFont(font);
			g2.setPaint(iFOREGROUND_COLOR);
			
			boolean shortend = false;
			while (textWidth >= shapeNodeGot.getWidth() - iHTEXT_OFFSET){
				textWidth = metrics.stringWidth(strDuration);
				strDuration = strDuration.substring(0, strDuration.length() - 1); 
				shortend = true;
			}
			if (shortend)
			{
				strDuration += "..";
			}
			int iMiddledText = (shapeNodeGot.getWidth().intValue() / 2) -
							   (textWidth / 2);
			
			if (shapeNodeGot.getHeight() < iVTEXT_OFFSET) {
				g2.drawString(
						strDuration,
						shapeNodeGot.getPosX().intValue() + iVTEXT_OFFSET + iTITLESPACE_OFFSET,
						shapeNodeGot.getHeight().longValue()/2-10);
			}
			else {
				g2.drawString(
						strDuration,
						shapeNodeGot.getPosX().intValue() + iMiddledText,
						shapeNodeGot.getPosY().intValue() + iVTEXT_OFFSET + iTITLESPACE_OFFSET + height);
			}
			
			g2.dispose();

		}
		
		return awtImageGot;
	}
	
	// Draws a 10 px filled circle 2 px inside the body's top-left corner. Escalation statuses 0 to
	// 3 map to light grey, green, orange and red; any other value keeps the context's initial
	// colour.
	public AWTImage drawShapeStatus(ShapeNode shapeNodeGot, AWTImage awtImageGot){
		Graphics2D g2 = awtImageGot.getImage().createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Stroke stroke = new BasicStroke(2.0f);
		g2.setStroke(stroke);
		
		
		if (shapeNodeGot.isNodeInstance() || shapeNodeGot.isActive()){
			
			switch (shapeNodeGot.getEscalationStatus()) {
			case 0:
				g2.setColor(Color.LIGHT_GRAY);
				break;
			case 1:
				g2.setColor(Color.GREEN);
				break;
			case 2:
				g2.setColor(Color.ORANGE);
				break;
			case 3:
				g2.setColor(Color.RED);
				break;
			default:
				break;
			}
			
			g2.fillArc(
				shapeNodeGot.getPosX().intValue()+iSTATUSLIGHT_X_OFFSET,
				shapeNodeGot.getPosY().intValue()+iSTATUSLIGHT_Y_OFFSET+iTITLESPACE_OFFSET,
				10,10,0,360);
		}
		g2.dispose();
		
		return awtImageGot;
	}
	
	// Draws an open 300-degree arc with a two-line arrowhead and the loop count to its right. For
	// a node at (210,180), the arc box starts at (212,246), the arrowhead lines meet at (220,255)
	// from (217,252) and (217,259), and the count's baseline starts at (225,262).
	public AWTImage drawShapeLoopStatus(ShapeNode shapeNodeGot, AWTImage awtImageGot){
		
		Graphics2D g2 = awtImageGot.getImage().createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Stroke stroke = new BasicStroke(1.0f);
		g2.setStroke(stroke);
		g2.setColor(Color.lightGray);
		g2.drawArc(
				shapeNodeGot.getPosX().intValue()+iLOOPSTATUS_X_OFFSET,
				shapeNodeGot.getPosY().intValue()+iLOOPSTATUS_Y_OFFSET,10, 10, 0, 300);
		
		
		Point p1 = new Point(
				shapeNodeGot.getPosX().intValue() + iLOOPSTATUS_X_OFFSET + 5,
				shapeNodeGot.getPosY().intValue() + iLOOPSTATUS_Y_OFFSET + 6);
		Point p2 = new Point(
				shapeNodeGot.getPosX().intValue() + iLOOPSTATUS_X_OFFSET + 8,
				shapeNodeGot.getPosY().intValue() + iLOOPSTATUS_Y_OFFSET + 9);
		// p3 repeats p2, so both arrowhead lines meet at the same tip.
		Point p3 = new Point(p2.x,p2.y);
		Point p4 = new Point(p1.x,p1.y+7);
		
		Line2D line1 = new Line2D.Double(p1,p2);
		Line2D line2 = new Line2D.Double(p3,p4);
		g2.draw(line1);
		g2.draw(line2);
		
		Font font = new Font(strFONT, Font.PLAIN, iFONTSIZE-3);
		g2.setFont(font);
		g2.setPaint(iFOREGROUND_COLOR);
		g2.drawString(String.valueOf(shapeNodeGot.getLoopCount()),
				shapeNodeGot.getPosX().intValue()+iLOOPSTATUS_X_OFFSET+13,
				shapeNodeGot.getPosY().intValue()+iLOOPSTATUS_Y_OFFSET+16);
		
		g2.dispose();
		
		return awtImageGot;
	}
	
	// An edge whose source and target are both critical is drawn as a red dashed line, 5 px on and
	// 5 px off; any other edge is a solid dark grey line. Both endpoints are shifted down by the
	// title band to line up with the shapes.
	public AWTImage drawEdgeElement(Edge edgeGot, AWTImage awtImageGot){
	    Graphics2D g2 = (Graphics2D) awtImageGot.getImage().getGraphics();
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    if(edgeGot.getTransition().getFrom().isCritical() && edgeGot.getTransition().getTo().isCritical()){
	    	Stroke criticalStroke = new BasicStroke(
		            1,
		            BasicStroke.CAP_ROUND,
		            BasicStroke.JOIN_MITER,
		            1f,
		            new float[] {5, 5},
		            0
		        );
			g2.setStroke(criticalStroke);
			g2.setColor(Color.RED);
		}else{
		    g2.setColor(Color.DARK_GRAY);
		}
	    
		Point p1 = new Point(edgeGot.getPosFromX().intValue(),edgeGot.getPosFromY().intValue()+iTITLESPACE_OFFSET);
		Point p2 = new Point(edgeGot.getPosToX().intValue(),edgeGot.getPosToY().intValue()+iTITLESPACE_OFFSET);
		Line2D line = new Line2D.Double(p1,p2);
		Point gradPoint_1 = new Point();
		Point gradPoint_2 = new Point();
		double deltaY = 0;
		double deltaX = 0;
		Double gradient = null;
		
		if((p2.x-p1.x) != 0){
			gradPoint_1.x=p1.x;
			gradPoint_1.y=-1*p1.y;
			gradPoint_2.x=p2.x;
			gradPoint_2.y=-1*p2.y;
			deltaY=gradPoint_2.y-gradPoint_1.y;
			deltaX=gradPoint_2.x-gradPoint_1.x;
			gradient=deltaY/deltaX;
			
	
		}
		
		g2.draw(line);
		
	    g2.dispose();
		
		return awtImageGot;
	}
	
	// Each coordinate of mp is the midpoint of p1 and p2, rounded toward p1: x 10 and 15 give 12,
	// while x 15 and 10 give 13.
	public AWTImage drawArrow(Point p1, Point p2, double angle, AWTImage awtImageGot){
	    Graphics2D g2 = (Graphics2D) awtImageGot.getImage().getGraphics();
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    Point mp = new Point();
	    if(p1.x<=p2.x){
	    	mp.x=p1.x+((p2.x-p1.x)/2);
	    }else{
	    	mp.x=p1.x-((p1.x-p2.x)/2);
	    }
	    if(p1.y<=p2.y){
	    	mp.y=p1.y+((p2.y-p1.y)/2);
	    }else{
	    	mp.y=p1.y-((p1.y-p2.y)/2);
	    }

	    g2.setColor(Color.BLUE);
	    
	    g2.dispose();
	    
	    
	    return awtImageGot;
	}

	// Crops 5 px beyond the shapes on the left and top and 5 px beyond their extent on the right
	// and bottom. The height includes the title band because maxY does; minX 210 and maxX 420 give
	// x 205 and width 220.
	public BufferedImage getSizedAWTImage(List<GraphEntity> elementsGot){
	    AWTImage awtImage = new AWTImage(elementsGot);


	    HashMap map = this.getMinimumDimension(awtImage);
	    int x1 = ((Integer)map.get("minX")).intValue();
	    int y1 = ((Integer)map.get("minY")).intValue();
	    int x2 = ((Integer)map.get("maxX")).intValue();
	    int y2 = ((Integer)map.get("maxY")).intValue();
	    
	    
	    
	    return awtImage.getImage().getSubimage(x1-5,y1-5,(x2 - x1 + 10),y2 - y1 + 10);
	}
	
	// Bounding box of all BasicShapes in graph coordinates; edges are ignored, so an edge reaching
	// past every shape falls outside the crop. With no shapes, minX and minY stay
	// Integer.MAX_VALUE, maxX stays 0 and maxY becomes 50.
	private HashMap getMinimumDimension(BasicImage awtImageGot){
		int minX=Integer.MAX_VALUE,
			minY=Integer.MAX_VALUE,
			maxX=0,
			maxY=0;
		
		HashMap map = new HashMap();
		
		Iterator graphEntities = awtImageGot.getGraphEntities().iterator();
		while(graphEntities.hasNext()){
		    Object graphEntity = graphEntities.next();
		    
			BasicShape shape;
			if (graphEntity instanceof BasicShape){
				shape = (BasicShape) graphEntity;
				if(shape.getPosX()<minX){
					minX=shape.getPosX().intValue();
				}
				if ((shape.getPosX().intValue()+shape.getWidth().intValue())>maxX){
					maxX = shape.getPosX().intValue()+shape.getWidth().intValue();
				}
				if(shape.getPosY()<minY){
					minY=shape.getPosY().intValue();
				}
				if ((shape.getPosY().intValue()+shape.getHeight().intValue())>maxY){
					maxY = shape.getPosY().intValue()+shape.getHeight().intValue();
				}
			}
		}
		
		map.put("minX",minX);
		map.put("maxX",maxX);
		map.put("minY",minY);
		map.put("maxY",maxY+iTITLESPACE_OFFSET);
		return map;
	}
	
	// Width is the largest right edge and height the largest bottom edge plus the title band. Both
	// start at 0, so shapes at negative positions do not enlarge the canvas.
	private Dimension getCanvasMeasures(BasicImage awtImageGot){
		int width=0;
		int height=0;
		int minX=0;
		int minY=0;
		int maxX=0;
		int maxY=0;
		BasicShape shape;
		Iterator graphEntities = awtImageGot.getGraphEntities().iterator();
		while(graphEntities.hasNext()){
		    Object graphEntity = graphEntities.next();
		    
			if (graphEntity instanceof BasicShape){
				shape = (BasicShape) graphEntity;
				if((shape.getPosX()+shape.getWidth())>width){
					width=shape.getPosX().intValue()+shape.getWidth().intValue();
				}
				if(shape.getPosX()<minX){
					minX=shape.getPosX().intValue();
				}
				if(shape.getPosX()>maxX){
					maxX=shape.getPosX().intValue();
				}
				if((shape.getPosY()+shape.getHeight())>height){
					height=shape.getPosY().intValue()+shape.getHeight().intValue();
				}
				if(shape.getPosX()<minY){
					minY=shape.getPosY().intValue();
				}
				if(shape.getPosX()>maxY){
					maxY=shape.getPosY().intValue();
				}
			}
		}
		
		return new Dimension(width,height+iTITLESPACE_OFFSET); 
	}

	// Mutates the generated ShapeNodes in place and returns the same list. The main element goes
	// to (210,180). Plain predecessors go 120 px above it, and plain successors 120 px below, at x
	// 210, 420, 630 in list order. Join or Fork nodes go 60 px above or below it at x 210.
	// Non-generated nodes, non-shapes and other position types keep their positions.
	public List<GraphEntity> calculateElementPositioning(List<GraphEntity> elementsGot){

			int predPosXount=1;
			int succPosXount=1;
			int x=210, y=180;

			Iterator parallels = elementsGot.iterator();
			while (parallels.hasNext()) {
				GraphEntity graphEntity = (GraphEntity) parallels.next(); 
									
				if((ShapeNode.class).isAssignableFrom(graphEntity.getClass())) {
					ShapeNode shape = (ShapeNode) graphEntity;
					if(shape.isGenerated()){
						// 0: main element, -1: predecessor, 1: successor
						switch(graphEntity.getEntityPositionType()){
							case 0:
								shape.setPosY((long)y);
								shape.setPosX((long)210);
								break;
							case -1:
								if(isJoinOrFork(graphEntity)){
									shape.setPosY((long)(y-60));
									shape.setPosX((long)x);
								}else{
									shape.setPosY((long)(y-120));
									shape.setPosX((long)(predPosXount*x));
									predPosXount++;
								}
								break;
							case 1:
								if(isJoinOrFork(graphEntity)){
									shape.setPosY((long)(y+60));
									shape.setPosX((long)x);
								}else{
									shape.setPosY((long)(y+120));
									shape.setPosX((long)(succPosXount*x));
									succPosXount++;
								}
								break;
						}					
					}
				}
			}
			return elementsGot;
	}
	
	// Looks the node's id up twice, once as a Fork and once as a Join, and returns true if either
	// lookup finds an entity. JPA find returns null when no row exists, so the catch blocks only
	// log, and each call costs up to two lookups.
	private boolean isJoinOrFork(GraphEntity graphEntityGot){
		
		ShapeNode shape = (ShapeNode) graphEntityGot;
		boolean result = false;
		Fork fork = null;
		Join join = null;
		
		try {
			fork = this.entityManager.find(
			        Fork.class,
			        shape.getNode().getId());
		} catch (EntityNotFoundException ex) {
		    	logger.warn("kein fork-node");
		}
		
		try {
			join = this.entityManager.find(
			        Join.class,
			        shape.getNode().getId());
		} catch (EntityNotFoundException ex) {
		    	logger.warn("kein join-node");
		}
		if (fork != null || join != null) {
			result = true;
		}
		return result;
	}

	// Returns raw raster bytes, not an encoded file. getData copies the raster, so the array is
	// detached from the image, and the cast holds only for byte-backed image types such as 3-byte
	// BGR or 4-byte ABGR.
	public byte[] getImageAsData(String filenameGot){

    	BufferedImage image=null;
    	
		try {
			image = ImageIO.read(new File(filenameGot));
		} catch (IOException e) {
		    logger.error(e);
		}

		return ((DataBufferByte) image.getData().getDataBuffer()).getData();
	}
	
	public BufferedImage getScaledAWTImage(List<GraphEntity> elementsGot, int iWidthGot, int iHeightGot){
	    
		byte[] imgData = null;
		BufferedImage resultImage = null;
	    
	    BufferedImage img = getAWTImage(elementsGot);
	    
	    // The crop values are -1 (no clip), the size is the requested size (the image's own where
	    // none is given, as the servlets pass 0), and the angle is 0,
	    // which enables rotation with no change in size. Because "png" is not "image/png", this
	    // path renders a 3-byte canvas and encodes it as JPEG.
	    imgData = this.getRenderedImage(img,
	    		Integer.valueOf(-1),
	    		Integer.valueOf(-1),
	    		Integer.valueOf(-1),
	    		Integer.valueOf(-1),
    			Integer.valueOf(iWidthGot > 0 ? iWidthGot : img.getWidth()),
    			Integer.valueOf(iHeightGot > 0 ? iHeightGot : img.getHeight()),
    			Long.valueOf(0),
    			"png");

		// Decoding the JPEG bytes gives an image without alpha; if decoding fails, or the byte
		// array is empty, null is returned.
		try {
			resultImage = ImageIO.read(new ByteArrayInputStream(imgData));
		} catch (IOException e) {
		    logger.error(e);
		}
		
		return resultImage;
	}
}
