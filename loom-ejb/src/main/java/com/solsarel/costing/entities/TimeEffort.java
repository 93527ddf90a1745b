/*
 * Effort stored as a row with CLASS = TIME in the shared effort table, adding a time amount and a
 * total.
 */
package com.solsarel.costing.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity representing Time Efforts
 * 
 */

@Entity

@XmlRootElement

@DiscriminatorValue(value = "TIME")
public class TimeEffort

	extends Effort
{

	private static final long serialVersionUID = -4793521718597664988L;

	/**
	 * Whole units as a Long; this class does not fix what the unit is.
	 */
	private Long timeEffort;

	/**
	 * Stored as set; nothing in this class computes it from timeEffort and hourly.
	 */
	private Double total;


	/**
	 * @return Returns the timeEffort.
	 */
	public Long getTimeEffort()
	{
		return timeEffort;
	}

	/**
	 * @param timeEffortGot
	 *            The timeEffort to set.
	 */
	public void setTimeEffort(Long timeEffortGot)
	{
		this.timeEffort = timeEffortGot;
	}

	public Double getTotal()
	{
		return total;
	}

	public void setTotal(Double total)
	{
		this.total = total;
	}

}
