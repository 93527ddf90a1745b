/*
 * A Widget subtype kept in the same LOOM_WIDGET table with STATE set to VIRTUAL; it adds a
 * large-object query column.
 */
package com.solsarel.dashboard.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;

@Entity
@DiscriminatorValue(Widget.VIRTUAL)
public class VirtualWidget extends Widget {

	private String query;

    @Lob
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	
}
