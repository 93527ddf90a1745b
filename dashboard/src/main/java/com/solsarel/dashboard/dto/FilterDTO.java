/*
 * Pairs a field name with its filter text; the no-argument constructor leaves both null.
 */
package com.solsarel.dashboard.dto;

public class FilterDTO {
	
	private String field;
	private String filterText;
	
	public FilterDTO() {
	}

	public FilterDTO(String field, String filterText) {
		this.field = field;
		this.filterText = filterText;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getFilterText() {
		return filterText;
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}

}
