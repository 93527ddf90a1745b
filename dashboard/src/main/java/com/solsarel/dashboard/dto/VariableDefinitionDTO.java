/*
 * Mutable bean for a variable definition: an id, a name, a query, a result type given as a string
 * and a single-result flag.
 */
package com.solsarel.dashboard.dto;

public class VariableDefinitionDTO {

	private long id;
	private String name;
	private String query;
	private String resultType;
	/**
	 * This is a Boolean wrapper, so it is null until set. Unboxing the result of isSingleResult to
	 * a boolean while it is null throws a NullPointerException.
	 */
	private Boolean singleResult;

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

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public Boolean isSingleResult() {
		return singleResult;
	}

	public void setSingleResult(Boolean singleResult) {
		this.singleResult = singleResult;
	}

}
