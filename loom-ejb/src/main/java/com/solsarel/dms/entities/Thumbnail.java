/*
 * Entity stored under discriminator "T" that extends BlobDataSmall with a thumbSize value, which
 * is a Long and so can be null when it is unset.
 */
package com.solsarel.dms.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *	Small images/renditions of the documents 
 */
@Entity
@DiscriminatorValue("T")

/**JAXB annotations*/
@XmlRootElement
public class Thumbnail extends BlobDataSmall 
{
	private static final long serialVersionUID = 788363300010067264L;
	
	private Long thumbSize;

	public Long getThumbSize() 
	{
		return thumbSize;
	}
	
	public void setThumbSize(Long thumbSize) 
	{
		this.thumbSize = thumbSize;
	}

}
