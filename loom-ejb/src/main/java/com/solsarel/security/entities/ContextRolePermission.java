/*
 * Persists a role name granted to an identity within a named context and a context id, in table
 * LOOM_CONTEXTROLE_PERMISSION. Apart from the immutable flag, the accessors hold no logic. They
 * carry German and English labels, and the identity is mapped to XML through a string adapter.
 */
package com.solsarel.security.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.identity.entities.Identity;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity
@Table(name = "LOOM_CONTEXTROLE_PERMISSION")
public class ContextRolePermission extends BasicEntityImpl {

	private static final long serialVersionUID = 1L;
	private Identity identity;
	private String role;
	private String contextName;
	private Long contextId;
	/**
	 * Defaults to false for new objects.
	 */
	private Boolean immutable = false;

	@Label(de = "Context-ID", en = "Context ID")
	public Long getContextId() {
		return contextId;
	}

	public void setContextId(Long contextId) {
		this.contextId = contextId;
	}

	@Label(de = "Context-Name", en = "Context name")
	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	/**
	 * Many of these records can refer to the same identity; in XML the reference is written
	 * through the adapter instead of as a nested entity.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@Label(de = "Benutzer", en = "User")
	public Identity getIdentity() {
		return identity;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	@Label(de = "Rolle", en = "Role")
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	@Override
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		return super.getArchivationTimeStamp();
	}

	public Boolean getImmutable() {
		// A null loaded from the database reads as false, so callers always receive a non-null
		// value.
		if (immutable == null) {
			return false;
		}
		return immutable;
	}

	public void setImmutable(Boolean immutable) {
		this.immutable = immutable;
	}
}
