/*
 * Defines the permission subtype stored with discriminator ENTITY, which narrows a permission on a
 * class to one record identified by entityId. implies and equals first require the other object to
 * be an EntityPermission. They then apply the base comparison of class name and action flags, and
 * finally require the same entity id.
 */
package com.solsarel.security.entities;

import com.solsarel.identity.entities.Identity;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.PermissionXmlAdapter;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity
@DiscriminatorValue("ENTITY")
@XmlRootElement(name = "LoomPermission", namespace = "loom")
@XmlJavaTypeAdapter(PermissionXmlAdapter.class)
public final class EntityPermission extends LoomPermission {
	private static final long serialVersionUID = 5444819186406498981L;
	private Long entityId;

	public EntityPermission() {
		super();
	}

	public EntityPermission(String strClassName, String strActions, Identity principalGot, Long idGot) {
		// The name is fixed to "EntityPermission", and the action string is parsed by the base
		// constructor before the id is set.
		super("EntityPermission", strClassName, strActions, principalGot);
		setEntityId(idGot);
	}

	public EntityPermission(String strClassName, String strActions, Long idGot) {
		super("EntityPermission", strClassName, strActions, null);
		setEntityId(idGot);
	}

	@Override
	public boolean implies(LoomPermission p) {
		if (!(p instanceof EntityPermission)) {
			return false;
		}
		if (!super.implies(p)) {
			return false;
		}
		EntityPermission rp = (EntityPermission) p;
		// Ids are compared by value, so two distinct Long objects holding 5 match; this
		// permission's entity id must be non-null.
		return getEntityId().equals(rp.getEntityId());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (!(obj instanceof EntityPermission)) {
			return false;
		}
		EntityPermission p = (EntityPermission) obj;

		// Two permissions that differ only by entity id are unequal, but the inherited hashCode
		// ignores the id and gives them the same hash.
		return (super.equals(obj)) && (getEntityId().equals(p.getEntityId()));
	}

	@Label(de = "Datensatz-ID", en = "Entity-ID")
	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}
}
