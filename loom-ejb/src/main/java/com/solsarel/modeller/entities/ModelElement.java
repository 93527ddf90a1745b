/*
 * JPA entity for one element of a model, stored with its subclasses in one table whose CLASS
 * column holds a single character: E for plain elements, S for ModelShape. Each element points to
 * its Model, carries x/y coordinates, a stacking index and two free-text type strings, and owns a
 * list of property rows. Mapping annotations sit on the getters, and the class is also a JAXB root
 * element.
 */
package com.solsarel.modeller.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name = "LOOM_GRAPHELEMENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue("E")
@XmlRootElement
public class ModelElement extends BasicEntityImpl
{

	private static final long serialVersionUID = 1186061829559733718L;

	private Model model;
	private long possitionX;
	private long possitionY;
	private long zIndex;
	private String type;
	private String nodeType;
	private List<ModelElementProperty> modelElementProperties;

	/**
	 * Inverse side of the link: the foreign key lives in ModelElementProperty.modelElement, so a
	 * property added here must also have its modelElement set or it is saved unlinked. Cascade ALL
	 * carries persist, merge and remove of the element to its properties, and LAZY loads the list
	 * on first access.
	 */
	@OneToMany(mappedBy = "modelElement", cascade =
	{ CascadeType.ALL }, fetch = FetchType.LAZY)
	public List<ModelElementProperty> getModelElementProperties()
	{
		return modelElementProperties;
	}

	public void setModelElementProperties(List<ModelElementProperty> modelElementProperties)
	{
		this.modelElementProperties = modelElementProperties;
	}

	/**
	 * In XML the model goes through Entity2StringXMLAdapter instead of being marshalled in full.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Model getModel()
	{
		return model;
	}

	public void setModel(Model model)
	{
		this.model = model;
	}

	public long getPossitionX()
	{
		return possitionX;
	}

	public void setPossitionX(long possitionX)
	{
		this.possitionX = possitionX;
	}

	public long getPossitionY()
	{
		return possitionY;
	}

	public void setPossitionY(long possitionY)
	{
		this.possitionY = possitionY;
	}

	public long getZIndex()
	{
		return zIndex;
	}

	public void setZIndex(long index)
	{
		zIndex = index;
	}

	/**
	 * @return the type
	 */
	@Column(name = "TYPE_")
	public String getType()
	{
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return the nodeType
	 */
	public String getNodeType()
	{
		return nodeType;
	}

	/**
	 * @param nodeType
	 *            the nodeType to set
	 */
	public void setNodeType(String nodeType)
	{
		this.nodeType = nodeType;
	}

}
