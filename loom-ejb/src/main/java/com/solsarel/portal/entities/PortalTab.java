/*
 * Portal row of type TAB that belongs to one PortalProfile and groups the GadgetAllocation rows
 * placed on it.
 */
package com.solsarel.portal.entities;

import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@DiscriminatorValue("TAB")
@XmlRootElement
public class PortalTab extends BasicPortalEntity
{

	private static final long serialVersionUID = -8565552566626888546L;

	/**
	 * Inverse side of GadgetAllocation.portalTab, kept as a Set; the allocation's own field
	 * decides membership in the database.
	 */
	private Set<GadgetAllocation> gadgetAllocations;

	/**
	 * Owning reference back to the profile, excluded from XML like the set above.
	 */
	private PortalProfile portalProfile;

	@XmlTransient
	@OneToMany(mappedBy = "portalTab")
	public Set<GadgetAllocation> getGadgetAllocations()
	{
		return gadgetAllocations;
	}

	public void setGadgetAllocations(Set<GadgetAllocation> gadgetAllocations)
	{
		this.gadgetAllocations = gadgetAllocations;
	}

	@XmlTransient
	@ManyToOne
	public PortalProfile getPortalProfile()
	{
		return portalProfile;
	}

	public void setPortalProfile(PortalProfile portalProfile)
	{
		this.portalProfile = portalProfile;
	}

}
