/*
 * Maps every widget, real or virtual, to the single LOOM_WIDGET table, where the STATE column
 * tells the subtypes apart and plain Widget rows hold REAL. widget.get.all runs on the base type,
 * so it also returns VirtualWidget instances, ordered by id.
 */
package com.solsarel.dashboard.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name="LOOM_WIDGET")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="STATE", discriminatorType= DiscriminatorType.STRING)
@DiscriminatorValue(Widget.REAL)
@NamedQueries(value = {
		@NamedQuery(name = "widget.get.all",
				query = "select w from Widget w where w.client = :client order by w.id")
})
public class Widget extends BasicEntityImpl {
	
	// Compile-time constants, as the discriminator annotations here and in VirtualWidget require.
	// If a value changes, rows stored under the old value no longer map to that type.
	public static final String VIRTUAL = "VIRTUAL";
	public static final String REAL = "REAL";
	
	private String type;
	private String defaults;

	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Lob
	public String getDefaults() {
		return defaults;
	}

	public void setDefaults(String defaults) {
		this.defaults = defaults;
	}

	
}
