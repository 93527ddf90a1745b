/*
 * Effort stored as a row with CLASS = FINANCE in the shared effort table, adding a monetary
 * amount.
 */
package com.solsarel.costing.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity representing Finance Efforts
 * 
 */
@Entity

@XmlRootElement

@DiscriminatorValue(value = "FINANCE")

@XmlAccessorType(XmlAccessType.PROPERTY)
public class FinanceEffort

	extends Effort
{

	private static final long serialVersionUID = -4530779770012112869L;

	/**
	 * Amount as a Double wrapper, so null means that no amount was set, unlike a primitive that
	 * would default to zero.
	 */
	private Double financeEffort;

	/**
	 * @return Returns the financeEffort.
	 */
	public Double getFinanceEffort()
	{
		return financeEffort;
	}

	/**
	 * @param financeEffortGot
	 *            The financeEffort to set.
	 */
	public void setFinanceEffort(Double financeEffortGot)
	{
		this.financeEffort = financeEffortGot;
	}

}
