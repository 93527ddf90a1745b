/*
 * Defines a client-scoped external view: a query string run against a referenced
 * DatasourceDefinition, plus an update interval. ev.get.all returns every view of a client in a
 * stable order by id.
 */
package com.solsarel.dashboard.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "LOOM_EXTERNALVIEW")
@NamedQueries(value = {

	@NamedQuery(name = "ev.get.all",
			query = "select ev from ExternalView ev where ev.client = :client order by ev.id")
})
public class ExternalView extends BasicEntityImpl {
	
	// Unlike the query fields of VariableDefinition and VirtualWidget, this has no @Lob, so it
	// maps to an ordinary string column of the provider's default length.
	private String query;
	private int updateInterval;
	
	private DatasourceDefinition datasource;
	
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public int getUpdateInterval() {
		return updateInterval;
	}
	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}
	@ManyToOne
	public DatasourceDefinition getDatasource() {
		return datasource;
	}
	public void setDatasource(DatasourceDefinition datasource) {
		this.datasource = datasource;
	}

	
}
