/*
 * Extends jBPM's ProcessDefinition with free-text descriptive properties: organisation,
 * technologies, customers, market segments and suppliers. It also overrides the description
 * accessors to use its own field with a 2000-character column length. JAXB serializes it through
 * its property getters, and each getter's @Label supplies German and English captions. The class
 * is marked deprecated.
 */
package com.solsarel.bpm.entities;

import com.solsarel.util.annotations.Label;

import javax.persistence.Column;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jbpm.graph.def.ProcessDefinition;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
@Deprecated
public class LoomProcessDefinition extends ProcessDefinition {
    private static final long serialVersionUID = 8706617654367468874L;

    private String description;
    private String organisation;
    private String technologies; // ProdukteTechnologien
    private String customers;
    private String marketsegments;
    private String suppliers;

    public LoomProcessDefinition() {
	super();
    }

    @Label(de = "Kunden", en = "Customers")
    public String getCustomers() {
	return customers;
    }

    public void setCustomers(String customers) {
	this.customers = customers;
    }

    @Override
    @Label(de = "Beschreibung", en = "Description")
    @Column(length = 2000)
    public String getDescription() {
	return description;
    }

    @Override
    public void setDescription(String description) {
	this.description = description;
    }

    @Label(de = "Marktsegmente", en = "Marketsegments")
    public String getMarketsegments() {
	return marketsegments;
    }

    public void setMarketsegments(String marketsegments) {
	this.marketsegments = marketsegments;
    }

    @Label(de = "Organisation", en = "Organisation")
    public String getOrganisation() {
	return organisation;
    }

    public void setOrganisation(String organisation) {
	this.organisation = organisation;
    }

    @Label(de = "Lieferanten", en = "Suppliers")
    public String getSuppliers() {
	return suppliers;
    }

    public void setSuppliers(String suppliers) {
	this.suppliers = suppliers;
    }

    @Label(de = "Techlogien", en = "Technologies")
    public String getTechnologies() {
	return technologies;
    }

    public void setTechnologies(String technologies) {
	this.technologies = technologies;
    }
}
