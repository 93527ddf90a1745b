/*
 * Abstract base for values attached to a Document, kept in table LOOM_ENTITY_PROPERTY, where a
 * one-character CLASS column selects the subclass, such as S for string values. Each subclass
 * decides how getValue and setValue map a plain Object onto its own stored column.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity
@Table(name = "LOOM_ENTITY_PROPERTY")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue(value = "A")
@XmlRootElement
public abstract class EntityProperty extends BasicEntityImpl
{

	private static final long serialVersionUID = -3836043061630733830L;

	private Document document;

	/**
	 * Marked transient so the untyped value is not mapped itself; only a subclass's typed accessor
	 * is persisted.
	 */
	@Transient
	public abstract Object getValue();

	public abstract void setValue(Object valueGot);
	
    /**
     * The owning document is joined through column document_ID and converted by
     * Entity2StringXMLAdapter in XML.
     */
    @ManyToOne
    @JoinColumn(name ="document_ID")
    @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}	

}
