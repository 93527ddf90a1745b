/*
 * Holds what is needed to reach one database over JDBC: URL, driver class name, user name and
 * password. All four are plain strings with no checks or defaults, so any may be null. It is
 * persisted as a DbConnection whose rows carry the discriminator value JDBC.
 */
package com.solsarel.base.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A database reached through a JDBC driver and URL (EXT.* placeholders allowed, see DbConnectionHelper).
 */
@Entity
@DiscriminatorValue("JDBC")
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class JdbcConnection extends DbConnection {

	private static final long serialVersionUID = 5217790470235313085L;

	/**
	 * JAXB reads these values through their getters and setters (property access), so a new field
	 * needs both methods to appear in the XML.
	 */
	private String jdbcUrl;
	private String jdbcDriverName;
	private String userName;
	private String password;

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getJdbcDriverName() {
		return jdbcDriverName;
	}

	public void setJdbcDriverName(String jdbcDriverName) {
		this.jdbcDriverName = jdbcDriverName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
