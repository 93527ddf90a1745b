/*
 * Persists one stored search text as an entity in its own table, adding only that text to what
 * BasicEntityImpl provides.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A search text a user stored to run again (SearchManager.saveSearch / executeSavedSearch).
 */
@Entity
@Table(name = "LOOM_SAVEDSEARCH")
@XmlRootElement
public class SavedSearch extends BasicEntityImpl {

	private static final long serialVersionUID = 8843196610277431560L;

	private String search;

	@Lob
	@Column(name = "SEARCH_")
	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}
}
