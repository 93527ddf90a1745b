package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.portal.GUI;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="LOOM_COMPANY")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="CLASS",discriminatorType=DiscriminatorType.STRING)
@DiscriminatorValue("ADRESS")
public class Address extends BasicEntityImpl {
	
	static final long serialVersionUID = 1L;
	
    private String addressline1;
    private String addressline2;
    private String addressline3;
    private String zip;
    private String town;
    private Lookup country;
    private String county;
    private String email;

    public Address() {
    	super();
    }
    
    @GUI(Order=1)
    @Label(de="Addreszeile 1",en="Addressline 1")
	public String getAddressline1() {
		return addressline1;
	}
	public void setAddressline1(String addressline1) {
		this.addressline1 = addressline1;
	}
	@GUI(Order=2)
    @Label(de="Addreszeile 2",en="Addressline 2")
	public String getAddressline2() {
		return addressline2;
	}
	public void setAddressline2(String addressline2) {
		this.addressline2 = addressline2;
	}
	@GUI(Order=3)
    @Label(de="Addreszeile 3",en="Addressline 3")
	public String getAddressline3() {
		return addressline3;
	}
	public void setAddressline3(String addressline3) {
		this.addressline3 = addressline3;
	}

	@GUI(Order=7)
    @Label(de="Land",en="Country")
    @ManyToOne
	public Lookup getCountry() {
		return country;
	}
	public void setCountry(Lookup country) {
		this.country = country;
	}
	@GUI(Order=6)
    @Label(de="Bundesland",en="County")
	public String getCounty() {
		return county;
	}
	public void setCounty(String county) {
		this.county = county;
	}
	@GUI(Order=8)
    @Label(de="Email",en="Email")
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
    @GUI(Order=5)
    @Label(de="Stadt",en="Town")
	public String getTown() {
		return town;
	}
	public void setTown(String town) {
		this.town = town;
	}
	/**
	 * ZIP gets GUI order 4, so it is shown right after the three address lines and before town.
	 */
	@GUI(Order=4)
    @Label(de="PLZ",en="ZIP")
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}

}
