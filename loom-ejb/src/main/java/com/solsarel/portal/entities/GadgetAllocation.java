/*
 * Portal row of type ALLOCATION that places one Gadget on one PortalTab, adding nothing to the
 * layout fields inherited from BasicPortalEntity.
 */
package com.solsarel.portal.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@DiscriminatorValue("ALLOCATION")
@XmlRootElement
public class GadgetAllocation extends BasicPortalEntity
{

	private static final long serialVersionUID = 5251612099751628151L;
	/**
	 * Both references below are owning sides that hold the foreign keys, and both getters are
	 * excluded from XML, so a marshalled allocation carries only its own fields.
	 */
	private Gadget gadget;
	private PortalTab portalTab;

	/**
	 * @return the gadget
	 */
	@XmlTransient
	@ManyToOne
	public Gadget getGadget()
	{
		return gadget;
	}

	/**
	 * @param gadget
	 *            the gadget to set
	 */
	public void setGadget(Gadget gadget)
	{
		this.gadget = gadget;
	}

	/**
	 * @return the portalTab
	 */
	@XmlTransient
	@ManyToOne
	public PortalTab getPortalTab()
	{
		return portalTab;
	}

	/**
	 * @param portalTab
	 *            the portalTab to set
	 */
	public void setPortalTab(PortalTab portalTab)
	{
		this.portalTab = portalTab;
	}

}
