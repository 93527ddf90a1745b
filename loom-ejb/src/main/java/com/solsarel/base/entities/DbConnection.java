/*
 * Abstract root of connection entities kept in one table, LOOM_DBCONNECTION, where the CLASS
 * string column selects the subclass, for example DS for DataSourceConnection.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name="LOOM_DBCONNECTION")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="CLASS",discriminatorType=DiscriminatorType.STRING)
public abstract class DbConnection extends BasicEntityImpl {

	private static final long serialVersionUID = -8880272103004496492L;
 
	/**
	 * Overridden only to attach a column mapping: the inherited archivation timestamp is stored in
	 * column ARCHIVATION_TIME_ for the whole hierarchy.
	 */
	@Override
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		return super.getArchivationTimeStamp();
	}
		
}
