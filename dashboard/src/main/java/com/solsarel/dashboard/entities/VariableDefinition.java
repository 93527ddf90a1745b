/*
 * Stores a named, client-scoped variable definition: a query text, a result type string and a flag
 * for single-row results. vardef.by.name finds one by the name property inherited from
 * BasicEntityImpl, and vardef.all lists all definitions of a client.
 */
package com.solsarel.dashboard.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name="LOOM_VARIABLEDEF")
@NamedQueries(value = {
		@NamedQuery(name = "vardef.by.name",
				query = "select vd from VariableDefinition vd where vd.name = :name and vd.client = :client"),
		@NamedQuery(name = "vardef.all",
			query = "select vd from VariableDefinition vd where vd.client = :client")
})
public class VariableDefinition extends BasicEntityImpl {

	private String resultType;
	// Boxed Boolean, so an unset row reads as null rather than false.
	private Boolean singleResult;
	private String query;
	
	public String getResultType() {
		return resultType;
	}
	public void setResultType(String resultType) {
		this.resultType = resultType;
	}
	public Boolean getSingleResult() {
		return singleResult;
	}
	public void setSingleResult(Boolean singleResult) {
		this.singleResult = singleResult;
	}
	
	@Lob
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}

}
