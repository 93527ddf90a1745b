/*
 * Mutable bean carrying a datasource definition: an id, a name, a connection URL and the
 * credentials used with it.
 */
package com.solsarel.dashboard.dto;

public class DatasourceDefinitionDTO {

	private long id;
	private String name;
	private String connectionUrl;
	private String username;
	private String password;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	/**
	 * The password is returned exactly as it was stored, with no conversion in this class.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
