/*
 * Persists a company with a link to one Address and a legal form picked from Lookup rows, in table
 * LOOM_COMPANY under CLASS value COMPANY, and marks it as a JAXB XML root element.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity
@Table(name="LOOM_COMPANY")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="CLASS",discriminatorType=DiscriminatorType.STRING)
@DiscriminatorValue("COMPANY")
@XmlRootElement
public class Company extends BasicEntityImpl {

	static final long serialVersionUID = 1L;

	private Address address;
    private Lookup legalForm;
    
	public Company() {
		super();
	}
	
    /**
     * Many companies may share one Address row, and when written as XML the address is converted
     * by Entity2StringXMLAdapter.
     */
    @ManyToOne
    @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Address getAddress() {
		return address;
	}
	/**
	 * @param address the address to set
	 */
	public void setAddress(Address address) {
		this.address = address;
	}

	/**
	 * @return the legalForm
	 */
	@ManyToOne
    @Label(de="Gesellschaftsart",en="Legal Form")
	public Lookup getLegalForm() {
		// Legal form is a many-to-one Lookup reference with German and English labels; it has no
		// adapter, so JAXB writes it using Lookup's own mapping.
		return legalForm;
	}

	/**
	 * @param legalForm the legalForm to set
	 */
	public void setLegalForm(Lookup legalForm) {
		this.legalForm = legalForm;
	}	
	
}
