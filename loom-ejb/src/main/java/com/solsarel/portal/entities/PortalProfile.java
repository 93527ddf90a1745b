/*
 * Portal row of type PROFILE that links an Identity to its tabs; it shares the single portal table
 * with tabs and allocations.
 */
package com.solsarel.portal.entities;

import com.solsarel.identity.entities.Identity;

import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@DiscriminatorValue("PROFILE")
@XmlRootElement
public class PortalProfile extends BasicPortalEntity
{

	private static final long serialVersionUID = 7049780697506588992L;

	private Identity identity;

	/**
	 * Inverse side of PortalTab.portalProfile: tabs are attached by setting that field, not by
	 * editing this list, and no cascade is set.
	 */
	private List<PortalTab> portalTabs;

	@XmlTransient
	@ManyToOne
	public Identity getIdentity()
	{
		return identity;
	}

	public void setIdentity(Identity identity)
	{
		this.identity = identity;
	}

	@XmlTransient
	@OneToMany(mappedBy = "portalProfile")
	public List<PortalTab> getPortalTabs()
	{
		return portalTabs;
	}

	public void setPortalTabs(List<PortalTab> portalTabs)
	{
		this.portalTabs = portalTabs;
	}

}
