/*
 * Builds thumbnails for documents. getThumbnail returns the one already attached or calls
 * createThumbnail, which fills in a missing image size, asks the AWTImageManager found through
 * JNDI to render the scaled image, wraps the bytes in a Thumbnail entity, persists it and attaches
 * it to the document.
 */
package com.solsarel.dms;

import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.Thumbnail;
import com.solsarel.graph.beans.AWTImageManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.Tupel;

import java.awt.Dimension;
import java.sql.Blob;
import java.sql.SQLException;

import javax.ejb.EJBContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.logging.Log;

public class DocumentHelper
{
	/**
	 * Return the associated thumbnail for this document. If thumbnail does not exist
	 * it will created immediately
	 * 
	 * @param documentGot
	 * @param contextGot
	 * @param entityManagerGot
	 * @param identityManagerGot
	 * @param loggerGot
	 * @return
	 */
	public static final Thumbnail getThumbnail(Document documentGot, EJBContext contextGot, EntityManager entityManagerGot,
											   IdentityManager identityManagerGot, Log loggerGot)
	{
		// Thumbnails are built lazily, so a document only gets one on its first request, and later
		// calls reuse the attached one.
		Thumbnail thumbnail = documentGot.getThumbnail();
		if (thumbnail == null)
		{
			thumbnail = createThumbnail(documentGot, contextGot, entityManagerGot, identityManagerGot, loggerGot);
		}
		return thumbnail;
	}

	/**
	 * Render a thumbnail for the document, persist it and attach it to the document.
	 * 
	 * @param documentGot
	 * @return
	 */
	public static final Thumbnail createThumbnail(Document documentGot, EJBContext contextGot, EntityManager entityManagerGot,
												  IdentityManager identityManagerGot, Log loggerGot)
	{
		Thumbnail thumbImage = null;
		//create thumbnail
		int iWidthGot = -1;
		int iHeightGot = -1;
		// A failed JNDI lookup surfaces as DMSException.
		AWTImageManager awtImageManager = getAWTImageManager(contextGot);
		// Width and height are written back to the document; content that cannot be read as an
		// image gives 0 and 0.
		if (documentGot.getWidth() == null || documentGot.getHeight() == null)
		{
			Tupel<Long, Long> size = ImageHelper.calculateImageSize(documentGot);
			documentGot.setWidth(size.getFirstElement());
			documentGot.setHeight(size.getSecondElement());
		}
		// One side is -1; for an 800x600 document this is the configured thumbnail width and -1
		// for height.
		Dimension thumdimension = ImageHelper.calculateThumbnailSize(documentGot);
		Integer nullValue = -1;
		byte[] theImage = awtImageManager.getRenderedImage(
						   documentGot.getId(),
						   nullValue,
						   nullValue,
						   nullValue,
						   nullValue,
						   new Integer(thumdimension.width),
						   new Integer(thumdimension.height),
						   new Long(-1L),
						   documentGot.getContentType());

		thumbImage = EntityHelper.createBasicEntity(Thumbnail.class, "", identityManagerGot, loggerGot);


		//TODO: Change name in order to satisfy the calculated resolution?
		Blob blob = null;
		try
		{
			blob = new SerialBlob(theImage);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		thumbImage.setContent(blob);
		// Lower-cased, and .gif replaced by .jpg, so Logo.GIF becomes thumbnail_logo.jpg; names
		// ending in gif without a dot stay as they are.
		String strDocName = documentGot.getName().toLowerCase();
		if (strDocName.length() >= 3)
		{
			if (strDocName.endsWith("gif"))
			{
				strDocName = strDocName.replace(".gif", ".jpg");
			}
		}
		thumbImage.setName("thumbnail_" + strDocName);
		// The size is the rendered image's byte count.
		thumbImage.setThumbSize(new Long(theImage.length));
		// The new thumbnail is persisted before the document is linked to it.
		entityManagerGot.persist(thumbImage);
		documentGot.setThumbnail(thumbImage);

		return thumbImage;
	}

    private static AWTImageManager getAWTImageManager(EJBContext contextGot)
    {
        AWTImageManager aWTImageManager = null;
        try
        {
            aWTImageManager = JNDIHelper.getJNDIObject(AWTImageManager.class, contextGot);
        }
        catch (NamingException e)
        {
            throw new DMSException(e);
        }
        return aWTImageManager;
    }
}
