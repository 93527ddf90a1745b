/*
 * JPA entity mapped to the table LOOM_DATASOURCEDEF, adding a connection URL, a user name and a
 * password to the attributes inherited from BasicEntityImpl. The named query ds.get.all lists one
 * client's definitions ordered by id, and the caller must bind the client parameter.
 */
package com.solsarel.dashboard.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A datasource a dashboard user defines; the password is stored encoded (TimSecureIdentityLoginModule).
 */
@Entity
@Table(name = "LOOM_DATASOURCEDEF")
@NamedQueries(value = {
	@NamedQuery(name = "ds.get.all",
			query = "select ds from DatasourceDefinition ds where ds.client = :client order by ds.id")
})
public class DatasourceDefinition extends BasicEntityImpl {

	// With no mapping annotations, each of these three attributes is persisted under its default
	// column name.
	private String connectionUrl;
	private String username;
	private String password;

	public String getConnectionUrl() {
		return connectionUrl;
	}
	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	// The value is returned as persisted; nothing in this class encodes or decodes it.
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
