package com.solsarel.graph.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.entities.BasicBean;
import com.solsarel.identity.entities.Client;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The entity class for graph entity - the base class for different kinds of
 * entity.
 */
@Entity
@Table(name = "LOOM_GRAPH")
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("GRAPH")
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "graphentity.by.node", query = "select g from GraphEntity g where g.node = :node") })
public class GraphEntity implements BasicBean, ClientDependency {

	/**
	 * Default serial version id.
	 */
	private static final long serialVersionUID = -8759940481642239797L;

	/** The Constant PREDECESSOR_ELEMENT. */
	public static final Integer PREDECESSOR_ELEMENT = new Integer(-1);

	/** The Constant SUCCESSOR_ELEMENT. */
	public static final Integer SUCCESSOR_ELEMENT = new Integer(1);

	/** The Constant LEAD_ELEMENT. */
	public static final Integer LEAD_ELEMENT = new Integer(0);

	/** The id. */
	private Long id;

	/** The name. */
	private String name;

	/** The fore ground color. */
	private String foreGroundColor;

	/** The back ground color. */
	private String backGroundColor;

	/**
	 * Represents entity position type: 1 - successor, -1 - predecessor, 0 -
	 * lead element in the line
	 */
	private Integer entityPositionType;

	/** The client. */
	private Client client;

	/**
	 * Gets the entity position type.
	 * 
	 * @return the entity position type
	 */
	@Transient
	public Integer getEntityPositionType() {
		// Transient, so after reload it is null; only PREDECESSOR_ELEMENT, LEAD_ELEMENT and
		// SUCCESSOR_ELEMENT (-1, 0, 1) have meaning here.
		return entityPositionType;
	}

	/**
	 * Sets the entity position type.
	 * 
	 * @param entityPositionType
	 *            the new entity position type
	 */
	public void setEntityPositionType(Integer entityPositionType) {
		this.entityPositionType = entityPositionType;
	}

	/**
	 * Gets the value of key property id.
	 * 
	 * @return the key property id
	 */
	@Override
	@Id
	@TableGenerator(name = "timGen", table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val", pkColumnValue = "id", allocationSize = 50)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
	@Column(name = "ID")
	public Long getId() {
		// Ids come from the tim_sequence table in blocks of 50, so gaps between ids are normal
		// after restarts.
		return id;
	}

	/**
	 * Gets the name of entity.
	 * 
	 * @return The name
	 */
	@Override
	@XmlID
	public String getName() {
		// Used as the XML id, so names must be unique within one marshalled document or references
		// resolve to the wrong entity.
		return name;
	}

	/**
	 * Sets the id of entity.
	 * 
	 * @param idGot
	 *            The id to be set
	 */
	@Override
	public void setId(Long idGot) {
		id = idGot;
	}

	/**
	 * Sets the name of entity.
	 * 
	 * @param strNameGot
	 *            The name to be set
	 */
	@Override
	public void setName(String strNameGot) {
		this.name = strNameGot;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// isAssignableFrom is asked of the argument's class, so this branch is taken only when
		// that class is BasicBean itself or a supertype of it; any GraphEntity falls through to
		// identity equality.
		if (obj != null && obj.getClass().isAssignableFrom(BasicBean.class)) {
			// getId() is unboxed through equals on our own id, so an entity not yet persisted
			// (null id) throws here if this branch is reached.
			if (getId().equals(((BasicBean) obj).getId())
					&& getClass().isAssignableFrom(obj.getClass())) {
				return true;
			}
			return false;
		}
		// Falls back to reference identity; equal rows loaded in two sessions are not equal
		// through this path.
		return super.equals(obj);
	}

	/**
	 * Compares by name followed by id.
	 */
	public int compareTo(Object obj) {
		// Any BasicBean argument, including an ordinary GraphEntity, is compared by name and id.
		if (obj != null && BasicBean.class.isAssignableFrom(obj.getClass())) {
			// Concatenates name and id as text, e.g. "Task" with id 12 gives "Task12", so
			// "Task1"+2 and "Task12" with id 1 tie, and ids order as strings ("Task10" before
			// "Task9").
			return (getName() + getId()).compareTo(((BasicBean) obj).getName()
					+ ((BasicBean) obj).getId());
		}
		// Returns -1 for null and every other argument, so the ordering is not symmetric.
		return -1;
	}

	/**
	 * Gets the fore ground color.
	 * 
	 * @return the color
	 */
	@Transient
	public String getForeGroundColor() {
		return foreGroundColor;
	}

	/**
	 * Sets the foreground color of entity.
	 * 
	 * @param foreGroundColor
	 *            the new foreground color of entity
	 */
	public void setForeGroundColor(String foreGroundColor) {
		this.foreGroundColor = foreGroundColor;
	}

	/**
	 * Gets the back ground color.
	 * 
	 * @return the color
	 */
	@Transient
	public String getBackGroundColor() {
		return backGroundColor;
	}

	/**
	 * Sets the background color of entity.
	 * 
	 * @param backGroundColor
	 *            the new background color of entity
	 */
	public void setBackGroundColor(String backGroundColor) {
		this.backGroundColor = backGroundColor;
	}

	/**
	 * Gets the client linked to domain.
	 * 
	 * @return the client linked to domain
	 */
	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	public Client getClient() {
		// Lazy, so reading it outside an open persistence context may fail on an uninitialised
		// proxy.
		return client;
	}

	/**
	 * Sets the client linked to the domain.
	 * 
	 * @param client
	 *            the new client linked to the domain.
	 */
	@Override
	public void setClient(Client client) {
		this.client = client;
	}

}
