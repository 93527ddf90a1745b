/*
 * A selectable value entry belonging to a LookupGroup, stored in table LOOM_LOOKUP with CLASS
 * value L and cached transactionally; Company and Address refer to such rows for legal form and
 * country.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.annotations.Label;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name="LOOM_LOOKUP")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="CLASS",discriminatorType=DiscriminatorType.CHAR)
@DiscriminatorValue(value="L")
@XmlRootElement
public class Lookup extends BasicEntityImpl {
	
	static final long serialVersionUID = 1L;

	private LookupGroup lookupGroup;
	private Long orderNumber;

    public Lookup() {
    	super();
    }

    /**
	 * @return the lookupGroup
	 */
    @XmlTransient
    @ManyToOne
    @Label(de="Lookup Gruppe",en="Lookup Group")
	public LookupGroup getLookupGroup() {
		// This side owns the foreign key that LookupGroup.getLookups maps through lookupGroup; the
		// group is left out of XML output.
		return lookupGroup;
	}

    public void setLookupGroup(LookupGroup lookupGroup) {
		this.lookupGroup = lookupGroup;
	}
    
    /**
     * Position is a nullable Long with the label Position.
     */
    @Label(de="Position",en="Position")
	public Long getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Long orderNumber) {
		this.orderNumber = orderNumber;
	}

}
