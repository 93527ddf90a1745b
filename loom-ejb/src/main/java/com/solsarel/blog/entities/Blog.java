/*
 * Root JPA entity of a single-table hierarchy. Every blog row, including the subclass rows, is
 * stored in LOOM_BLOG, and the CLASS string column holds "BLOG" for plain blogs or each subclass's
 * own value. The class is also an XML root element.
 */
package com.solsarel.blog.entities;

import com.solsarel.base.BasicEntityImpl;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "LOOM_BLOG")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("BLOG")
@XmlRootElement
public class Blog extends BasicEntityImpl {

    private static final long serialVersionUID = -7346746409910207585L;

    /**
     * @return archivationTimestamp
     */
    @Override
    @Column(name = "ARCHIVATION_TIME_")
    public Calendar getArchivationTimeStamp() {
        // Returns the inherited value unchanged. The override only exists so the column mapping
        // can be placed on this getter.
        return super.getArchivationTimeStamp();
    }

}
