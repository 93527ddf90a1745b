/*
 * Stores a persistent holiday period that belongs to one CalendarProfil and is bounded by a start
 * and end Calendar. CalendarProfil turns each holiday into one date number per day, stepping from
 * the start while the cursor is before the end. A holiday with a null start or end therefore
 * contributes no dates.
 */
package com.solsarel.bpm.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "LOOM_CALENDARPROFIL_HOLIDAY")
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
public class Holiday extends BasicEntityImpl {
    private static final long serialVersionUID = 6679918638921714762L;

    private CalendarProfil calendarProfil;
    private Calendar from;
    private Calendar to;

    public Holiday() {
    }

    public Holiday(String strName, Calendar from, Calendar to) {
	this();
	setName(strName);
	// The dates are assigned directly rather than through the setters, and the name goes through
	// the inherited setName.
	this.from = from;
	this.to = to;
    }

    /**
     * The trailing underscore keeps the column names clear of the SQL keywords FROM and TO.
     */
    @Column(name = "FROM_")
    @Label(de = "Von", en = "From")
    public Calendar getFrom() {
	return from;
    }

    public void setFrom(Calendar from) {
	this.from = from;
    }

    @Column(name = "TO_")
    @Label(de = "Bis", en = "To")
    public Calendar getTo() {
	return to;
    }

    public void setTo(Calendar to) {
	this.to = to;
    }

    /**
     * This side owns the relationship: its foreign key decides which profile's getHolidays returns
     * this holiday. In XML the profile goes through Entity2StringXMLAdapter rather than being
     * nested.
     */
    @ManyToOne
    @XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
    public CalendarProfil getCalendarProfil() {
	return calendarProfil;
    }

    public void setCalendarProfil(CalendarProfil calendarProfil) {
	this.calendarProfil = calendarProfil;
    }
}
