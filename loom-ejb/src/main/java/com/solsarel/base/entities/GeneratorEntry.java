/*
 * Stores one counter value for each combination of counter name, year and client, and a unique
 * constraint on those three columns allows only one row per combination in LOOM_GENERATORENTRY.
 * inc changes only the in-memory value, which is written when the managed entity is flushed.
 */
package com.solsarel.base.entities;

import com.solsarel.identity.entities.Client;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

/**
 * Zähler-Eintrag
 */
@Entity
@Table(name = "LOOM_GENERATORENTRY", uniqueConstraints = { @UniqueConstraint(columnNames = { "counterName", "year", "client_ID_" }) })
public class GeneratorEntry
{
	/** DB-Id für den Counter-Eintrag */
	@Id
	@Column(name = "ID_")
	@TableGenerator(name = "timGen", table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val", pkColumnValue = "id", allocationSize = 50)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
	private long id;

	/** Client, wo der Eintrag von kommt */
	@NotNull
	@JoinColumn(name = "client_ID_")
	@ManyToOne(fetch = FetchType.LAZY)
	private Client client;

	/**
	 * Das Jahr, für das der Eintrag ist
	 */
	@NotNull
	private int year;

	/** Wie der Counter sich nennt */
	@NotNull
	private String counterName;

	/** Der Wert des Counters */
	private long value;

	public GeneratorEntry()
	{
		super();
	}

	/**
	 * Inkrementiert den Counter
	 */
	public void inc()
	{
		// Plain long addition: a value of 41 becomes 42, and at Long.MAX_VALUE it wraps to
		// Long.MIN_VALUE.
		value = value + 1;
	}

	// Ids come from table tim_sequence, row id, with 50 values reserved per allocation, so ids
	// need not be consecutive.
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	// The client is loaded lazily, so reading its fields outside an open persistence context can
	// fail.
	public Client getClient()
	{
		return client;
	}

	public void setClient(Client client)
	{
		this.client = client;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public String getCounterName()
	{
		return counterName;
	}

	public void setCounterName(String counterName)
	{
		this.counterName = counterName;
	}

	public long getValue()
	{
		return value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}
}
