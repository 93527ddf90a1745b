/*
 * Holds the size arithmetic for documents treated as images: reading an image's pixel size from
 * its stored content, choosing the thumbnail bound from its orientation, and scaling one size to
 * fit inside another while keeping the aspect ratio. It also turns a Properties set into string
 * property entities. The slide and thumbnail limits are read from configuration once, when the
 * class loads.
 */
package com.solsarel.dms;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.entities.EntityProperty;
import com.solsarel.base.entities.EntityStringProperty;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.Tupel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;

public class ImageHelper
{
	/**
	 * parseInt runs during class initialization, so a setting that does not parse as an integer
	 * makes every use of the class fail.
	 */
	public static int iSLIDE_WIDTH = Integer.parseInt(DefaultConfiguration.getPropertyValue("slide-width"));
	public static int iSLIDE_HEIGHT = Integer.parseInt(DefaultConfiguration.getPropertyValue("slide-height"));
	public static int iTHUMB_WIDTH = Integer.parseInt(DefaultConfiguration.getPropertyValue("thumbnail-width"));
	public static int iTHUMB_HEIGHT = Integer.parseInt(DefaultConfiguration.getPropertyValue("thumbnail-height"));

	/**
	 * Returns the thumbnail size for the image: for landscape images the thumbnail width
	 * and -1 as height, for portrait images -1 as width and the thumbnail height.
	 * 
	 * @param image
	 * @return
	 */
	public static Dimension calculateThumbnailSize(Document image)
	{
		Dimension thumbDimension = new Dimension();
		int iWidth = 0;
		int iHeight = 0;

		// A square image counts as landscape; width and height must both be set, since comparing
		// null wrappers would throw.
		if (image.getWidth() >= image.getHeight())
		{
			//Breitformat
			iWidth = iTHUMB_WIDTH;
			iHeight = -1;
		}
		else
		{
			//Hochformat
			iWidth = -1;
			iHeight = iTHUMB_HEIGHT;
		}

		thumbDimension.setSize(iWidth, iHeight);
		return thumbDimension;
	}

	public static final Tupel<Long, Long> calculateImageSize(Document documentGot)
	{
		// (0, 0) for a document that is no readable image
		Tupel<Long, Long> width_height = new Tupel<Long, Long>(new Long(0), new Long(0));
		try
		{
			// Content must be a Blob; ImageIO.read gives null for formats it cannot decode, which
			// keeps the (0, 0) result, as do the caught exceptions.
			BufferedImage image = ImageIO.read(((Blob) documentGot.getContent()).getBinaryStream());
			if (image != null)
			{
				width_height = new Tupel<Long, Long>(Long.valueOf(image.getWidth()), Long.valueOf(image.getHeight()));
			}
		}
		catch (IOException | SQLException | ClassCastException e)
		{
			// no image
		}
		return width_height;
	}

	/**
	 * Returns the source size unchanged when it already fits inside the target; otherwise it
	 * scales to the target's width or height by orientation, and rescales on the other side if
	 * that still overflows.
	 */
	public static Dimension getCorrespongingRelations(Dimension targetDimension, Dimension sourceDimension)
	{
		Dimension newDimension = new Dimension();

		int iWidth = (int) sourceDimension.getWidth();
		int iHeight = (int) sourceDimension.getHeight();

		if ((targetDimension.getWidth() < sourceDimension.getWidth()) || (targetDimension.getHeight() < sourceDimension.getHeight()))
		{
			int x = (int) sourceDimension.getWidth();
			int y = (int) sourceDimension.getHeight();

			float ratio = (new Float(x)) / (new Float(y));

			if ((sourceDimension.getWidth() >= sourceDimension.getHeight()))
			{
				iWidth = (int) targetDimension.getWidth();
				// Example: target 200x100, source 800x600, ratio 1.333; width 200 gives height
				// 150, which is too tall, so height becomes 100 and width round(133.3) = 133.
				iHeight = Math.round((new Float(iWidth)).floatValue() / (new Float(ratio)).floatValue());

				if (iHeight > targetDimension.getHeight())
				{
					iHeight = (int) targetDimension.getHeight();
					iWidth = Math.round((new Float(ratio * iHeight)).floatValue());
				}
			}
			else
			{
				iHeight = (int) targetDimension.getHeight();
				iWidth = Math.round((new Float(iHeight)).floatValue() * (new Float(ratio)).floatValue());

				if (iWidth > targetDimension.getWidth())
				{
					iWidth = (int) targetDimension.getWidth();
					iHeight = Math.round((new Float(iWidth / (ratio))).floatValue());
				}
			}
		}

		newDimension.setSize(iWidth, iHeight);

		return newDimension;
	}

	public static List<EntityProperty> createEntityProperties(Properties propertiesGot, IdentityManager identityManagerGot, Log loggerGot)
	{
		List<EntityProperty> entityProperties = new ArrayList<EntityProperty>();

		String strKey = null;
		String strValue = null;

		// Creates one EntityStringProperty per entry, in the Properties hash order; an empty set
		// gives an empty list, and a non-String key or value throws ClassCastException.
		for (Map.Entry<Object, Object> entry : propertiesGot.entrySet())
		{
			strKey = (String) entry.getKey();
			strValue = (String) entry.getValue();

			EntityProperty entityProperty = (EntityProperty) EntityHelper.createBasicEntity(EntityStringProperty.class, "",
																							identityManagerGot, loggerGot);
			entityProperty.setName(strKey);
			entityProperty.setValue(strValue);

			entityProperties.add(entityProperty);
		}
		return entityProperties;
	}
}
