package com.solsarel.portal.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row in LOOM_PORTAL with discriminator GADGET; placed on portal tabs through GadgetAllocation.
 */
@Entity
@DiscriminatorValue("GADGET")
@XmlRootElement
public class Gadget extends BasicPortalEntity
{

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = -1757325313425400893L;

}
