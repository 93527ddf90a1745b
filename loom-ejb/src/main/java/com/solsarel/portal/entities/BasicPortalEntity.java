package com.solsarel.portal.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.portal.PortalEntity;
import com.solsarel.util.annotations.Label;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Root of a single-table hierarchy in LOOM_PORTAL; the string CLASS column holds
 * BASIC_PORTAL_ENTITY, PROFILE, TAB or ALLOCATION to pick the subclass.
 */
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Entity
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("BASIC_PORTAL_ENTITY")
@Table(name = "LOOM_PORTAL")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@XmlRootElement
public class BasicPortalEntity extends BasicEntityImpl implements PortalEntity
{

	/**
	 * SUID
	 */
	private static final long serialVersionUID = -5930896284265947087L;

	/**
	 * Boxed Long types, so position and size may be null when unset, unlike the primitive boolean
	 * flags below, which default to false.
	 */
	private Long positionTop;
	private Long positionLeft;
	private Long width;
	private Long height;

	private String style;
	private String styleClass;
	private String icon;

	/**
	 * Behaviour flags persisted per row and shared by every subclass in the hierarchy.
	 */
	private boolean autoResizeable;
	private boolean resizeable;
	private boolean moveable;

	/**
	 * @return the autoResizeable
	 */
	@Label(de = "Automatisch Gr\ufffd\ufffdenverstellbar", en = "Autoresizable")
	public boolean isAutoResizeable()
	{
		return autoResizeable;
	}

	/**
	 * @param autoResizeable
	 *            the autoResizeable to set
	 */
	public void setAutoResizeable(boolean autoResizeable)
	{
		this.autoResizeable = autoResizeable;
	}

	/**
	 * @return the height
	 */
	@Label(de = "H\ufffdhe", en = "Height")
	public Long getHeight()
	{
		return height;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(Long height)
	{
		this.height = height;
	}

	/**
	 * @return the icon
	 */
	@Label(de = "Symbol", en = "Icon")
	public String getIcon()
	{
		return icon;
	}

	/**
	 * @param icon
	 *            the icon to set
	 */
	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	/**
	 * @return the moveable
	 */
	@Label(de = "Beweglich", en = "Moveable")
	public boolean isMoveable()
	{
		return moveable;
	}

	/**
	 * @param moveable
	 *            the moveable to set
	 */
	public void setMoveable(boolean moveable)
	{
		this.moveable = moveable;
	}

	/**
	 * @return the positionLeft
	 */
	@Label(de = "Linke Position", en = "Position left")
	public Long getPositionLeft()
	{
		return positionLeft;
	}

	/**
	 * @param positionLeft
	 *            the positionLeft to set
	 */
	public void setPositionLeft(Long positionLeft)
	{
		this.positionLeft = positionLeft;
	}

	/**
	 * @return the positionTop
	 */
	@Label(de = "Obere Position", en = "Top position")
	public Long getPositionTop()
	{
		return positionTop;
	}

	/**
	 * @param positionTop
	 *            the positionTop to set
	 */
	public void setPositionTop(Long positionTop)
	{
		this.positionTop = positionTop;
	}

	/**
	 * @return the resizeable
	 */
	@Label(de = "Gr\ufffd\ufffdenver\ufffdnderbar", en = "Resizable")
	public boolean isResizeable()
	{
		return resizeable;
	}

	/**
	 * @param resizeable
	 *            the resizeable to set
	 */
	public void setResizeable(boolean resizeable)
	{
		this.resizeable = resizeable;
	}

	/**
	 * @return the style
	 */
	@Label(de = "Style-Angabe", en = "Style")
	public String getStyle()
	{
		return style;
	}

	/**
	 * @param style
	 *            the style to set
	 */
	public void setStyle(String style)
	{
		this.style = style;
	}

	/**
	 * @return the styleClass
	 */
	@Label(de = "Style-Klasse", en = "Style-class")
	public String getStyleClass()
	{
		return styleClass;
	}

	/**
	 * @param styleClass
	 *            the styleClass to set
	 */
	public void setStyleClass(String styleClass)
	{
		this.styleClass = styleClass;
	}

	/**
	 * @return the width
	 */
	@Label(de = "Breite", en = "Width")
	public Long getWidth()
	{
		return width;
	}

	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(Long width)
	{
		this.width = width;
	}
}
