package com.solsarel.util;

/**
 * The query alias of the entity a list is sorted by (the sort fields come from the web service context,
 * see WsContextHelper.sortingOparand).
 */
public class SortingSubject {
	private String entity;

	public SortingSubject(String entity) {
		super();
		this.entity = entity;
	}

	public String getEntity() {
		return entity;
	}

	/**
	 * Null, empty and whitespace-only aliases all count as empty.
	 */
	public boolean isEmpty() {
		return entity == null || entity.trim().isEmpty();
	}
}
