/*
 * Persists one read mark: which user has viewed which entity, with the entity given by its simple
 * class name and id.
 */
package com.solsarel.identity.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Marks an entity (simple class name and id) as read by a user (EntityViewManager, EntityViewInterceptor).
 */
@Entity
@Table(name = "loom_entityview")
@XmlRootElement
public class EntityView extends BasicEntityImpl {

	private static final long serialVersionUID = -3650232447139407431L;

	private User user;
	/**
	 * The class name and the id together identify the entity, so any type can be marked, but the
	 * database holds no foreign key to it.
	 */
	private Long entityId;
	private String entityClassName;

	/**
	 * In XML the user is written as a string by the adapter.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public String getEntityClassName() {
		return entityClassName;
	}

	public void setEntityClassName(String entityClassName) {
		this.entityClassName = entityClassName;
	}
}
