/*
 * Persists a query text, its parameter string and the DbConnection it runs against, in table
 * LOOM_DBQUERY; JAXB reads and writes it through its properties.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name="LOOM_DBQUERY")
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class DbQuery extends BasicEntityImpl {

	private static final long serialVersionUID = -3950365178639957518L;

	private String queryString;
	private String queryParamString;
	
	private DbConnection dbConnection;
	
	public DbQuery() {
		super();
	}
	/**
	 * Calls the no-argument constructor first, so the superclass constructor runs before the two
	 * strings are assigned; either string may be null.
	 */
	public DbQuery(String queryStringGot, String queryParamStringGot) {
		this();
		queryString = queryStringGot;
		queryParamString = queryParamStringGot;
	}

	/**
	 * The query text column is widened to 4000 characters, while the parameter string below sets
	 * no length and gets the JPA default.
	 */
	@Column(length=4000)
	public String getQueryString() {
		return queryString;
	}
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}
	public String getQueryParamString() {
		return queryParamString;
	}
	public void setQueryParamString(String queryParamString) {
		this.queryParamString = queryParamString;
	}
	
	/**
	 * In XML the connection is written as an ID reference instead of a nested element, so the
	 * referenced connection must be resolvable by its ID when the XML is read back.
	 */
	@XmlIDREF
	@ManyToOne
	public DbConnection getDbConnection() {
		return dbConnection;
	}
	public void setDbConnection(DbConnection dbConnection) {
		this.dbConnection = dbConnection;
	}
	
	@Override
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		return super.getArchivationTimeStamp();
	}
}
