/*
 * JPA entity for one string value attached to a ModelElement, kept in its own table and owning the
 * foreign key of that link.
 */
package com.solsarel.modeller.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name = "LOOM_GRAPHELEMENT_PROPERTY")
public class ModelElementProperty extends BasicEntityImpl
{

	private static final long serialVersionUID = -3133702256136251149L;
	private String value;
	private ModelElement modelElement;

	/**
	 * Left out of XML so that marshalling an element with its properties does not loop back to the
	 * element.
	 */
	@XmlTransient
	@ManyToOne
	public ModelElement getModelElement()
	{
		return modelElement;
	}

	public void setModelElement(ModelElement modelElement)
	{
		this.modelElement = modelElement;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
